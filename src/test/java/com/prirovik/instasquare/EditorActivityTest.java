package com.prirovik.instasquare;

import static com.prirovik.instasquare.EditorTestSupport.awaitBlur;
import static com.prirovik.instasquare.EditorTestSupport.awaitMain;
import static com.prirovik.instasquare.EditorTestSupport.makePhoto;
import static com.prirovik.instasquare.EditorTestSupport.startEditor;
import static com.prirovik.instasquare.EditorTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirovik.common.ui.StickerView;
import com.prirovik.common.util.AdManager;
import com.zentertain.common.Constants;

import net.prirovik.photocollage3.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private EditorActivity editor;
    private int side;

    @Before
    public void openPhoto() throws IOException {
        AdManager.sessionStarted = false;
        editor = startEditor(makePhoto(folder.newFile("photo.jpg"), 400, 300, ExifInterface.ORIENTATION_NORMAL));
        side = EditorActivity.screenWidth;
    }

    private <T extends View> T view(int id) {
        return editor.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void assertPhotoShownAt(float left, float top, float right, float bottom) {
        RectF shown = new RectF(0, 0, 400, 300);
        ((ImageView) view(R.id.editor_photo_image_view)).getImageMatrix().mapRect(shown);
        assertEquals(left, shown.left, 0.5);
        assertEquals(top, shown.top, 0.5);
        assertEquals(right, shown.right, 0.5);
        assertEquals(bottom, shown.bottom, 0.5);
    }

    private Bitmap bitmapOf(int id) {
        return ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap();
    }

    @Test
    public void photoOpensFittedInTheScreenWideSquareOverItsBlur() {
        View square = view(R.id.editor_main_image_view);
        assertEquals(side, square.getWidth());
        assertEquals(side, square.getHeight());
        assertPhotoShownAt(0, side / 8f, side, side * 7 / 8f);
        // The red and blue halves run into each other in the middle of the background.
        Bitmap background = bitmapOf(R.id.editor_bg_image_view);
        int middle = background.getPixel(background.getWidth() / 2, background.getHeight() / 2);
        assertTrue(Color.red(middle) > 60 && Color.blue(middle) > 60);
        int corner = background.getPixel(0, 0);
        assertTrue(Color.red(corner) > 200 && Color.blue(corner) < 60);
    }

    @Test
    public void fitButtonSwitchesBetweenFillAndFit() {
        click(R.id.button_fit);
        assertPhotoShownAt(-side / 6f, 0, side * 7 / 6f, side);
        click(R.id.button_fit);
        assertPhotoShownAt(0, side / 8f, side, side * 7 / 8f);
    }

    @Test
    public void flipButtonMirrorsThePictureAndBack() {
        click(R.id.button_flip);
        assertEquals(180f, view(R.id.editor_main_image_view).getRotationY(), 0);
        click(R.id.button_flip);
        assertEquals(0f, view(R.id.editor_main_image_view).getRotationY(), 0);
    }

    @Test
    public void borderButtonCyclesWhiteBlackAndNone() {
        Bitmap photo = bitmapOf(R.id.editor_photo_image_view);
        click(R.id.button_border);
        assertEquals(Color.WHITE, bitmapOf(R.id.editor_photo_image_view).getPixel(0, 0));
        click(R.id.button_border);
        assertEquals(Color.BLACK, bitmapOf(R.id.editor_photo_image_view).getPixel(0, 0));
        click(R.id.button_border);
        assertSame(photo, bitmapOf(R.id.editor_photo_image_view));
    }
}
