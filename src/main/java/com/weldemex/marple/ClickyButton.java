package com.weldemex.marple;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import app.game.SoundManager;

/**
 * A custom button class which plays a clicking sound when pressed
 */
public final class ClickyButton extends Button {

    /**
     * Plays the click on ACTION_DOWN only, and returns false so normal button handling still runs.
     */
    public ClickyButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setOnTouchListener((v, event) -> { // play clicking sound when pressed
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                SoundManager.Companion.getInstance().playSound(SoundManager.Sound.click);
            return false;
        });
    }
}
