/*
 * Robolectric test that installs three apps, saves two of their package names as a preference,
 * then launches the main screen and draws its window into a PNG file, using native graphics so the
 * bitmap holds real pixels.
 */
package com.valvatec.kidslock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, on a device with a few apps and two of them chosen for the
 * kids, and writes a picture of the main screen to target/screen.png.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.install("org.example.paint", "Paint", false);
        Host.install("org.example.abc", "ABC Games", false);
        Host.install("org.example.clock", "Clock", true);
        // Package names are joined by semicolons, ending with one; Clock is left out, so only two
        // apps are chosen.
        Host.prefs().edit().putString("__for_kid_apps__", "org.example.paint;org.example.abc;").apply();

        View screen = Host.launch().get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory; the target folder must already
        // exist or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
