/*
 * Robolectric tests that drive EditorActivity only through its views and the Android shadows, then
 * check what the screen shows. Before each test, openPhoto clears the static
 * AdManager.sessionStarted flag. It then launches the editor on a 400×300 photo whose left half is
 * red and right half blue, and waits until the background blur is done. Tests click buttons,
 * dispatch touches, and read image matrices, bitmap pixels, visibilities, toasts, log lines and
 * started intents, waiting through EditorTestSupport wherever the result comes later. A few tests
 * replace editor with a second launch, after which controller still refers to the first editor.
 */
package com.prirovik.instasquare;

import static com.prirovik.instasquare.EditorTestSupport.awaitBlur;
import static com.prirovik.instasquare.EditorTestSupport.awaitMain;
import static com.prirovik.instasquare.EditorTestSupport.launchEditor;
import static com.prirovik.instasquare.EditorTestSupport.makePhoto;
import static com.prirovik.instasquare.EditorTestSupport.startEditor;
import static com.prirovik.instasquare.EditorTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<EditorActivity> controller;
    private EditorActivity editor;
    private int side;

    @Before
    public void openPhoto() throws IOException {
        // The flag is static, so it is cleared before every launch; the session test checks that
        // it turns true and later false.
        AdManager.sessionStarted = false;
        // Landscape, 400 wide and 300 high, with normal orientation, so makePhoto writes no EXIF
        // tag.
        controller = launchEditor(makePhoto(folder.newFile("photo.jpg"), 400, 300, ExifInterface.ORIENTATION_NORMAL));
        editor = controller.get();
        // Read after launch and used as the expected width and height of the square picture; the
        // fitted and filled positions below are fractions of it.
        side = EditorActivity.screenWidth;
    }

    private <T extends View> T view(int id) {
        return editor.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    /**
     * Maps the photo's full 400×300 bounds through the image view's current matrix, giving where
     * the photo lands in the view's coordinates; half a pixel of slack absorbs float rounding.
     */
    private void assertPhotoShownAt(float left, float top, float right, float bottom) {
        RectF shown = new RectF(0, 0, 400, 300);
        ((ImageView) view(R.id.editor_photo_image_view)).getImageMatrix().mapRect(shown);
        assertEquals(left, shown.left, 0.5);
        assertEquals(top, shown.top, 0.5);
        assertEquals(right, shown.right, 0.5);
        assertEquals(bottom, shown.bottom, 0.5);
    }

    /**
     * Throws ClassCastException when the view holds anything but a BitmapDrawable, so use it only
     * on image views that show bitmaps.
     */
    private Bitmap bitmapOf(int id) {
        return ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap();
    }

    @Test
    public void photoOpensFittedInTheScreenWideSquareOverItsBlur() {
        View square = view(R.id.editor_main_image_view);
        assertEquals(side, square.getWidth());
        assertEquals(side, square.getHeight());
        // Fit scales by side/400, so the photo is side wide and 300·side/400 = ¾·side tall,
        // centred vertically with top = (side − ¾·side)/2 = side/8. With side 480 it spans 0..480
        // across and 60..420 down.
        assertPhotoShownAt(0, side / 8f, side, side * 7 / 8f);
        // The red and blue halves run into each other in the middle of the background.
        Bitmap background = bitmapOf(R.id.editor_bg_image_view);
        // The background comes from the same red and blue photo, blurred, so its centre mixes both
        // colours while the top-left corner stays red.
        int middle = background.getPixel(background.getWidth() / 2, background.getHeight() / 2);
        assertTrue(Color.red(middle) > 60 && Color.blue(middle) > 60);
        int corner = background.getPixel(0, 0);
        assertTrue(Color.red(corner) > 200 && Color.blue(corner) < 60);
    }

    @Test
    public void fitButtonSwitchesBetweenFillAndFit() {
        click(R.id.button_fit);
        // Fill scales by side/300 instead, so the photo is 400·side/300 = 4/3·side wide, centred
        // horizontally with left = (side − 4/3·side)/2 = −side/6. With side 480 it spans −80..560
        // and fills 0..480 down. The second click returns to the fitted position.
        assertPhotoShownAt(-side / 6f, 0, side * 7 / 6f, side);
        click(R.id.button_fit);
        assertPhotoShownAt(0, side / 8f, side, side * 7 / 8f);
    }

    @Test
    public void flipButtonMirrorsThePictureAndBack() {
        click(R.id.button_flip);
        // The flip is a 180° Y rotation of the whole square view, not a change to the bitmap, and
        // the second click sets it back to 0.
        assertEquals(180f, view(R.id.editor_main_image_view).getRotationY(), 0);
        click(R.id.button_flip);
        assertEquals(0f, view(R.id.editor_main_image_view).getRotationY(), 0);
    }

    @Test
    public void borderButtonCyclesWhiteBlackAndNone() {
        // Kept so that the third click can be checked to restore this very instance, not an equal
        // copy.
        Bitmap photo = bitmapOf(R.id.editor_photo_image_view);
        click(R.id.button_border);
        // Pixel (0, 0) lies in the frame, so its colour shows which border is drawn.
        assertEquals(Color.WHITE, bitmapOf(R.id.editor_photo_image_view).getPixel(0, 0));
        click(R.id.button_border);
        assertEquals(Color.BLACK, bitmapOf(R.id.editor_photo_image_view).getPixel(0, 0));
        click(R.id.button_border);
        assertSame(photo, bitmapOf(R.id.editor_photo_image_view));
    }

    /**
     * How far apart two pixels either side of the red-blue edge of the background are: less for a
     * stronger blur.
     */
    private int backgroundContrast() {
        Bitmap background = bitmapOf(R.id.editor_bg_image_view);
        int y = background.getHeight() / 2;
        int x = background.getWidth() / 2;
        // Both points lie on the middle row, 40 px apart and straddling the centre, where the red
        // and blue halves meet.
        return Color.red(background.getPixel(x - 20, y)) - Color.red(background.getPixel(x + 20, y));
    }

    @Test
    public void firstBackgroundButtonCyclesTheBlurAndTheOthersShowTheirImage() throws IOException {
        ViewGroup strip = view(R.id.editor_bg_image_scroll_container_view);
        // The first of the 30 children is the blur button; the rest show background images, child
        // 29 being images/bg/bg_30.jpg.
        assertEquals(30, strip.getChildCount());
        ImageView blurButton = (ImageView) strip.getChildAt(0);
        // Contrast of the blur the editor launched with, the reference that the three clicks are
        // compared against.
        int radius50 = backgroundContrast();
        // Icon expected after the first, second and third click; after three clicks the cycle is
        // back at the launch blur.
        int[] icons = {R.mipmap.button_blur_2, R.mipmap.button_blur_0, R.mipmap.button_blur_1};
        int[] contrasts = new int[3];
        for (int i = 0; i < 3; i++) {
            blurButton.performClick();
            // Until blur_progress_wheel is gone, the background still shows the previous blur, so
            // measuring earlier would read the old contrast.
            awaitBlur(editor);
            contrasts[i] = backgroundContrast();
            assertEquals(icons[i], shadowOf(blurButton.getDrawable()).getCreatedFromResId());
        }
        // The first click gives a stronger blur than at launch (lower contrast), the second a
        // weaker one, and the third exactly the launch contrast again.
        assertTrue(contrasts[0] < radius50 && radius50 < contrasts[1]);
        assertEquals(radius50, contrasts[2]);

        strip.getChildAt(29).performClick();
        // Decoded straight from the assets, the same file as the last strip child; only pixel (5,
        // 5) is compared with the shown background.
        Bitmap expected = BitmapFactory.decodeStream(editor.getAssets().open("images/bg/bg_30.jpg"));
        assertEquals(expected.getPixel(5, 5), bitmapOf(R.id.editor_bg_image_view).getPixel(5, 5));
    }

    @Test
    public void photoMovesWithOneFingerAndZoomsWithTwo() {
        View photo = view(R.id.editor_photo_image_view);
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 80));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 80));
        // One finger drags 30 px right and 20 px up, so the fitted rectangle (0, side/8)..(side,
        // 7·side/8) moves by (+30, −20) without changing size.
        assertPhotoShownAt(30, side / 8f - 20, side + 30, side * 7 / 8f - 20);

        // The gesture starts again at (130, 100) and adds a finger at (190, 100). The fingers are
        // 60 px apart, then 120 px after the move, and their midpoint stays at (160, 100): scale
        // 2. Worked: left = 160 + 2·(30 − 160) = −100, and top = 100 + 2·(side/8 − 20 − 100) =
        // side/4 − 140.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 130, 100));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 130, 100, 190, 100));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 220, 100));
        // Twice as large about the fingers' midpoint (160, 100).
        assertPhotoShownAt(-100, side / 4f - 140, side * 2 - 100, side * 7 / 4f - 140);
    }

    @Test
    public void stickerGroupFillsTheGridAndATappedStickerLiesOnThePicture() {
        // The sticker panel lists 9 groups. Tapping the first selects it and fills the grid with
        // its stickers, here the three files of images/sticker/s8.
        click(R.id.button_sticker);
        assertEquals(View.VISIBLE, view(R.id.editor_sticker_root_view).getVisibility());
        ViewGroup groups = view(R.id.editor_sticker_group_scroll_container_view);
        assertEquals(9, groups.getChildCount());
        groups.getChildAt(0).performClick();
        assertTrue(groups.getChildAt(0).isSelected());
        GridView grid = view(R.id.editor_sticker_grid_view);
        assertEquals("images/sticker/s8/s8_1.png", grid.getAdapter().getItem(0));
        assertEquals(3, grid.getAdapter().getCount());

        ViewGroup picture = view(R.id.editor_main_view);
        int children = picture.getChildCount();
        // Position and id 1 with a null view, so the editor's item listener must work from the
        // position alone; the chosen sticker becomes the last child of editor_main_view.
        grid.performItemClick(null, 1, 1);
        assertEquals(children + 1, picture.getChildCount());
        assertTrue(picture.getChildAt(children) instanceof StickerView);
        // Picking a sticker also closes the panel and brings back the main menu, with no OK press
        // needed.
        assertEquals(View.INVISIBLE, view(R.id.editor_sticker_root_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.editor_main_menu_view).getVisibility());

        click(R.id.button_sticker);
        click(R.id.button_sticker_ok);
        assertEquals(View.INVISIBLE, view(R.id.editor_sticker_root_view).getVisibility());
    }

    @Test
    public void textPanelPutsTheNewTextOnThePictureAndBackKeepsTheOld() {
        TextView watermark = view(R.id.editor_watermark_text_view);
        EditText editText = view(R.id.editor_edit_text);
        InputMethodManager keyboard = editor.getSystemService(InputMethodManager.class);
        // A double tap on the watermark opens the panel with its text and the keyboard.
        watermark.performClick();
        watermark.performClick();
        assertEquals(View.VISIBLE, view(R.id.editor_text_root_view).getVisibility());
        assertEquals(View.INVISIBLE, watermark.getVisibility());
        assertEquals(watermark.getText().toString(), editText.getText().toString());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // The keyboard's Done action hides the soft keyboard.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // Colour child 2 gives #F44336 below. Font child 1 is applied to the edit text, and OK
        // copies that same Typeface instance to the watermark.
        editText.setText("Hello");
        ((ViewGroup) view(R.id.editor_text_color_scroll_container_view)).getChildAt(2).performClick();
        ((ViewGroup) view(R.id.editor_text_font_scroll_container_view)).getChildAt(1).performClick();
        // OK writes text, colour and font to the watermark and shows it again.
        click(R.id.button_text_ok);
        assertEquals("Hello", watermark.getText().toString());
        assertEquals(Color.parseColor("#F44336"), watermark.getCurrentTextColor());
        assertSame(editText.getTypeface(), watermark.getTypeface());
        assertEquals(View.VISIBLE, watermark.getVisibility());

        click(R.id.button_text);
        editText.setText("Other");
        // Back while the panel is open discards the edit: the watermark keeps "Hello" although the
        // field now holds "Other".
        editor.onBackPressed();
        assertEquals(View.INVISIBLE, view(R.id.editor_text_root_view).getVisibility());
        assertEquals(View.VISIBLE, watermark.getVisibility());
        assertEquals("Hello", watermark.getText().toString());
    }

    @Test
    public void editedImageBecomesThePhotoThatBorderThenUses() {
        Bitmap photo = bitmapOf(R.id.editor_photo_image_view);
        // The edit button runs the TuSdk component, which in this build returns a copy at once, so
        // the shown bitmap is a new instance with equal pixels.
        click(R.id.button_edit);
        Bitmap edited = bitmapOf(R.id.editor_photo_image_view);
        assertNotSame(photo, edited);
        assertTrue(photo.sameAs(edited));
        // Three border clicks cycle white, black and none; ending on the edited instance shows
        // that the edit replaced the base photo that the border is drawn around.
        click(R.id.button_border);
        click(R.id.button_border);
        click(R.id.button_border);
        assertSame(edited, bitmapOf(R.id.editor_photo_image_view));
    }

    @Test
    public void withoutAPhotoBorderDoesNothingAndEditSaysItIsBroken() {
        // No photoPath extra, so the editor opens without a photo; the photo view still holds a
        // bitmap, which border leaves untouched.
        editor = startEditor(null);
        Bitmap empty = bitmapOf(R.id.editor_photo_image_view);
        click(R.id.button_border);
        assertSame(empty, bitmapOf(R.id.editor_photo_image_view));
        click(R.id.button_edit);
        assertEquals(editor.getString(R.string.error_image_broken), ShadowToast.getTextOfLatestToast());
    }

    private File save() {
        // Saving completes later, when the share panel turns visible; the saved file's path is
        // then read from the panel's text view.
        click(R.id.button_top_save);
        awaitMain(() -> view(R.id.editor_share_view).getVisibility() == View.VISIBLE);
        return new File(((TextView) view(R.id.editor_share_image_path_text_view)).getText().toString());
    }

    @Test
    public void saveWritesThePictureToTheGalleryAndShowsTheSharePanel() {
        File saved = save();
        assertTrue(saved.getParent().endsWith(Constants.SAVE_FOLDER));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // The saved picture is 1024×1024 whatever side is.
        assertEquals(1024, picture.getWidth());
        assertEquals(1024, picture.getHeight());
        // At 1024 px the fitted photo covers 0..1024 across and 128..896 down, so (256, 512) falls
        // inside its red left half.
        int redHalf = picture.getPixel(256, 512);
        assertTrue(Color.red(redHalf) > 200 && Color.blue(redHalf) < 60);
        assertTrue(bitmapOf(R.id.editor_share_image_button).getWidth() > 0);
        assertEquals(View.GONE, view(R.id.fullscreen_load_ad_view).getVisibility());
    }

    /**
     * A package-manager entry for a share target. The activity name is the package plus
     * ".ShareActivity", which the test later expects as the started component's class.
     */
    private static ResolveInfo app(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        return info;
    }

    @Test
    public void sharePanelSendsTheSavedPhotoToTheTappedApp() throws IOException {
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*"), app("org.example.gallery", "Gallery"));
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*"), app("com.facebook.katana", "Facebook"));
        editor = startEditor(makePhoto(folder.newFile("second.jpg"), 300, 400, ExifInterface.ORIENTATION_NORMAL));
        File saved = save();
        GridView grid = view(R.id.share_grid);
        assertEquals(2, grid.getAdapter().getCount());

        grid.performItemClick(null, 0, 0);
        // Tapping the first entry starts ACTION_SEND aimed at that exact activity, with the saved
        // file's file Uri as the stream.
        Intent sent = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.gallery.ShareActivity", sent.getComponent().getClassName());
        assertEquals(Uri.fromFile(saved), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        grid.performItemClick(null, 1, 1);
        // The toast is read with no waiting, so this share reports its result within the click.
        assertEquals(editor.getString(R.string.share_successfully), ShadowToast.getTextOfLatestToast());

        click(R.id.editor_share_image_button);
        // The image button shares the saved file too. Its Uri is compared through
        // ImageUtils.getPath, so any Uri form that resolves back to the saved path passes.
        Uri shared = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(saved.getPath(), com.prirovik.common.util.ImageUtils.getInstance().getPath(editor, shared));

        assertTrue(saved.delete());
        // With the file deleted, tapping an entry gives share_image_not_found, so the file's
        // presence is checked at every tap.
        grid.performItemClick(null, 0, 0);
        assertEquals(editor.getString(R.string.share_image_not_found), ShadowToast.getTextOfLatestToast());

        // The panel's own back button sets GONE, while the back key further down leaves it
        // INVISIBLE.
        click(R.id.button_share_back);
        assertEquals(View.GONE, view(R.id.editor_share_view).getVisibility());
    }

    @Test
    public void backKeyClosesTheOpenPanelElseAsksBeforeExiting() {
        save();
        // The back key closes one thing per press: first the share panel, then the sticker panel,
        // which brings back the background strip. Only then does it ask before exiting.
        editor.onBackPressed();
        assertEquals(View.INVISIBLE, view(R.id.editor_share_view).getVisibility());
        click(R.id.button_sticker);
        editor.onBackPressed();
        assertEquals(View.INVISIBLE, view(R.id.editor_sticker_root_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.editor_bg_image_scroll_view).getVisibility());

        editor.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Compared with the English text, not a string resource.
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());
        // Negative keeps the editor. The top back button asks the same question, and positive
        // finishes the activity, which is awaited because the test treats finishing as something
        // that may come later.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(editor.isFinishing());
        click(R.id.button_top_back);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitMain(editor::isFinishing);
    }

    /**
     * Messages logged under the tag so far, in logged order; the shadow log is read, not cleared.
     */
    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void sessionStartsOnResumeWithBannersAndEndsOnlyWhenTheAppLeavesTheForeground() {
        // Each banner logs "<resource entry name>: no fill" when it loads. Waiting for five
        // entries lets every load happen before the list is compared, in order.
        awaitMain(() -> logged("AdView").size() == 5);
        assertEquals(Arrays.asList("ad_view_inter_a: no fill", "ad_view_inter_b: no fill", "ad_view_inter_c: no fill",
                "ad_view_inter_d: no fill", "ad_view_inter_e: no fill"), logged("AdView"));
        assertTrue(logged("InterstitialAd").contains("no fill"));
        assertEquals(View.GONE, view(R.id.fullscreen_load_ad_view).getVisibility());
        assertTrue(logged("FlurryAgent").contains("onStartSession " + editor.getPackageName()));

        // Before any process list is set, pausing and stopping keep the session. Once the shadow
        // ActivityManager reports this package as IMPORTANCE_CACHED, the next stop ends it and
        // logs onEndSession.
        controller.pause().stop();
        assertTrue(AdManager.sessionStarted);
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                editor.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(editor.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));
        controller.restart().resume().pause().stop();
        assertFalse(AdManager.sessionStarted);
        assertTrue(logged("FlurryAgent").contains("onEndSession " + editor.getPackageName()));

        // A time-out after the screen is gone has no overlay left to hide, and no banner reloads.
        controller.destroy();
        AdManager.dismissLoading();
        // java.util.Timer refuses new tasks with IllegalStateException once it is cancelled or its
        // thread has ended, so this proves destroy stopped adTimer.
        assertThrows(IllegalStateException.class, () -> editor.adTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }
}
