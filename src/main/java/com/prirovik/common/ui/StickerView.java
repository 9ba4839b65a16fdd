/*
 * Holds a bitmap and a matrix that place it on a view the size of its parent. onSizeChanged
 * centres it once, and onDraw paints it through the matrix, with a frame while active.
 * onTouchEvent tests each down against the bitmap's own bounds before handing the gesture to a
 * TouchGesture that moves, scales and turns the same matrix.
 */
package com.prirovik.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * One sticker over the picture. It starts centred and active; an active sticker has a frame. A
 * touch on it makes it active and drags it, two fingers scale and turn it, and a touch outside it
 * is left to the views below.
 */
public class StickerView extends View {
    private final Bitmap bitmap;
    /**
     * Maps bitmap coordinates to view coordinates; drawing, hit testing and the gesture all read
     * it.
     */
    private final Matrix matrix = new Matrix();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TouchGesture gesture = new TouchGesture();
    private boolean active = true;
    /**
     * Set after the first centring, so later size changes keep the place the user chose.
     */
    private boolean placed = false;

    public StickerView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setActive(boolean active) {
        this.active = active;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Covers the picture that holds it without making it any larger.
        View picture = (View) getParent();
        // The measure specs are ignored, so the parent must already be laid out, or the sticker
        // measures 0 by 0.
        setMeasuredDimension(picture.getWidth(), picture.getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (!placed) {
            // e.g. a 100 x 20 bitmap on a 300 x 300 view is shifted by (100, 140).
            matrix.setTranslate((w - bitmap.getWidth()) / 2f, (h - bitmap.getHeight()) / 2f);
            placed = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, matrix, null);
        if (active) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Four segments, each given as x0, y0, x1, y1: the top, right, bottom and left edges
            // in bitmap coordinates.
            float[] frame = {0, 0, w, 0, w, 0, w, h, w, h, 0, h, 0, h, 0, 0};
            // Mapping the corners through the matrix makes the frame follow any scale or turn.
            matrix.mapPoints(frame);
            canvas.drawLines(frame, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Matrix inverse = new Matrix();
            // The inverse takes the touch back into bitmap coordinates, so the hit test holds for
            // a turned or scaled sticker.
            matrix.invert(inverse);
            float[] point = {event.getX(), event.getY()};
            inverse.mapPoints(point);
            // Points on the edges count as inside, since only values beyond 0 or the size fail. A
            // miss refuses the down, and with it the whole gesture, which then goes to the views
            // below.
            if (point[0] < 0 || point[1] < 0 || point[0] > bitmap.getWidth() || point[1] > bitmap.getHeight()) {
                return false;
            }
            setActive(true);
        }
        // turn is true, so two fingers rotate the sticker as well as scale it.
        Matrix m = gesture.onTouch(event, matrix, true);
        if (m != null) {
            matrix.set(m);
            invalidate();
        }
        return true;
    }
}
