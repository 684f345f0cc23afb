/*
 * Runs the real launch path outside a device. It polls the main looper and sleeps between polls
 * until SplashActivity starts another activity. It then builds that activity from the same intent,
 * gives it window focus and two seconds of looper time, and draws its decor view into a PNG.
 * Nothing is asserted beyond the splash opening something.
 */
package com.weldemex.marple;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches SplashActivity as Android would, waits for its background load, follows to
 * the activity it opens, prints that activity's name and writes a screenshot of its window.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Host.reset is not called here, so the run starts with whatever statics the JVM holds.
        Host.registerMusic();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = null;
        // At most 3000 rounds of 10 ms, about 30 s of real time. idle only runs tasks already
        // posted, and the sleep gives the background load time to post its result.
        for (int i = 0; i < 3000 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            if (next == null) Thread.sleep(10);
        }
        if (next == null) throw new AssertionError("SplashActivity opened nothing");
        // The next activity's class comes from the intent's component name, so whatever the splash
        // opens is the class that gets built.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        var controller = Robolectric.buildActivity(type, next).setup();
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Started " + type.getSimpleName());

        View window = controller.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Under NATIVE graphics mode, draw paints
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is normally the project root under
        // Maven.
        File file = new File("target/screenshot-" + type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 makes no difference to the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
