/*
 * Runs the main menu: each menu button opens another activity, and a one-time intro animation
 * brings the logo, title, spyglass and buttons into view. onCreate wires the click listeners,
 * shows a welcome dialog on the first launch only, and parks every animated view at its starting
 * offset, scale and transparency. onWindowFocusChanged then animates them all to their resting
 * state, and the introPending flag links the two so the intro plays once per creation. Clicking
 * the logo swaps it for a coin, and clicking the coin animates it away and shows a message.
 */
package com.weldemex.marple;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import game.BaseActivity;
import app.game.ConfirmDialog;
import app.game.MemoryGame;
import app.game.SoundManager;

/**
 * The main activity of the game containing the menu
 */
public final class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set in onCreate and cleared on the first window focus gain. Focus can be gained again later,
     * for example on returning from another activity, and the intro must not replay then.
     */
    private boolean introPending;

    @Override
    public void onClick(View v) {
        // Stays null for any view id not listed below, so such clicks start nothing.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_play:
                intent = new Intent(MainActivity.this, GameActivity.class);
                break;
            case R.id.btn_options:
                intent = new Intent(MainActivity.this, OptionsActivity.class);
                break;
            case R.id.btn_hiscores:
                intent = new Intent(MainActivity.this, HiscoresActivity.class);
                break;
            case R.id.btn_help:
                intent = new Intent(MainActivity.this, HelpActivity.class);
                break;
            // The tutorial reuses GameActivity and is told apart only by the boolean "tutorial"
            // extra.
            case R.id.btn_tutorial:
                intent = new Intent(MainActivity.this, GameActivity.class);
                intent.putExtra("tutorial", true);
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Cross-fades the logo into the coin over 250 ms each. The coin is made visible at zero alpha
     * first so it fades in rather than appearing at once, and the logo is set to GONE when its
     * fade ends.
     */
    private void startLogoAnimation() {
        final var imgLogo = (ImageView) findViewById(R.id.img_logo);
        final var imgCoin = (ImageView) findViewById(R.id.img_coin);

        imgCoin.setAlpha(0.0f);
        imgCoin.setVisibility(View.VISIBLE);
        imgCoin.animate()
               .setDuration(250L)
               .alpha(1.0f)
               .start();
        imgLogo.animate()
               .setDuration(250L)
               .alpha(0.0f)
               .withEndAction(() -> hideView(imgLogo))
               .start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final var btnHelp = (Button) findViewById(R.id.btn_help);
        btnHelp.setOnClickListener(this);

        final var btnPlay = (Button) findViewById(R.id.btn_play);
        btnPlay.setOnClickListener(this);

        final var btnTutorial = (Button) findViewById(R.id.btn_tutorial);
        btnTutorial.setOnClickListener(this);

        final var btnOptions = (Button) findViewById(R.id.btn_options);
        btnOptions.setOnClickListener(this);

        final var btnHiscores = (Button) findViewById(R.id.btn_hiscores);
        btnHiscores.setOnClickListener(this);

        var memoryGame = MemoryGame.Companion.getInstance();
        final var settings = memoryGame.getSettings();
        // The flag is cleared and saved before the dialog shows, so the welcome message appears on
        // the first launch only, however the dialog is closed.
        if (settings.getFirstTimeUser()) {
            settings.setFirstTimeUser(false);
            settings.savePreferences(this);
            ConfirmDialog dialog = new ConfirmDialog(
                    MainActivity.this,
                    ConfirmDialog.ButtonLayout.ok,
                    ConfirmDialog.Position.center,
                    getString(R.string.dialog_title_welcome),
                    getString(R.string.dialog_content_advertise_tutorial),
                    null
            );
            dialog.show();
        }

        // Each button starts 50 pixels further left than the one before, from Play at -50 to
        // Hiscores at -250. Since all of them slide to 0 over the same 600 ms, the lower buttons
        // move faster.
        btnPlay.setTranslationX(-50.0f);
        btnTutorial.setTranslationX(-100.0f );
        btnHelp.setTranslationX(-150.0f);
        btnOptions.setTranslationX(-200.0f);
        btnHiscores.setTranslationX(-250.0f);

        // Fully transparent until the intro fades them in.
        btnPlay.setAlpha(0.0f);
        btnTutorial.setAlpha(0.0f);
        btnHelp.setAlpha(0.0f);
        btnOptions.setAlpha(0.0f);
        btnHiscores.setAlpha(0.0f);

        final var imgLogo = (ImageView) findViewById(R.id.img_logo);
        imgLogo.setOnClickListener(view -> startLogoAnimation());
        final var imgCoin = (ImageView) findViewById(R.id.img_coin);
        // The coin grows to three times its size while fading out over 500 ms and is then set to
        // GONE; the message dialog opens at once, not after the animation.
        imgCoin.setOnClickListener(view -> {
            view.animate()
                .setDuration(500L)
                .alpha(0.0f)
                .scaleX(3.0f)
                .scaleY(3.0f)
                .withEndAction(() -> hideView(imgCoin))
                .start();
            final var title = getString(R.string.dialog_title_welcome_back);
            final var content = getString(R.string.dialog_content_coin_click);
            showMessage(title, content);
        });
        final var imgTitle = (ImageView) findViewById(R.id.img_title);
        final var imgSpyglass = (ImageView) findViewById(R.id.img_spyglass);

        // hide all main elements until the intro animation runs
        imgLogo.setAlpha(0.0f);
        // The logo starts at half size and grows to full size in the intro; the title starts 100
        // pixels to the left and the spyglass 50 pixels right and down.
        imgLogo.setScaleX(0.5f);
        imgLogo.setScaleY(0.5f);
        imgTitle.setTranslationX(-100.0f);
        imgTitle.setAlpha(0.0f);
        imgSpyglass.setAlpha(0.0f);
        imgSpyglass.setTranslationX(50.0f);
        imgSpyglass.setTranslationY(50.0f);


        // Arms the intro for the next window focus gain.
        introPending = true;

        // consume all touches on the wait screen
        final var waitScreen = (FrameLayout) findViewById(R.id.wait_screen);
        waitScreen.setOnTouchListener((view, event) -> true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the shared SoundManager instance, which SplashActivity loaded, when the menu
        // activity is destroyed.
        SoundManager.Companion.getInstance().release();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The intro runs here rather than in onCreate so that it starts once the window has focus.
        // Clearing introPending first keeps later focus changes from restarting it.
        if (hasFocus && introPending) {
            introPending = false;

            final var imgLogo = (ImageView) findViewById(R.id.img_logo);
            final var imgTitle = (ImageView) findViewById(R.id.img_title);
            final var imgSpyglass = (ImageView) findViewById(R.id.img_spyglass);
            final var btnHelp = (Button) findViewById(R.id.btn_help);
            final var btnPlay = (Button) findViewById(R.id.btn_play);
            final var btnTutorial = (Button) findViewById(R.id.btn_tutorial);
            final var btnOptions = (Button) findViewById(R.id.btn_options);
            // Every view below gets a 300 ms delay and a 600 ms duration, so the whole intro
            // finishes together about 900 ms after focus arrives.
            final var btnHiscores = (Button) findViewById(R.id.btn_hiscores);

            // logo
            imgLogo.animate()
                   .setStartDelay(300L)
                   .setDuration(600L)
                   .alpha(1.0f)
                   .scaleX(1.0f)
                   .scaleY(1.0f)
                   .start();

            // title
            imgTitle.animate()
                    .setStartDelay(300L)
                    .setDuration(600L)
                    .x(0.0f)
                    .translationX(0.0f)
                    .alpha(1.0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();

            // spyglass
            imgSpyglass.animate()
                       .setStartDelay(300L)
                       .setDuration(600L)
                       .alpha(1.0f)
                       .translationX(0.0f)
                       .translationY(0.0f)
                       .setInterpolator(new DecelerateInterpolator())
                       .start();

            // buttons
            btnPlay.animate()
                   .setStartDelay(300L)
                   .setDuration(600L)
                   .alpha(1.0f)
                   .translationX(0.0f)
                   .withLayer()
                   .setInterpolator(new DecelerateInterpolator())
                   .start();
            // withLayer renders each button in a hardware layer only while its animation runs.
            btnTutorial.animate()
                       .setStartDelay(300L)
                       .setDuration(600L)
                       .alpha(1.0f)
                       .translationX(0.0f)
                       .withLayer()
                       .setInterpolator(new DecelerateInterpolator())
                       .start();
            btnHelp.animate()
                   .setStartDelay(300L)
                   .setDuration(600L)
                   .alpha(1.0f)
                   .translationX(0.0f)
                   .withLayer()
                   .setInterpolator(new DecelerateInterpolator())
                   .start();
            btnOptions.animate()
                      .setStartDelay(300L)
                      .setDuration(600L)
                      .alpha(1.0f)
                      .translationX(0.0f)
                      .withLayer()
                      .setInterpolator(new DecelerateInterpolator())
                      .start();
            btnHiscores.animate()
                       .setStartDelay(300L)
                       .setDuration(600L)
                       .alpha(1.0f)
                       .translationX(0.0f)
                       .withLayer()
                       .setInterpolator(new DecelerateInterpolator())
                       .start();
        }
    }

    /**
     * Setting GONE rather than zero alpha takes the view out of layout and stops it from receiving
     * clicks.
     */
    private static void hideView(ImageView imageView) {
        imageView.setVisibility(View.GONE);
    }

    /**
     * Shows an OK-only dialog, centred, with the given title and text, in the same form as the
     * first-launch welcome.
     */
    private void showMessage(String title, String content) {
        ConfirmDialog dialog = new ConfirmDialog(
                MainActivity.this,
                ConfirmDialog.ButtonLayout.ok,
                ConfirmDialog.Position.center,
                title,
                content,
                null
        );
        dialog.show();
    }
}
