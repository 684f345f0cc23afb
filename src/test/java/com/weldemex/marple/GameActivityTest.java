/*
 * Plays the GameActivity board under Robolectric on a game from Screens.freshGame, with tile zoom
 * off unless a test turns it on. open builds the activity, in tutorial mode if asked, and collects
 * the twenty ChoiceView cells of the blocks frame. cell maps a column and row to a cell, and spot
 * works out where a candidate is drawn, so tap and longPress can hit it. solveAllButOne leaves the
 * board one tap from solved. Each test then checks the game's moves, hints, settings, hiscore
 * table, dialogs and started activities.
 */
package com.weldemex.marple;

import static com.weldemex.marple.Screens.dialog;
import static com.weldemex.marple.Screens.idle;
import static com.weldemex.marple.Screens.text;
import static com.weldemex.marple.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.game.ChoiceView;
import app.game.ClueState;
import app.game.ClueView;
import app.game.MemoryGame;
import app.game.PuzzleProgress;
import app.game.ScreenLayout;
import app.game.Settings;
import app.game.SoundManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The board screen: play, clues, check and hint, restart, finish, save and resume, tutorial. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private MemoryGame game;
    private Settings settings;
    /**
     * Each call to open replaces controller and activity and refills cells, so they always belong
     * to the last screen opened.
     */
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private final List<ChoiceView> cells = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        game = Screens.freshGame();
        settings = game.getSettings();
        settings.setTileZoom(false);
    }

    private void open(boolean tutorial) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        if (tutorial) {
            intent.putExtra("tutorial", true);
        }
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        idle(600);
        cells.clear();
        FrameLayout blocks = activity.findViewById(R.id.blocks);
        // Only ChoiceView children are cells; other children of the frame are skipped, and the
        // cells are kept in child order.
        for (int i = 0; i < blocks.getChildCount(); i++) {
            if (blocks.getChildAt(i) instanceof ChoiceView) {
                cells.add((ChoiceView) blocks.getChildAt(i));
            }
        }
    }

    private ChoiceView cell(int x, int y) {
        // Cells are indexed row by row, five to a row: (3, 2) is index 2*5+3 = 13, the index
        // checked after a restore.
        return cells.get(y * 5 + x);
    }

    private int solution(int x, int y) {
        return game.getSolution()[x][y];
    }

    /** Where candidate i is drawn: three on the top row, two centred below. */
    private float[] spot(int i) {
        // Three candidates share the top row: side = (width - 2*(off+gap)) / 3, cut to an int.
        // With a 100 px block, off 3 and gap 1, side is 30, and candidate 1 is at x = 3+31+15 =
        // 49. The lower two are centred: left = (100-60-1)/2 = 19.5, so candidate 3 is at 34.5 and
        // candidate 4 at 65.5.
        Point size = ScreenLayout.INSTANCE.getBlockSize();
        float off = ScreenLayout.INSTANCE.dpToPx(3f);
        float gap = ScreenLayout.INSTANCE.dpToPx(1f);
        int side = (int) ((size.x - (off + gap) * 2) / 3);
        if (i < 3) {
            return new float[] {off + (side + gap) * i + side / 2f, size.y / 4f};
        }
        float left = (size.x - side * 2 - gap) / 2f;
        return new float[] {left + (side + gap) * (i - 3) + side / 2f, size.y * 3 / 4f};
    }

    private void tap(ChoiceView cell, int candidate) {
        float[] at = spot(candidate);
        touch(cell, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(cell, MotionEvent.ACTION_UP, at[0], at[1]);
        idle(200);
    }

    /**
     * Holding 600 ms between down and up makes the press long; tap releases at once.
     */
    private void longPress(ChoiceView cell, int candidate) {
        float[] at = spot(candidate);
        touch(cell, MotionEvent.ACTION_DOWN, at[0], at[1]);
        idle(600);
        touch(cell, MotionEvent.ACTION_UP, at[0], at[1]);
        idle(200);
    }

    /** Every cell holds its solution, but cell (0, 0) also keeps the returned wrong candidate. */
    private int solveAllButOne() {
        // The bits are written directly instead of tapped. The wrong candidate is the next value
        // after the solution, wrapping at 5: a solution of 4 gives 0.
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 4; y++) {
                for (int i = 0; i < 5; i++) {
                    cell(x, y).getBitVisible()[i] = i == solution(x, y);
                }
            }
        }
        int wrong = (solution(0, 0) + 1) % 5;
        cell(0, 0).getBitVisible()[wrong] = true;
        return wrong;
    }

    /**
     * The press lasts millis; the tests use 100 for a short press and 600 for a long one.
     */
    private void pressHint(long millis) {
        View hint = activity.findViewById(R.id.btn_hint);
        touch(hint, MotionEvent.ACTION_DOWN, 1, 1);
        idle(millis);
        touch(hint, MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    public void playTapRemovesAndRestoresLongPressKeepsOne() {
        open(false);
        assertEquals(20, cells.size());
        ClueBoxView clueBox = activity.findViewById(R.id.cluebox);
        assertEquals(game.getNumClues(), clueBox.getClues().size());
        assertEquals(activity.getString(R.string.label_puzzle, settings.getCurrentPuzzle()),
                ((TextView) activity.findViewById(R.id.label_puzzle)).getText().toString());

        // A tap on a wrong candidate hides it and a second tap shows it again; a long press on the
        // solution leaves it as the sole selection, with no dialog.
        ChoiceView cell = cell(1, 2);
        int wrong = (solution(1, 2) + 1) % 5;
        tap(cell, wrong);
        assertFalse(cell.getBitVisible()[wrong]);
        tap(cell, wrong);
        assertTrue(cell.getBitVisible()[wrong]);

        longPress(cell, solution(1, 2));
        assertEquals(solution(1, 2), cell.soleSelection());
        assertNull(dialog());
    }

    @Test
    public void rowDeductionFollowsAutoDeduce() {
        open(false);
        // With the settings from freshGame, the long press removes that value from the other four
        // cells of row 1.
        longPress(cell(0, 1), solution(0, 1));
        for (int x = 1; x < 5; x++) {
            assertFalse(cell(x, 1).getBitVisible()[solution(0, 1)]);
        }

        // With auto-deduce off, the same action in row 2 leaves the value in the next cell.
        settings.setAutoDeduce(false);
        longPress(cell(0, 2), solution(0, 2));
        assertTrue(cell(1, 2).getBitVisible()[solution(0, 2)]);
    }

    @Test
    public void mistakesArePreventedOrReported() {
        open(false);
        ChoiceView cell = cell(2, 0);
        // A tap that would remove the solution is refused: the candidate stays, one hint is
        // counted and the prevent-mistake dialog appears.
        tap(cell, solution(2, 0));
        assertTrue(cell.getBitVisible()[solution(2, 0)]);
        assertEquals(1, game.getHints());
        assertEquals(activity.getString(R.string.dialog_content_prevent_mistake), text(dialog(), R.id.txt_content));
        dialog().dismiss();

        // With warnings off, a long press on the wrong candidate at (0, 0) of an otherwise solved
        // board brings up the mistake dialog.
        settings.setShowWarnings(false);
        int wrong = solveAllButOne();
        longPress(cell(0, 0), wrong);
        assertEquals(activity.getString(R.string.dialog_content_mistake), text(dialog(), R.id.txt_content));
    }

    @Test
    public void tileZoomZoomsCancelsAndGoesBack() {
        settings.setTileZoom(true);
        open(false);
        ChoiceView cell = cell(2, 1);
        int wrong = (solution(2, 1) + 1) % 5;
        float[] at = spot(solution(2, 1));
        // The first press zooms the cell. The second is released while the zoom holds the lock, so
        // even after 700 ms it is no long press: nothing is selected, the wrong candidate stays
        // and the cell is shown at three times its size over the dimmer.
        touch(cell, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(cell, MotionEvent.ACTION_UP, at[0], at[1]);
        // A press released while the zoom still holds the lock is no long press.
        touch(cell, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(cell, MotionEvent.ACTION_UP, at[0], at[1]);
        idle(700);
        assertEquals(-1, cell.soleSelection());
        assertTrue(cell.getBitVisible()[wrong]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dimmer).getVisibility());
        assertEquals(3f, cell.getScaleX(), 0.01f);

        // In the zoom a tap hides the candidate, cancel brings it back and hides the dimmer, and
        // back leaves the activity running with the cell at normal size.
        tap(cell, wrong);
        assertFalse(cell.getBitVisible()[wrong]);
        activity.findViewById(R.id.btn_cancel).performClick();
        idle(300);
        assertTrue(cell.getBitVisible()[wrong]);
        assertEquals(View.GONE, activity.findViewById(R.id.dimmer).getVisibility());

        tap(cell, wrong);
        activity.onBackPressed();
        idle(300);
        assertFalse(activity.isFinishing());
        assertEquals(1f, cell.getScaleX(), 0.01f);
    }

    @Test
    public void handicapRevealsTwoTilesAndAddsTwoMinutes() {
        settings.setHandicap(true);
        open(false);
        // Counts cells whose sole selection already matches the solution; with handicap at least
        // two must, and the timer label starts at 02:00.
        int solved = 0;
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 4; y++) {
                if (cell(x, y).soleSelection() == solution(x, y)) {
                    solved++;
                }
            }
        }
        assertTrue(solved >= 2);
        assertEquals(activity.getString(R.string.label_time, "02:00"),
                ((TextView) activity.findViewById(R.id.label_time)).getText().toString());
    }

    @Test
    public void cluesDragSwapAndTapFades() {
        open(false);
        List<ClueView> clues = ((ClueBoxView) activity.findViewById(R.id.cluebox)).getClues();
        ClueView first = clues.get(0);
        ClueView other = clues.get(clues.size() - 1);
        float firstX = first.getX();
        float firstY = first.getY();
        float otherX = other.getX();
        float otherY = other.getY();

        // Dragging the first clue by the offset to the last clue's position swaps the two, each
        // within 1 px of the other's old place.
        touch(first, MotionEvent.ACTION_DOWN, 0, 0);
        touch(first, MotionEvent.ACTION_MOVE, otherX - firstX, otherY - firstY);
        touch(first, MotionEvent.ACTION_UP, otherX - firstX, otherY - firstY);
        idle(400);
        assertEquals(otherX, first.getX(), 1f);
        assertEquals(otherY, first.getY(), 1f);
        assertEquals(firstX, other.getX(), 1f);
        assertEquals(firstY, other.getY(), 1f);

        // Dropped half a column right, the clue snaps back to its own column.
        float nudge = (ScreenLayout.INSTANCE.getTileSize().x + ScreenLayout.INSTANCE.getHorizontalGap()) / 2f;
        touch(other, MotionEvent.ACTION_DOWN, 0, 0);
        touch(other, MotionEvent.ACTION_MOVE, nudge, 0);
        touch(other, MotionEvent.ACTION_UP, nudge, 0);
        idle(400);
        assertEquals(firstX, other.getX(), 1f);

        // A press and release without movement fades the clue to alpha 0.1 and disables it.
        touch(other, MotionEvent.ACTION_DOWN, 5, 5);
        touch(other, MotionEvent.ACTION_UP, 5, 5);
        idle(400);
        assertEquals(0.1f, other.getAlpha(), 0.01f);
        assertFalse(other.getClue().isEnabled());
    }

    @Test
    public void hintButtonChecksOnShortPressAndExplainsOnLongPress() {
        open(false);
        // A 100 ms press counts one move, shows no dialog and moves the rule clue to the last
        // child of its frame.
        pressHint(100);
        assertEquals(1, game.getMoves());
        assertNull(dialog());
        ClueView pulsed = ((ClueBoxView) activity.findViewById(R.id.cluebox)).getClues().get(game.getRuleClueIndex());
        FrameLayout frame = (FrameLayout) pulsed.getParent();
        assertEquals(pulsed, frame.getChildAt(frame.getChildCount() - 1));

        // The 600 ms press takes moves from 1 to 3 and opens the hint dialog, whose title layout
        // holds two children.
        pressHint(600);
        assertEquals(3, game.getMoves());
        Dialog hint = dialog();
        assertEquals(activity.getString(R.string.dialog_title_show_hint), text(hint, R.id.txt_title));
        assertEquals(2, ((LinearLayout) hint.findViewById(R.id.title_layout)).getChildCount());
        ClueState clue = game.getMemoryClues()[game.getRuleClueIndex()];
        // Each tile name comes from the rule clue: the row word chosen by its cell count and the
        // marker plus one, so count 2 with marker 0 gives "tile_pip_1". The hint text must name
        // each of the three.
        String[] rows = {"alphabet", "number", "pip", "symbol"};
        for (int part = 0; part < 3; part++) {
            String tile = "tile_" + rows[clue.getCellCounts()[part]] + "_" + (clue.getMarkers()[part] + 1);
            String name = activity.getString(activity.getResources().getIdentifier(tile, "string", activity.getPackageName()));
            assertTrue(name, text(hint, R.id.txt_content).contains("the " + name));
        }
        hint.dismiss();

        // With the solution of (3, 3) hidden, a check reports the board as unsolvable.
        cell(3, 3).getBitVisible()[solution(3, 3)] = false;
        pressHint(100);
        assertEquals(activity.getString(R.string.dialog_title_unsolvable), text(dialog(), R.id.txt_title));
    }

    @Test
    public void restartAsksThenResetsTheBoard() {
        open(false);
        // After one move and one check, a confirmed restart brings back the removed candidate and
        // sets moves to 0.
        int wrong = (solution(0, 0) + 1) % 5;
        tap(cell(0, 0), wrong);
        pressHint(100);
        activity.findViewById(R.id.btn_restart).performClick();
        Dialog confirm = dialog();
        assertEquals(activity.getString(R.string.dialog_title_confirmation), text(confirm, R.id.txt_title));
        confirm.findViewById(R.id.btn_yes).performClick();
        idle(1200);
        assertTrue(cell(0, 0).getBitVisible()[wrong]);
        assertEquals(0, game.getMoves());
    }

    @Test
    public void finishingEntersTheHiscoresAndAdvancesThePuzzle() throws Exception {
        open(false);
        int puzzle = settings.getCurrentPuzzle();
        int wrong = solveAllButOne();
        // This single tap removes the last wrong candidate and finishes the puzzle.
        tap(cell(0, 0), wrong);

        SoundPool pool = Screens.field(SoundManager.Companion.getInstance(), "pool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.ec_advance6));
        assertEquals(1, settings.getTotalGamesPlayed());
        assertEquals(puzzle + 1, settings.getCurrentPuzzle());
        // The result enters row 0 as untitled with the finished puzzle's number, one game is
        // counted and the current puzzle moves on by one.
        assertEquals(activity.getString(R.string.label_hiscore_untitled), settings.getHiscores()[0].getName());
        assertEquals(puzzle, settings.getHiscores()[0].getPuzzle());
        assertEquals(activity.getString(R.string.dialog_content_new_hiscore, 1, 0, 0, "00:00"),
                text(dialog(), R.id.txt_content));

        // OK starts HiscoresActivity with index 0, the row just entered.
        dialog().findViewById(R.id.btn_ok).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HiscoresActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("index", -1));
    }

    @Test
    public void scoreRanksAndShiftsTheTable() {
        settings.setHandicap(true);
        open(false);
        PuzzleProgress oldSecond = settings.getHiscores()[1];
        String oldSecondName = oldSecond.getName();
        long oldSecondTime = oldSecond.getElapsedTime();
        // 12 moves x 20 + 120 s of handicap = 360: not below slot 0 (360), below slot 1 (455).
        game.setMoves(12);
        int wrong = solveAllButOne();
        tap(cell(0, 0), wrong);
        PuzzleProgress[] table = settings.getHiscores();
        // The new score takes row 1 with 12 moves and 120 of time, and the old row 1 moves down to
        // row 2.
        assertEquals(12, table[1].getMoves());
        assertEquals(120, table[1].getElapsedTime());
        assertTrue(table[1].isHandicap());
        assertEquals(oldSecondName, table[2].getName());
        assertEquals(oldSecondTime, table[2].getElapsedTime());
        dialog().dismiss();

        settings.setHandicap(false);
        game.setMoves(1000);
        // Every cell's selection is reset so that solveAllButOne can set up a second finish.
        for (ChoiceView c : cells) {
            c.resetSelection();
        }
        wrong = solveAllButOne();
        tap(cell(0, 0), wrong);
        // 1000 moves without handicap reach no row, so the plain finished dialog appears, and two
        // games are counted.
        assertEquals(activity.getString(R.string.dialog_content_puzzle_finished, 1000, 0, "02:00"),
                text(dialog(), R.id.txt_content));
        assertEquals(2, settings.getTotalGamesPlayed());
    }

    @Test
    public void leavingWithMovesSavesAndComingBackRestores() {
        open(false);
        int wrong = (solution(3, 2) + 1) % 5;
        tap(cell(3, 2), wrong);
        // Pausing, stopping and destroying after a move saves the game; on reopening only cell 13,
        // which is (3, 2), lacks the removed candidate.
        controller.pause().stop().destroy();
        assertTrue(game.getGameState().getGameStateSaved());

        open(false);
        for (int i = 0; i < 20; i++) {
            boolean removed = i == 2 * 5 + 3;
            assertEquals(!removed, cells.get(i).getBitVisible()[wrong]);
        }
        assertEquals(game.getNumClues(), ((ClueBoxView) activity.findViewById(R.id.cluebox)).getClues().size());
    }

    @Test
    public void leavingWithoutMovesSavesNothing() {
        open(false);
        // Pausing with no moves clears the saved flag even when it was set.
        game.getGameState().setGameStateSaved(true);
        controller.pause();
        assertFalse(game.getGameState().getGameStateSaved());
    }

    @Test
    public void tutorialShowsStepsAndFinishingClosesIt() {
        open(true);
        // The tutorial board is fixed: the solution at (0, 1) is 4.
        assertEquals(4, solution(0, 1));
        TutorialView tutorial = activity.findViewById(R.id.tutorial);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        String[] steps = activity.getResources().getStringArray(R.array.tutorial_steps);
        assertEquals(steps[0], tutorial.getText().toString());
        // Each tap on the panel shows the next step.
        tutorial.performClick();
        assertEquals(steps[1], tutorial.getText().toString());

        int wrong = solveAllButOne();
        // Two taps on the wrong candidate at (0, 0) come before the congratulations dialog is
        // expected.
        tap(cell(0, 0), wrong);
        tap(cell(0, 0), wrong);
        Dialog done = dialog();
        assertNotNull(done);
        assertEquals(activity.getString(R.string.dialog_title_congratulations), text(done, R.id.txt_title));
        // OK closes the screen, and the tutorial game is not counted in the games played.
        done.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(0, settings.getTotalGamesPlayed());
    }
}
