/*
 * Holds a source bitmap and a radius. blur copies the pixels, runs the passes over two int arrays
 * through blurLine and returns a new bitmap, leaving the source untouched.
 */
package com.prirovik.common.util;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap with three passes of a box blur across and down, which comes close to a Gaussian
 * blur.
 */
public class BlurProcessor {
    private static final int PASSES = 3;
    private final Bitmap source;
    /**
     * The default radius; the passes use half of it, e.g. 10 gives a window of 11.
     */
    private int radius = 10;

    public BlurProcessor(Bitmap bitmap) {
        source = bitmap;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public Bitmap blur() {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        // Each pass reads rows from pixels into buffer, then columns from buffer back into pixels,
        // so the finished result always ends up in pixels.
        int[] buffer = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // Three box passes of half the radius spread about as far as a stack blur of the whole radius.
        int r = Math.max(1, radius / 2);
        // Radius 0 or 1 still blurs, with r 1 and a window of 3.
        for (int pass = 0; pass < PASSES; pass++) {
            for (int y = 0; y < h; y++) {
                blurLine(pixels, buffer, y * w, 1, w, r);
            }
            for (int x = 0; x < w; x++) {
                blurLine(buffer, pixels, x, w, h, r);
            }
        }
        // ARGB_8888 whatever the source config, because the packed ints carry all four channels.
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each pixel of one row or column (start, step, length) over the window of 2r + 1
     * pixels around it, with the edge pixels repeated past the ends.
     */
    private static void blurLine(int[] in, int[] out, int start, int step, int length, int r) {
        int a = 0, red = 0, green = 0, blue = 0;
        for (int i = -r; i <= r; i++) {
            int p = in[start + clamp(i, length) * step];
            // The unsigned shift keeps alpha positive for opaque pixels, whose top bit is set.
            // Each sum is at most 255 times the window, far inside int range.
            a += p >>> 24;
            red += (p >> 16) & 0xff;
            green += (p >> 8) & 0xff;
            blue += p & 0xff;
        }
        // e.g. r 2: the first sum is in[0] taken three times plus in[1] and in[2], over a window
        // of 5.
        int window = 2 * r + 1;
        // Each step writes the truncated mean, then slides the window one pixel by adding the
        // pixel entering at i + r + 1 and dropping the one leaving at i - r.
        for (int i = 0; i < length; i++) {
            out[start + i * step] = (a / window) << 24 | (red / window) << 16
                    | (green / window) << 8 | blue / window;
            int add = in[start + clamp(i + r + 1, length) * step];
            int remove = in[start + clamp(i - r, length) * step];
            a += (add >>> 24) - (remove >>> 24);
            red += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
            green += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
            blue += (add & 0xff) - (remove & 0xff);
        }
    }

    /**
     * Indices before 0 or past the end read the edge pixel, so a window wider than the line
     * averages repeated edges.
     */
    private static int clamp(int i, int length) {
        return Math.max(0, Math.min(length - 1, i));
    }
}
