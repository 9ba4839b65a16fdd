/*
 * A lazily created singleton of image helpers. It loads a photo from a Uri at a bounded size and
 * upright, cuts a small square to blur, adds a JPEG to the MediaStore gallery and reads a gallery
 * row's file path. The methods keep no state between calls and do not call one another.
 */
package com.prirovik.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {
    // The largest side of the square that prepareForBlur makes.
    private static final int BLUR_SIZE = 240;
    /**
     * Created on the first getInstance; the lock keeps two threads from each creating one.
     */
    private static ImageUtils instance;

    public static synchronized ImageUtils getInstance() {
        if (instance == null) {
            instance = new ImageUtils();
        }
        return instance;
    }

    /**
     * Decodes the image behind the Uri, sampled down by powers of two until it has at most
     * maxPixels pixels (0 keeps the full size), and turned upright from its EXIF orientation.
     */
    public Bitmap loadBitmap(Context context, Uri uri, int maxPixels) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the size. Each pass opens its own stream, since the previous
        // one has been read and closed.
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        // The long product cannot overflow. e.g. 2000 x 1500 with 480 x 480 allowed: 3,000,000 and
        // 750,000 pixels are too many, and 500 x 375 = 187,500 fits, so inSampleSize ends at 4.
        while (maxPixels > 0 && (long) (options.outWidth / options.inSampleSize)
                * (options.outHeight / options.inSampleSize) > maxPixels) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // A stream that is not an image decodes to null; a missing file throws from
        // openInputStream instead.
        if (bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }

        int orientation;
        try (InputStream in = resolver.openInputStream(uri)) {
            // A photo with no orientation tag reads as ORIENTATION_NORMAL.
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        Matrix m = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.postRotate(270);
                break;
            // Normal, undefined, flipped and transposed orientations all return the decoded bitmap
            // unturned.
            default:
                return bitmap;
        }
        // A quarter turn swaps the sides, e.g. 400 x 300 comes out 300 x 400; the filter flag
        // smooths the resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /**
     * The centre square of the bitmap, scaled down to a small mutable ARGB_8888 copy to blur.
     */
    public Bitmap prepareForBlur(Bitmap bitmap) {
        // e.g. 400 x 300 gives side 300, cut from x 50 and y 0, then scaled to 240 x 240. A side
        // under BLUR_SIZE keeps its size.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
        Bitmap small = Bitmap.createScaledBitmap(square, Math.min(side, BLUR_SIZE),
                Math.min(side, BLUR_SIZE), true);
        // The copy is mutable and ARGB_8888 whatever the earlier steps returned.
        return small.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Adds a JPEG to the gallery in the given folder and writes it through the new row's stream:
     * jpegData when given, else the bitmap compressed. Returns the row's Uri, or null on failure.
     */
    public Uri insertImage(Context context, ContentResolver resolver, String title, long dateTaken,
                           String folder, String fileName, Bitmap bitmap, byte[] jpegData) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH exists from API 29; below that the folder is not set.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        }
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // The row exists before any bytes are written, and the stream is closed before the Uri
            // is returned.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (jpegData != null) {
                    out.write(jpegData);
                } else {
                    // Quality 100; the bitmap is read only when jpegData is null.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            }
            return uri;
        } catch (Exception e) {
            // A failure after the insert deletes the row, so the gallery is left with no empty
            // entry.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            return null;
        }
    }

    /**
     * The file path of a gallery row.
     */
    public String getPath(Context context, Uri uri) {
        // Only the DATA column is asked for, so it sits at index 0.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            // A null cursor or a cursor with no rows gives null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }
}
