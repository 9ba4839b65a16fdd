/*
 * Robolectric tests of ImageUtils.loadBitmap and BlurProcessor, using JPEG files that makePhoto
 * writes into a temporary folder. They cover EXIF turning, power-of-two sampling, failures on bad
 * input and a blur whose window is wider than the image.
 */
package com.prirovik.common.util;

import static com.prirovik.instasquare.EditorTestSupport.makePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ImageUtils imageUtils = ImageUtils.getInstance();

    @Test
    public void photoIsTurnedUprightFromItsExif() throws IOException {
        // A 400 x 300 photo tagged ROTATE_90 should load as 300 x 400.
        File photo = makePhoto(folder.newFile("turned.jpg"), 400, 300, ExifInterface.ORIENTATION_ROTATE_90);
        Bitmap upright = imageUtils.loadBitmap(context, Uri.fromFile(photo), 0);
        assertEquals(300, upright.getWidth());
        assertEquals(400, upright.getHeight());
        // Turned a quarter clockwise, the red left half is now on top.
        assertEquals(255, Color.red(upright.getPixel(150, 50)), 30);
        // The tolerance of 30 allows for JPEG colour loss; the blue half ends up at the bottom.
        assertEquals(255, Color.blue(upright.getPixel(150, 350)), 30);
    }

    @Test
    public void largePhotoIsSampledDownByPowersOfTwoUnlessFullSizeIsAsked() throws IOException {
        Uri photo = Uri.fromFile(makePhoto(folder.newFile("large.jpg"), 2000, 1500, ExifInterface.ORIENTATION_NORMAL));
        // 480 x 480 is 230,400 pixels. 2000 x 1500 halves twice to 500 x 375, the first size
        // within that limit.
        Bitmap small = imageUtils.loadBitmap(context, photo, 480 * 480);
        assertEquals(500, small.getWidth());
        assertEquals(375, small.getHeight());
        // maxPixels 0 skips the sampling loop, so the full width comes back.
        assertEquals(2000, imageUtils.loadBitmap(context, photo, 0).getWidth());
    }

    @Test
    public void unreadableImageThrows() throws IOException {
        File text = folder.newFile("note.jpg");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not an image");
        }
        // The text decodes to null and becomes an IOException; the missing file fails when its
        // stream is opened.
        assertThrows(IOException.class, () -> imageUtils.loadBitmap(context, Uri.fromFile(text), 0));
        assertThrows(IOException.class, () -> imageUtils.loadBitmap(context, Uri.fromFile(new File(folder.getRoot(), "gone.jpg")), 0));
    }

    @Test
    public void blurKeepsAPlainImagePlainToItsEdges() {
        Bitmap plain = Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.GREEN);
        BlurProcessor blurProcessor = new BlurProcessor(plain);
        // Radius 70 gives r 35 and a window of 71, wider than both sides, so every window holds
        // repeated edge pixels.
        blurProcessor.setRadius(70);
        Bitmap blurred = blurProcessor.blur();
        int[] pixels = new int[50 * 30];
        blurred.getPixels(pixels, 0, 50, 0, 0, 50, 30);
        int[] expected = new int[50 * 30];
        Arrays.fill(expected, Color.GREEN);
        // The mean of one colour is that colour exactly. Comparing the strings lists every
        // differing pixel at once when the test fails.
        assertEquals(Arrays.toString(expected), Arrays.toString(pixels));
    }
}
