package game;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.game.MemoryGame;
import app.game.ScreenLayout;
import app.game.SoundManager;
import kotlin.jvm.internal.Intrinsics;

public class BaseActivity extends AppCompatActivity {
    /**
     * True while leaving the screen on purpose, through back to an earlier screen or by starting
     * another activity. onPause uses it to keep the music playing across that transition; back on
     * the first screen leaves the app, so it does not count.
     */
    private boolean navigating = false;

    @Override
    public void onBackPressed() {
        // Set before the back press is handled, so the flag is already in place when the resulting
        // onPause runs.
        navigating = !isTaskRoot();
        super.onBackPressed();
    }

    /**
     * Every screen built on this class runs this setup, so whichever screen opens first loads the
     * shared game, sound and layout.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the MemoryGame.
        MemoryGame game = MemoryGame.Companion.getInstance();

        // Initialize the SoundManager.
        SoundManager sound = SoundManager.Companion.getInstance();

        // The game, sound and layout singletons outlive this activity. Each one is set up only on
        // first use, so recreating the activity does not reload them.
        if (!game.isInitialized()) {
            game.init(this);
        }

        if (!sound.isLoaded()) {
            sound.load(this);

            // Force application to use the music audio stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        // Initialize the ScreenLayout.
        ScreenLayout layout = ScreenLayout.INSTANCE;

        if (!layout.isInitialized()) {
            layout.initialize(this);
        }
    }

    /**
     * Every screen of the app pauses here, and the navigating flag tells a move between screens
     * apart from a trip to the background.
     */
    public void onPause() {
        super.onPause();

        // The music pauses only when the app is backgrounded, not during in-app navigation. The
        // initialized check avoids touching the game before setup.
        if (!navigating && MemoryGame.Companion.getInstance().isInitialized()) {
            SoundManager.Companion.getInstance().pause(); // Pause music.
        }
    }

    protected void onResume() {
        super.onResume();
        // The flag is cleared on return, so the next background pause stops the music again.
        navigating = false;

        // If music is not muted. Play music.
        if (MemoryGame.Companion.getInstance().getSettings().getMusicVolume() != 0.0f) {
            SoundManager.Companion.getInstance().resume();
        }
    }

    public void startActivity(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Starting another screen counts as intentional navigation, so onPause leaves the music
        // playing.
        navigating = true;
        super.startActivity(intent);
    }
}
