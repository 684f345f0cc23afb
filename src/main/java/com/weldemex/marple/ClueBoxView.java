/*
 * Places clue views in a grid of up to four columns inside the inflated clue frame. addClue and
 * clearClues change the clue list and the frame's children together, keeping the two in step.
 * layoutClues positions the clues from the sizes that setScreenSize last computed, so after a size
 * change it must run again for the positions to match.
 */
package com.weldemex.marple;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.game.ClueView;
import app.game.ScreenLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A view holding the clue views, laid out in up to four columns.
 */
public final class ClueBoxView extends FrameLayout {
    /**
     * Clues in insertion order; layoutClues places each one by its index in this list.
     */
    private final List<ClueView> clues;
    private final Point screenSize;
    private final Point innerSize;
    private final Point cellSize;

    public ClueBoxView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        screenSize = new Point();
        innerSize = new Point();
        cellSize = new Point();
        inflate(context, R.layout.control_cluebox, this);
        clues = new ArrayList<>();

        final var clueFrame = (FrameLayout) findViewById(R.id.clue_frame);
        ScreenLayout.INSTANCE.disableClipChildren(clueFrame);

        var size = ScreenLayout.INSTANCE.getClueBoxSize();
        setScreenSize(size.x, size.y);
    }

    /**
     * Adds a clue as a child view to this control
     *
     * @param clue the clue to be added
     */
    public void addClue(ClueView clue) {
        var params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        clues.add(clue);
        ((FrameLayout) findViewById(R.id.clue_frame)).addView(clue, params);
    }

    /**
     * Positions all the added clue child views in columns
     */
    public void layoutClues() {
        int totalClues = clues.size();
        // Rows are the clue count divided by four, rounded up, so at most four columns are used:
        // 10 clues give 2 rows plus 1 for the remainder, so 3 rows. With no clues this is 0 and
        // the loop below never runs.
        int clueRows = totalClues / 4;
        if ((totalClues % 4) != 0)
            clueRows++;

        // Because innerSize is screenSize minus twice the padding, these offsets equal the
        // horizontal and vertical padding.
        int refX = (screenSize.x - innerSize.x) / 2;
        int refY = (screenSize.y - innerSize.y) / 2;
        float cursorX = 0.0f;
        float cursorY = 0.0f;
        float horGap = ScreenLayout.INSTANCE.getHorizontalGap();
        float verGap = ScreenLayout.INSTANCE.getVerticalGap();

        for (int clueIndex = 0; clueIndex < totalClues; clueIndex++) {
            // Clues fill each column from top to bottom: with 3 rows, indexes 0 to 2 form the
            // first column, 3 to 5 the second, and index 9 starts the fourth.
            int row = clueIndex % clueRows;
            if (row == 0)
                cursorY = 0.0f;

            var clue = clues.get(clueIndex);
            clue.setX(refX + cursorX);
            clue.setY(refY + cursorY);

            cursorY += cellSize.y + verGap;

            if (row == clueRows - 1) {
                cursorX += cellSize.x + horGap;
            }
        }
    }

    /**
     * Removes all clue child views from this control
     */
    public void clearClues() {
        clues.clear();
        ((FrameLayout) findViewById(R.id.clue_frame)).removeAllViews();
    }

    /**
     * Sets the control's size to the given screen size and recomputes the cell size
     *
     * @param width the current screen width
     * @param height the current screen height
     */
    public void setScreenSize(int width, int height) {
        screenSize.x = width;
        screenSize.y = height;

        innerSize.x = screenSize.x - 2 * ScreenLayout.INSTANCE.getHorizontalPadding();
        innerSize.y = screenSize.y - 2 * ScreenLayout.INSTANCE.getVerticalPadding();
        // Four cells share the inner width with three gaps between them, and each cell is a third
        // as tall as it is wide. An inner width of 960 with a gap of 16 gives cells 228 wide and
        // 76 tall, because integer division truncates.
        cellSize.x = (innerSize.x - 3 * ScreenLayout.INSTANCE.getHorizontalGap()) / 4;
        cellSize.y = cellSize.x / 3;

        // The cast assumes the parent is a LinearLayout. The params are null until a parent
        // assigns them, which is the case when the constructor calls this method.
        var layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = screenSize.x;
            layoutParams.height = screenSize.y;
            setLayoutParams(layoutParams);
        }

        FrameLayout clueFrame = findViewById(R.id.clue_frame);
        var clueLayoutParams = (FrameLayout.LayoutParams) clueFrame.getLayoutParams();
        if (clueLayoutParams != null) {
            clueLayoutParams.width = screenSize.x;
            clueLayoutParams.height = screenSize.y;
            clueFrame.setLayoutParams(clueLayoutParams);
        }
    }

    public List<ClueView> getClues() { return clues; }
}
