package com.weldemex.marple;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The tutorial's text panel below the board: start() shows the first step, each tap shows the
 * next one, and the last step stays.
 */
public final class TutorialView extends TextView {
    private int step;

    public TutorialView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOnClickListener(view -> showStep(step + 1));
    }

    public void start() {
        showStep(0);
    }

    private void showStep(int index) {
        String[] steps = getResources().getStringArray(R.array.tutorial_steps);
        // Clamped to the last index, so taps past the end keep the final step on screen instead of
        // running off the array.
        step = Math.min(index, steps.length - 1);
        setText(steps[step]);
    }
}
