/*
 * Robolectric tests of touch handling in StickerView and CustomImageView. They cover hit testing
 * and dragging, a two-finger turn and scale, the frame of an active sticker, and the editable
 * switch. The sticker is laid out directly, so onSizeChanged centres it.
 */
package com.prirovik.common.ui;

import static com.prirovik.instasquare.EditorTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GesturesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A 100 x 20 sticker laid out centred on a 300 x 300 picture: x 100 to 200, y 140 to 160.
     */
    private StickerView sticker() {
        StickerView sticker = new StickerView(context, Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888));
        // layout sets the size without measuring, which triggers the centring in onSizeChanged.
        sticker.layout(0, 0, 300, 300);
        return sticker;
    }

    private static boolean takes(StickerView sticker, float x, float y) {
        // Only the down's answer counts. The up that follows resets the gesture, so the next check
        // starts clean.
        boolean taken = sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        return taken;
    }

    @Test
    public void stickerTakesOnlyTouchesOnItAndIsDragged() {
        StickerView sticker = sticker();
        // 190, 150 lies inside the centred sticker; 150, 170 is below its bottom edge at 160.
        assertTrue(takes(sticker, 190, 150));
        assertFalse(takes(sticker, 150, 170));
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 150));
        // A one-finger drag of 30 downward moves the sticker to y 170 to 190.
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 180));
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 180));
        // Now 150, 170 lies on its top edge, which counts as inside, and 150, 145 is above it.
        assertTrue(takes(sticker, 150, 170));
        assertFalse(takes(sticker, 150, 145));
    }

    @Test
    public void twoFingersTurnAndScaleTheSticker() {
        StickerView sticker = sticker();
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 130, 150));
        // The two fingers start 40 apart, with their midpoint at 150, 150 and an angle of 0.
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 130, 150, 170, 150));
        // A quarter turn about (150, 150), twice as large: now x 130 to 170, y 50 to 250.
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 110, 150, 190));
        // The move gives distance 80, so scale 2, and an angle of 90 from the vertical pair. The
        // pointer up then ends the gesture before the last up.
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 150, 110, 150, 190));
        sticker.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 110));
        // 165, 60 lies inside the turned sticker but outside the old one; 190, 150 was inside
        // before and is now outside.
        assertTrue(takes(sticker, 165, 60));
        assertFalse(takes(sticker, 190, 150));
    }

    @Test
    public void onlyAnActiveStickerHasAFrame() {
        StickerView sticker = sticker();
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(picture));
        // The bitmap is transparent, so the only white at 150, 140 comes from the top edge of the
        // frame.
        assertEquals(Color.WHITE, picture.getPixel(150, 140));
        picture.eraseColor(Color.TRANSPARENT);
        sticker.setActive(false);
        sticker.draw(new Canvas(picture));
        // Cleared and redrawn while inactive, the same pixel stays transparent.
        assertEquals(Color.TRANSPARENT, picture.getPixel(150, 140));
    }

    @Test
    public void photoTakesNoTouchesUnlessEditable() {
        CustomImageView photo = new CustomImageView(context, null);
        // While not editable the down is refused; once editable, the same down is taken.
        assertFalse(photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
        photo.setEditable(true);
        assertTrue(photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
    }
}
