/*
 * Turns a stream of MotionEvents into a matrix. A down records the caller's current matrix and a
 * reference point, and each move builds a new matrix from that snapshot. The caller passes its
 * current matrix on every call and applies any non-null result. The snapshot and finger count live
 * in this object between calls, so each view needs its own instance.
 */
package com.prirovik.common.ui;

import android.graphics.Matrix;
import android.view.MotionEvent;

/**
 * Follows the fingers on a view: one finger moves a matrix, two fingers zoom it about their
 * midpoint and, when asked, turn it.
 */
class TouchGesture {
    /**
     * Snapshot taken at each down. Moves build on it rather than on the last result, so rounding
     * does not pile up.
     */
    private final Matrix startMatrix = new Matrix();
    private float startX, startY, startDistance, startAngle;
    /**
     * 0 means idle, 1 dragging, 2 pinching; only pointers 0 and 1 are ever read.
     */
    private int fingers = 0;

    /**
     * Returns the matrix that the gesture has made of the one at its start, or null when the event
     * moves nothing.
     */
    Matrix onTouch(MotionEvent event, Matrix current, boolean turn) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startMatrix.set(current);
                startX = event.getX();
                startY = event.getY();
                fingers = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger restarts from the matrix the drag has reached, with the midpoint
                // as the new reference, so the picture does not jump.
                startMatrix.set(current);
                startX = (event.getX(0) + event.getX(1)) / 2;
                startY = (event.getY(0) + event.getY(1)) / 2;
                startDistance = distance(event);
                startAngle = angle(event);
                fingers = 2;
                break;
            case MotionEvent.ACTION_MOVE:
                if (fingers == 0) {
                    // Moves after a lift, or before any down, change nothing.
                    return null;
                }
                Matrix m = new Matrix(startMatrix);
                if (fingers == 1) {
                    m.postTranslate(event.getX() - startX, event.getY() - startY);
                } else {
                    float midX = (event.getX(0) + event.getX(1)) / 2;
                    float midY = (event.getY(0) + event.getY(1)) / 2;
                    // e.g. fingers 40 apart that spread to 80 give scale 2.
                    float scale = distance(event) / startDistance;
                    // The translation comes first, then the scale and turn about the new midpoint,
                    // so the spot under the fingers stays under them.
                    m.postTranslate(midX - startX, midY - startY);
                    m.postScale(scale, scale, midX, midY);
                    if (turn) {
                        // Angles are in screen degrees with y pointing down, so a positive
                        // difference turns clockwise. A crossing of ±180 makes the difference off
                        // by 360, which rotates to the same place.
                        m.postRotate(angle(event) - startAngle, midX, midY);
                    }
                }
                return m;
            default:
                // A lifted finger ends the gesture until the next one goes down.
                fingers = 0;
                break;
        }
        return null;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(MotionEvent event) {
        // Direction from pointer 0 to pointer 1 in degrees, between -180 and 180.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
