/*
 * Builds what the editor tests need and starts the editor as its host would. makePhoto writes a
 * two-colour JPEG. launchEditor starts EditorActivity with the photo's path in the "photoPath"
 * extra and returns only after the first blur. touch builds multi-finger MotionEvents, and
 * awaitMain pumps the main looper until a condition holds; awaitBlur and every other wait in the
 * tests rest on awaitMain.
 */
package com.prirovik.instasquare;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import net.prirovik.photocollage3.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Starts the editor as the host does and waits for its background work.
 */
public class EditorTestSupport {

    /**
     * A JPEG whose left half is red and right half blue, with the given EXIF orientation.
     */
    public static File makePhoto(File file, int width, int height, int orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        // Red covers everything first, then blue fills only the clipped right half: for width 400
        // the blue starts at x = 200, for width 300 at x = 150.
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 JPEG is lossy, so colours near the edge drift; the tests therefore check
            // thresholds such as red > 200 rather than exact values.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Only a non-normal orientation is written; saveAttributes rewrites the file in place with
        // the tag.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    public static EditorActivity startEditor(File photo) {
        return launchEditor(photo).get();
    }

    public static ActivityController<EditorActivity> launchEditor(File photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
        // With null there is no extra, which the tests use to open the editor without a photo.
        if (photo != null) {
            intent.putExtra("photoPath", photo.getAbsolutePath());
        }
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views exist and are laid out on return.
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        // Every test thus starts with blur_progress_wheel gone and the first blur finished.
        awaitBlur(controller.get());
        return controller;
    }

    public static void awaitBlur(EditorActivity activity) {
        View wheel = activity.findViewById(R.id.blur_progress_wheel);
        // The view is looked up once, so it must exist in the layout or the lambda throws
        // NullPointerException.
        awaitMain(() -> wheel.getVisibility() == View.GONE);
    }

    /**
     * A touch event with one pointer per (x, y) pair; POINTER_DOWN and POINTER_UP act on the last.
     */
    public static MotionEvent touch(int action, float... xy) {
        // An odd-length xy silently drops its last value.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // The last pointer's index goes into the action's pointer-index bits: with two
            // pointers, ACTION_POINTER_DOWN (5) becomes 5 | 1 << 8 = 261. DOWN, MOVE and UP are
            // left as given.
            action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        // Down and event time 0, no meta or button state, precision 1 on both axes, and device,
        // edge flags, source and flags all 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Runs the main thread's due work until the condition holds, for at most 10 s.
     */
    public static void awaitMain(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        do {
            // idle runs only the tasks due now. The condition is checked after each round, so a
            // condition that already holds returns after one round, and the 20 ms real sleep gives
            // other threads time to post more work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a RuntimeException wrapping it.
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        // An AssertionError, so a time-out fails the test like any failed assert.
        throw new AssertionError("timed out");
    }
}
