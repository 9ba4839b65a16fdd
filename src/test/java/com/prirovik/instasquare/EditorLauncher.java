/*
 * Opens the editor on the photo named by the "photo" system property and writes a PNG of its whole
 * decor view.
 */
package com.prirovik.instasquare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn -B test -Dtest=EditorLauncher -Dphoto=path/to/photo.jpg` opens the editor on the
 * photo and writes a screenshot of its window to target/editor.png.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorLauncher {
    @Test
    public void start() throws Exception {
        // Without -Dphoto the property is null, and new File(null) throws NullPointerException
        // before the editor starts.
        EditorActivity activity = EditorTestSupport.startEditor(new File(System.getProperty("photo")));
        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/editor.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
