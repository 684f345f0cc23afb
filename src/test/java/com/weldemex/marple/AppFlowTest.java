/*
 * Runs the start path, the main menu, the help page and the sounds and music around them under
 * Robolectric, each test on the MemoryGame that Screens.freshGame returns. The splash screen is
 * expected to load the game and sounds and then start MainActivity, which shows the welcome dialog
 * once, while later openings show none. The menu test checks which screen each button starts, the
 * click sound and the logo and coin swap. The music test follows the MediaPlayer through pause and
 * resume, switching to another screen, a muted volume and the back button.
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

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.game.MemoryGame;
import app.game.SoundManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Start, the menu, help, and the sounds and music around them. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    private MemoryGame game;

    @Before
    public void setUp() throws Exception {
        game = Screens.freshGame();
    }

    @Test
    public void splashLoadsThenOpensTheMenuAndWelcomesOnce() throws Exception {
        // The splash screen loads a game and sounds of its own.
        Host.reset();

        // The splash work finishes on its own time, so the loop idles the main looper and polls
        // for a started activity, up to 2000 rounds of 5 ms, before assertNotNull fails.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 2000 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(5);
        }
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(MemoryGame.getInstance().isInitialized());
        assertTrue(SoundManager.Companion.getInstance().isLoaded());
        assertTrue(splash.isFinishing());

        // Starting MainActivity with the splash's Intent shows the welcome and clears the
        // first-time flag; after ShadowDialog.reset a second MainActivity shows no dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(main.getString(R.string.dialog_title_welcome), text(dialog(), R.id.txt_title));
        assertFalse(MemoryGame.getInstance().getSettings().getFirstTimeUser());
        dialog().dismiss();
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialog());
    }

    @Test
    public void menuButtonsOpenTheirScreensAndClick() throws Exception {
        game.getSettings().setFirstTimeUser(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The play button is expected at full alpha only after window focus and a second of idle
        // time.
        controller.windowFocusChanged(true);
        idle(1000);
        assertEquals(1f, main.findViewById(R.id.btn_play).getAlpha(), 0.01f);

        // buttons and screens are parallel arrays; only the tutorial button, at index 1, starts
        // GameActivity with the "tutorial" extra true.
        int[] buttons = {R.id.btn_play, R.id.btn_tutorial, R.id.btn_help, R.id.btn_options, R.id.btn_hiscores};
        Class<?>[] screens = {GameActivity.class, GameActivity.class, HelpActivity.class,
                OptionsActivity.class, HiscoresActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(i == 1, next.getBooleanExtra("tutorial", false));
        }

        // A touch down on a menu button plays click13 through the pool of the SoundManager
        // instance.
        touch(main.findViewById(R.id.btn_play), MotionEvent.ACTION_DOWN, 1, 1);
        SoundPool pool = Screens.field(SoundManager.Companion.getInstance(), "pool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click13));

        // Tapping the logo hides it and shows the coin; tapping the coin then shows the
        // welcome-back dialog.
        main.findViewById(R.id.img_logo).performClick();
        idle(300);
        View coin = main.findViewById(R.id.img_coin);
        assertEquals(View.VISIBLE, coin.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.img_logo).getVisibility());
        coin.performClick();
        assertEquals(main.getString(R.string.dialog_title_welcome_back), text(dialog(), R.id.txt_title));
    }

    @Test
    public void helpLoadsThePageFromTheAssets() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView page = help.findViewById(R.id.web_help);
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
        // Besides loading the URL, the asset must exist and its text must contain "20".
        try (InputStream in = help.getAssets().open("help.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("20"));
        }
    }

    @Test
    public void musicPausesInTheBackgroundAndStaysOffWhenMuted() throws Exception {
        game.getSettings().setFirstTimeUser(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MediaPlayer player = Screens.field(SoundManager.Companion.getInstance(), "player");
        // With the first-time flag off, the music already plays once the menu is set up.
        assertTrue(player.isPlaying());

        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());

        // After another screen of the app is started, pausing the menu leaves the music on; at
        // volume 0 it stays off across resume and pause.
        controller.get().startActivity(new Intent(controller.get(), HelpActivity.class));
        controller.pause();
        assertTrue(player.isPlaying());

        game.getSettings().setMusicVolume(0f);
        controller.resume();
        controller.pause();
        controller.resume();
        assertFalse(player.isPlaying());

        // Back on the first screen leaves the app, so the music pauses.
        game.getSettings().setMusicVolume(0.5f);
        // After back is pressed on the menu, pausing stops the music.
        controller.resume();
        controller.get().onBackPressed();
        controller.pause();
        assertFalse(player.isPlaying());
    }
}
