package com.weldemex.marple;

import app.game.MemoryGame;
import app.game.SoundManager;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part that Android does by itself: Robolectric's MediaPlayer plays a file only once it
 * has been told about it.
 */
final class Host {
    private Host() {
    }

    /**
     * The URI is the app package plus the raw resource id; the shadow player gets a 4000 ms length
     * and no preparation delay.
     */
    static void registerMusic() {
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://com.weldemex.marple/" + R.raw.maintheme),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /**
     * Drops the game and sound singletons, which outlive a test because Robolectric keeps its
     * classloader between tests.
     */
    static void reset() {
        try {
            Field instance = MemoryGame.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails the test here instead of leaving the old game live.
            throw new AssertionError(e);
        }
        SoundManager.setInstance(null);
    }
}
