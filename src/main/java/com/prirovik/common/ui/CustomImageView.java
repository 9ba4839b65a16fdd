/*
 * An ImageView that hands its touches to a TouchGesture only while editable and applies each
 * matrix the gesture returns. Turning is switched off, so only moving and zooming happen.
 */
package com.prirovik.common.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The photo in the square. While editable, one finger moves it and two fingers zoom it by changing
 * its image matrix.
 */
public class CustomImageView extends ImageView {
    private final TouchGesture gesture = new TouchGesture();
    private boolean editable = false;

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editable) {
            // Refusing the down leaves the whole gesture to the parent and the views below.
            return false;
        }
        Matrix m = gesture.onTouch(event, getImageMatrix(), false);
        if (m != null) {
            setImageMatrix(m);
        }
        // Consuming every event, even one that changes nothing, keeps the moves and lifts that
        // follow coming to this view.
        return true;
    }
}
