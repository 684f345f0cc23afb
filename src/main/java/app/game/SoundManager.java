/*
 * Plays the game's short sound effects through a SoundPool and its looping theme music through a
 * MediaPlayer, shared through one lazily created instance. Companion.getInstance makes that
 * instance on first use, and load must run before playSound or resume do anything, because both do
 * nothing while the pool or player is still null. playSound and resume read the MemoryGame
 * settings on each call, so muting takes effect at once. release frees both players and clears the
 * shared instance, so the next getInstance returns a new, unloaded object that needs load again.
 */
package app.game;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import com.weldemex.marple.R;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Sound and music player class with sound pool for playing different sounds.
 */
public final class SoundManager {
    public static final Companion Companion = new Companion(null);
    private static SoundManager instance;
    /**
     * Guards load so a second call does nothing; release sets it back to false.
     */
    private boolean loaded;
    /**
     * Filled by load with the id SoundPool.load returned for each Sound; playSound unboxes the
     * stored id, so a Sound absent from the map would fail its null check.
     */
    private Map<Sound, Integer> soundIds = new HashMap<>();
    private float volume = 1.0f;
    private MediaPlayer player;
    private SoundPool pool;

    private SoundManager() {
    }

    public SoundManager(DefaultConstructorMarker constructorMarker) {
        this();
    }

    public static final SoundManager getInstance() {
        return instance;
    }

    public static final void setInstance(SoundManager soundManager) {
        instance = soundManager;
    }

    /**
     * Sounds for the game.
     */
    public enum Sound {
        click,
        zoomIn,
        zoomOut,
        puzzleFinished
    }

    /**
     * Companion object for the [SoundManager] class.
     *
     */
    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public final SoundManager getInstance() {
            // Lazy creation: the first call builds the object and every later call returns that
            // same object until release clears it.
            if (SoundManager.getInstance() == null) {
                SoundManager.setInstance(new SoundManager(null));
            }

            SoundManager soundManager = SoundManager.getInstance();
            Intrinsics.checkNotNull(soundManager);
            return soundManager;
        }
    }

    private SoundPool createSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            // The stream limit equals the number of Sound values (four), so every effect can sound
            // at the same time.
            SoundPool soundPool = (new SoundPool.Builder()).setMaxStreams(Sound.values().length).setAudioAttributes(attributes).build();
            Intrinsics.checkNotNullExpressionValue(soundPool, "Builder()\n              …                 .build()");
            return soundPool;
        } else {
            // Before Lollipop, the older constructor routes the pool to the music stream with a
            // source quality of 0.
            return new SoundPool(Sound.values().length, AudioManager.STREAM_MUSIC, 0);
        }
    }

    public final void release() {
        SoundPool soundPool = this.pool;
        if (soundPool != null) {
            soundPool.release();
        }

        MediaPlayer musicPlayer = this.player;
        if (musicPlayer != null) {
            musicPlayer.release();
        }

        // Clearing the shared reference makes the next getInstance build a fresh object rather
        // than return one whose players were released.
        instance = null;
        loaded = false;
    }

    public final void load(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (!loaded) {
            this.soundIds.clear();
            this.pool = this.createSoundPool();
            Map<Sound, Integer> ids = this.soundIds;
            SoundPool soundPool = this.pool;
            Intrinsics.checkNotNull(soundPool);
            // The last arguments give priorities 1 to 4 in the order the sounds are loaded.
            ids.put(Sound.click, soundPool.load(context, R.raw.click13, 1));
            ids.put(Sound.zoomIn, soundPool.load(context, R.raw.swooshin, 2));
            ids.put(Sound.zoomOut, soundPool.load(context, R.raw.swooshout, 3));
            ids.put(Sound.puzzleFinished, soundPool.load(context, R.raw.ec_advance6, 4));
            this.player = MediaPlayer.create(context, R.raw.maintheme);
            MediaPlayer musicPlayer = this.player;
            // MediaPlayer.create returns null if the resource cannot be prepared, which would make
            // this check throw.
            Intrinsics.checkNotNull(musicPlayer);
            musicPlayer.setLooping(true);
            this.loaded = true;
        }
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    public final void pause() {
        MediaPlayer musicPlayer = this.player;
        if (musicPlayer != null) {
            musicPlayer.pause();
        }
    }

    public final void playSound(Sound type) {
        Intrinsics.checkNotNullParameter(type, "type");
        // When sound effects are turned off in the settings, the call returns before touching the
        // pool.
        if (!MemoryGame.Companion.getInstance().getSettings().getSoundEffects()) {
           return;
        }
        SoundPool soundPool = this.pool;
        if (soundPool != null) {
            Integer soundId = this.soundIds.get(type);
            Intrinsics.checkNotNull(soundId);
            // Both channels play at full volume with priority 1, no repeat (loop 0) and normal
            // rate 1.0.
            soundPool.play(soundId.intValue(), 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    public final void resume() {
        // A music volume of exactly 0 counts as muted, so the player is not started.
        if (MemoryGame.Companion.getInstance().getSettings().getMusicVolume() == 0.0F) {
           return;
        }
        MediaPlayer musicPlayer = this.player;
        if (musicPlayer != null) {
            musicPlayer.start();
        }
    }
}
