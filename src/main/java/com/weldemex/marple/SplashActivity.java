/*
 * Loads the game and its sounds on a background task, then opens the main menu with no transition
 * animation and finishes itself so that going back does not return here.
 */
package com.weldemex.marple;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.game.MemoryGame;
import app.game.SoundManager;

import kotlin.collections.ArraysKt;

public final class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed as the task's single parameter and handed to both init and load.
        new LoadTask().execute(this);
    }

    private final class LoadTask extends AsyncTask<SplashActivity, Void, SplashActivity> {

        @Override
        protected SplashActivity doInBackground(SplashActivity... splash) {
            var memoryGame = MemoryGame.Companion.getInstance();
            memoryGame.init(ArraysKt.first(splash));

            var soundManager = SoundManager.Companion.getInstance();
            soundManager.load(ArraysKt.first(splash));

            return ArraysKt.first(splash);
        }

        @Override
        protected void onPostExecute(SplashActivity splash) {
            if (splash != null) {
                startMainActivity(splash);
            }
        }
    }

    private void launchMainActivity() {
        var main = new Intent(this, MainActivity.class);
        // Skip the transition animation
        main.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(main);
        // Clear animations
        overridePendingTransition(0, 0);
        finish();
    }

    public static void startMainActivity(SplashActivity splash) { splash.launchMainActivity(); }
}
