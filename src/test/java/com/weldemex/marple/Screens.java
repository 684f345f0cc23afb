/*
 * Helpers shared by the screen tests: a new game for each test, running the main looper on a fake
 * clock, synthetic touches, the newest dialog, and reading private fields by reflection.
 */
package com.weldemex.marple;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import app.game.MemoryGame;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the screen tests share: a fresh game, the clock, touches and the dialog shown. */
final class Screens {
    private Screens() {
    }

    /** Robolectric keeps statics between tests: start each test with a new, loaded game. */
    static MemoryGame freshGame() throws Exception {
        // The singletons are dropped first so that getInstance builds new ones. The music is
        // registered before init so that Robolectric's player can play the theme.
        Host.reset();
        Host.registerMusic();
        MemoryGame game = MemoryGame.getInstance();
        game.init(RuntimeEnvironment.getApplication());
        return game;
    }

    static void idle(long millis) {
        // Runs the main-looper tasks that fall due within the given time and moves the fake clock
        // forward by that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta keys. obtain takes the event from a
        // pool, which is why it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not at its superclasses. A wrong T
        // shows up as a ClassCastException where the caller uses the value.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
