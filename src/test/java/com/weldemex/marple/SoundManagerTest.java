/*
 * Checks the mute rules of SoundManager by reading its private SoundPool and MediaPlayer through
 * Screens.field and inspecting Robolectric's view of them. setUp loads the sounds into the manager
 * of a fresh game, so each test sees only what it played itself.
 */
package com.weldemex.marple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import app.game.Settings;
import app.game.SoundManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The mute rules: sound effects play only when switched on, and the music never starts while its
 * volume is zero.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    private Settings settings;
    private SoundManager sound;

    @Before
    public void setUp() throws Exception {
        settings = Screens.freshGame().getSettings();
        sound = SoundManager.Companion.getInstance();
        sound.load(RuntimeEnvironment.getApplication());
    }

    @Test
    public void soundEffectsFollowTheSetting() throws Exception {
        ShadowSoundPool pool = shadowOf((SoundPool) Screens.field(sound, "pool"));
        // The resources are listed in the order of Sound.values(); the per-sound loop below relies
        // on this pairing.
        int[] resources = {R.raw.click13, R.raw.swooshin, R.raw.swooshout, R.raw.ec_advance6};
        settings.setSoundEffects(false);
        // With effects off, every sound type is played once, and no resource may show as played.
        for (SoundManager.Sound type : SoundManager.Sound.values()) {
            sound.playSound(type);
        }
        for (int resource : resources) {
            assertFalse(pool.wasResourcePlayed(resource));
        }

        settings.setSoundEffects(true);
        for (int i = 0; i < resources.length; i++) {
            // The play record is cleared before each sound so that exactly that one sound's
            // resource shows, for example sound 2 with only swooshout.
            pool.clearPlayed();
            sound.playSound(SoundManager.Sound.values()[i]);
            for (int j = 0; j < resources.length; j++) {
                assertEquals("sound " + i + " resource " + j, i == j, pool.wasResourcePlayed(resources[j]));
            }
        }
    }

    @Test
    public void musicStaysOffWhenMuted() throws Exception {
        MediaPlayer player = (MediaPlayer) Screens.field(sound, "player");
        settings.setMusicVolume(0f);
        // At volume 0, resume must not start the player.
        sound.resume();
        assertFalse(player.isPlaying());

        settings.setMusicVolume(0.5f);
        sound.resume();
        assertTrue(player.isPlaying());

        // pause stops music that resume has started.
        sound.pause();
        assertFalse(player.isPlaying());
    }
}
