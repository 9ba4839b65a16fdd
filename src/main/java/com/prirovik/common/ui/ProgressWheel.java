/*
 * Draws a white, stroked arc of 270 degrees inside the view. While spinning, each draw moves the
 * start angle forward and asks for another frame, so the animation runs until stopSpinning is
 * called.
 */
package com.prirovik.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An arc that turns while spinning and stands still when stopped.
 */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean spinning = false;
    /**
     * Start angle of the arc in degrees, kept between 0 and 359 by the modulo.
     */
    private float angle = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void startSpinning() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by the stroke width so that the stroke, which is centred on the bounds, stays
        // inside the view.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270, false, paint);
        if (spinning) {
            // Six degrees a frame makes one turn every 60 frames; e.g. 354 goes to 0.
            angle = (angle + 6) % 360;
            // The next frame is asked for only while spinning, so stopSpinning leaves the arc at
            // its last drawn angle.
            postInvalidateOnAnimation();
        }
    }
}
