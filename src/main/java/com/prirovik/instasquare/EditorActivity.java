/*
 * Runs the square photo editor. The photo named by the launching intent sits over a blurred or
 * chosen background on a screen-width square, and the user can toggle fit, border and mirror, add
 * stickers, restyle a watermark text and pass the photo to an external edit component. onCreate
 * loads the photo, builds the background, sticker, colour and font strips from assets, wires the
 * share panel and starts the banner ad timer. Saving draws the editor view into a 1024 by 1024
 * bitmap and writes it to the media store on a background task. It then opens the share panel and
 * may request an interstitial behind a loading overlay. Editing state lives in fields that cycle
 * on each tap (fitMode, borderMode, blurLevel) and in static flags on AdManager that onResume,
 * onStop and the save path read and reset.
 */
package com.prirovik.instasquare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.prirovik.common.share.FacebookShareHelper;
import com.prirovik.common.share.ShareApp;
import com.prirovik.common.share.ShareAppAdapter;
import com.prirovik.common.share.ShareUtils;
import com.prirovik.common.ui.CustomImageView;
import com.prirovik.common.ui.ProgressWheel;
import com.prirovik.common.ui.StickerView;
import com.prirovik.common.util.AdManager;
import com.prirovik.common.util.AppState;
import com.prirovik.common.util.BlurProcessor;
import com.prirovik.common.util.DisplayUtils;
import com.prirovik.common.util.ImageUtils;
import com.prirovik.instasquare.tusdk.edit.TuEditLauncher;
import com.zentertain.common.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.prirovik.photocollage3.R;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.components.TuSdkComponent;

/**
 * Implements View.OnClickListener for the toolbar and panel buttons registered in onCreate, and
 * AdManager.AdLoadingListener so the full-screen loading overlay can be shown and hidden.
 */
public class EditorActivity extends Activity implements View.OnClickListener,
        AdManager.AdLoadingListener {

    /**
     * Only the length of this array is read here: loadStickerButtons builds one group button per
     * entry, so there are nine groups numbered 0 to 8 by position, and the asset folders s0 to s8
     * follow those positions, not the stored values.
     */
    public static final int[] stickerGroupIds = new int[]{39, 30, 59, 40, 44, 32, 41, 43, 24};
    /**
     * Frame thickness in pixels for toggleBorder. onCreate replaces the default with 5 px per 480
     * px of screen width using integer division, so a 1080 px wide screen gives 5400 / 480 = 11.
     * Being static, the value set by the most recently created activity applies.
     */
    private static float borderWidth = 5.0f;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no editor is alive.
     */
    public static EditorActivity instance = null;
    /**
     * Screen width in pixels, set in onCreate. The canvas, background and photo views are sized to
     * this value on both sides, and fitImage maps the photo into this square.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    private ImageView bgImageView;
    private CustomImageView photoImageView;
    private View mainMenuView;
    private HorizontalScrollView bgScrollView;
    private LinearLayout bgContainerView;
    private ImageButton textButton;
    private View stickerRootView;
    private GridView stickerGridView;
    private HorizontalScrollView stickerGroupScrollView;
    private LinearLayout stickerGroupContainerView;
    private View textRootView;
    private HorizontalScrollView textColorScrollView;
    private LinearLayout textColorContainerView;
    private HorizontalScrollView textFontScrollView;
    private LinearLayout textFontContainerView;
    private TextView watermarkTextView;
    /**
     * Double-tap state for the watermark: tapCount is 0 or 1, and lastTapTime holds the first
     * tap's time in milliseconds; both are reset after every second tap.
     */
    private int tapCount;
    private long lastTapTime;
    private EditText editText;
    private FacebookShareHelper facebookShare;
    private GridView shareGridView;
    private ShareAppAdapter shareAdapter;
    private View loadingAdView;
    private TextView adLoadingTitleView;
    private ProgressWheel adProgressWheel;
    private ProgressWheel blurProgressWheel;
    public RelativeLayout editorMainView;
    public RelativeLayout editorMainImageView;
    View shareView;
    ImageButton shareImageButton;
    TextView sharePathTextView;
    Uri shareUri;
    String sharePath;
    private TuEditLauncher editLauncher;
    private String photoPath;
    private Bitmap photoBitmap;
    /**
     * Prepared copy of the photo made by loadPreview. Every BlurTask blurs this bitmap, not the
     * full photo, and leaves the background unchanged when it is null.
     */
    private Bitmap previewBitmap;
    public String[] fontFileNames = null;
    public String[] fontColors = null;
    public AdView adViewA = null;
    /**
     * Mode the next fitImage call applies: 0 fills the square and crops, 1 fits the whole photo
     * inside. Each call applies its mode and then switches to the other.
     */
    private int fitMode = 0;
    /**
     * Next border step: 0 draws a white frame, 1 draws a black frame, and 2 removes the frame and
     * goes back to 0.
     */
    private int borderMode = 0;
    /**
     * Blur strength currently shown, where 0, 1 and 2 stand for radius 20, 50 and 70. It starts at
     * 1 to match the radius 50 blur that loadPreview starts.
     */
    private int blurLevel = 1;
    private ImageButton selectedStickerButton = null;
    /**
     * selectedFontIndex follows taps in the font strip. savedFontIndex only changes when the text
     * panel is confirmed with OK, so Back leaves the earlier font highlighted the next time the
     * panel opens.
     */
    private int selectedFontIndex = 0;
    private int savedFontIndex = 0;
    private Button selectedFontButton = null;
    /**
     * Either 0 or 180 degrees; the flip button toggles between them.
     */
    private float flipRotation = 0.0f;
    public AdView adViewB = null;
    public AdView adViewC = null;
    public AdView adViewD = null;
    public AdView adViewE = null;
    /**
     * Banner refresh timer. The task runs on the Timer's own thread, so it only posts message 1 to
     * adHandler; that handler was created with the activity on the main thread, so handleMessage,
     * and with it loadAd, runs on the main thread.
     */
    Timer adTimer = new Timer();
    TimerTask adTimerTask = new TimerTask() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            adHandler.sendMessage(msg);
        }
    };
    // 1: reload the banner ad, 2 and 3: interstitial loading timed out
    Handler adHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ticks that arrive while no session is active are dropped, so banners only refresh
            // between onResume starting a session and onStop ending it.
            if (msg.what == 1 && AdManager.sessionStarted) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adViewA.loadAd(adRequest);
            } else if (msg.what == 2) {
                AdManager.timedOut = true;
                AdManager.dismissLoading();
            } else if (msg.what == 3) {
                AdManager.timedOut = true;
                AdManager.dismissLoading();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        borderWidth = DisplayUtils.getDisplayMetrics(this).widthPixels * 5 / 480;

        // Both arrays come from resources. They must be loaded before the watermark typeface below
        // and before loadColorButtons and loadFontButtons, which index them, and the font array
        // needs at least one entry for fontFileNames[0].
        fontFileNames = getResources().getStringArray(R.array.font_file_name);
        fontColors = getResources().getStringArray(R.array.font_color);

        instance = this;

        screenWidth = DisplayUtils.getDisplayMetrics(this).widthPixels;
        screenHeight = DisplayUtils.getDisplayMetrics(this).heightPixels;

        editLauncher = new TuEditLauncher();

        editorMainView = (RelativeLayout) findViewById(R.id.editor_main_view);
        editorMainImageView = (RelativeLayout) findViewById(R.id.editor_main_image_view);
        bgImageView = (ImageView) findViewById(R.id.editor_bg_image_view);
        photoImageView = (CustomImageView) findViewById(R.id.editor_photo_image_view);
        mainMenuView = findViewById(R.id.editor_main_menu_view);
        bgScrollView = (HorizontalScrollView) findViewById(R.id.editor_bg_image_scroll_view);
        bgContainerView = (LinearLayout) findViewById(R.id.editor_bg_image_scroll_container_view);
        stickerRootView = findViewById(R.id.editor_sticker_root_view);
        stickerGridView = (GridView) findViewById(R.id.editor_sticker_grid_view);
        stickerGroupScrollView = (HorizontalScrollView) findViewById(R.id.editor_sticker_group_scroll_view);
        stickerGroupContainerView = (LinearLayout) findViewById(R.id.editor_sticker_group_scroll_container_view);
        textRootView = findViewById(R.id.editor_text_root_view);
        textColorScrollView = (HorizontalScrollView) findViewById(R.id.editor_text_color_scroll_view);
        textColorContainerView = (LinearLayout) findViewById(R.id.editor_text_color_scroll_container_view);
        textFontScrollView = (HorizontalScrollView) findViewById(R.id.editor_text_font_scroll_view);
        textFontContainerView = (LinearLayout) findViewById(R.id.editor_text_font_scroll_container_view);
        watermarkTextView = (TextView) findViewById(R.id.editor_watermark_text_view);

        // The watermark starts in font 0, which matches the highlighted first font button and the
        // initial value 0 of savedFontIndex.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/" + fontFileNames[0]);
        watermarkTextView.setTypeface(tf);
        // A double tap on the watermark opens the text editor
        watermarkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: taps at 1000 ms and 1300 ms differ by 300, which is under the 500 ms
                // limit, so the text panel opens. Taps at 1000 ms and 1700 ms only reset the
                // state, and the third tap starts a new pair.
                if (tapCount == 0) {
                    lastTapTime = System.currentTimeMillis();
                    tapCount++;
                } else {
                    if (tapCount == 1) {
                        long currentTime = System.currentTimeMillis();
                        long diff = currentTime - lastTapTime;
                        if (diff < 500) {
                            // performClick runs the button_text branch of onClick, which copies
                            // the watermark into editText. Focus and the soft keyboard are
                            // requested afterwards so typing can begin at once.
                            textButton.performClick();
                            editText.requestFocus();

                            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                        tapCount = 0;
                        lastTapTime = 0;
                    } else {
                        tapCount = 0;
                        lastTapTime = 0;
                    }
                }
            }
        });

        editText = (EditText) findViewById(R.id.editor_edit_text);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action hides the keyboard and is consumed; any other action
                // returns false so the system handles it. The Back and OK buttons of the text
                // panel call onEditorAction with Done to reach this same listener.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });


        loadingAdView = findViewById(R.id.fullscreen_load_ad_view);
        adLoadingTitleView = (TextView) findViewById(R.id.title_ad_loading_0);
        adProgressWheel = (ProgressWheel) findViewById(R.id.ad_progress_wheel);
        // Both wheels start stopped; SaveTask and BlurTask spin them only while they run.
        adProgressWheel.stopSpinning();

        blurProgressWheel = (ProgressWheel) findViewById(R.id.blur_progress_wheel);
        blurProgressWheel.stopSpinning();

        // The share panel is wired before the photo loads. It stays hidden until a save succeeds
        // and fills sharePath and shareUri.
        setupShareView();

        findViewById(R.id.button_fit).setOnClickListener(this);
        findViewById(R.id.button_flip).setOnClickListener(this);
        findViewById(R.id.button_border).setOnClickListener(this);
        findViewById(R.id.button_sticker).setOnClickListener(this);
        // textButton is kept in a field because the watermark's double-tap handler clicks it.
        textButton = (ImageButton) findViewById(R.id.button_text);
        textButton.setOnClickListener(this);
        findViewById(R.id.button_edit).setOnClickListener(this);
        findViewById(R.id.button_top_back).setOnClickListener(this);
        findViewById(R.id.button_top_save).setOnClickListener(this);
        findViewById(R.id.button_sticker_back).setOnClickListener(this);
        findViewById(R.id.button_sticker_ok).setOnClickListener(this);
        findViewById(R.id.button_text_back).setOnClickListener(this);
        findViewById(R.id.button_text_ok).setOnClickListener(this);
        findViewById(R.id.button_share_back).setOnClickListener(this);

        // Order matters here. loadPhotoFromIntent sets fitMode to 1, so the fitImage call below
        // shows the whole photo and leaves fitMode at 0, which makes the first Fit tap fill and
        // crop. startAdTimer runs last because its first tick is scheduled with no delay and uses
        // the ad views it looks up.
        loadPhotoFromIntent();

        loadBackgroundButtons();
        loadStickerButtons();
        loadColorButtons();
        loadFontButtons();

        setupFacebookShare();

        fitImage();
        startAdTimer();

    }

    @Override
    public void onResume() {
        super.onResume();
        Adjust.onResume();
        // sessionStarted guards a once-per-session start: the Flurry session and the interstitial
        // only happen on the first resume after onStop cleared the flag, not on every resume while
        // the flag is still set.
        if (!AdManager.sessionStarted) {
            AdManager.sessionStarted = true;
            if (AppState.isForeground(this)) {
                FlurryAgent.onStartSession(this);
            }
            if (!AdManager.adsRemoved) {
                AdManager.showInterstitial(this);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }

    private void loadPhotoFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // The caller passes the file path as the string extra photoPath.
            photoPath = intent.getStringExtra("photoPath");

            // A missing "photoPath" extra makes new File(null) throw, which is caught here.
            // photoBitmap then stays null, fitImage and the border do nothing and loadPreview
            // returns without blurring.
            try {
                photoBitmap = ImageUtils.getInstance().loadBitmap(this, Uri.fromFile(new File(photoPath)), 0);
            } catch (Exception e) {
                Log.e("Exif error", "");
            }

            // The canvas, background and photo views are forced to a screen-width square so that
            // they line up with fitImage's matrix, which targets a square of screenWidth pixels.
            ViewGroup.LayoutParams mainImageViewParams = editorMainImageView.getLayoutParams();
            mainImageViewParams.width = screenWidth;
            mainImageViewParams.height = screenWidth;
            editorMainImageView.setLayoutParams(mainImageViewParams);

            ViewGroup.LayoutParams bgParams = bgImageView.getLayoutParams();
            bgParams.width = screenWidth;
            bgParams.height = screenWidth;
            bgImageView.setLayoutParams(bgParams);

            ViewGroup.LayoutParams photoParams = photoImageView.getLayoutParams();
            photoParams.width = screenWidth;
            photoParams.height = screenWidth;
            photoImageView.setLayoutParams(photoParams);

            photoImageView.setImageBitmap(photoBitmap);
            photoImageView.setEditable(true);
            fitMode = 1;

            loadPreview(photoPath);

        }
    }

    /**
     * Decodes the path through ImageUtils with a 480 * 480 argument, passes the result through
     * prepareForBlur, stores it as previewBitmap and starts a radius 50 blur. Any exception while
     * loading returns early and leaves previewBitmap and the background as they were.
     */
    public void loadPreview(String path) {
        Bitmap smallImage = null;
        try {
            smallImage = ImageUtils.getInstance().loadBitmap(this, Uri.fromFile(new File(path)), 480 * 480);
        } catch (Exception e) {
            Log.e("Exif error", "");
            return;
        }

        previewBitmap = ImageUtils.getInstance().prepareForBlur(smallImage);

        // The thread pool executor lets this task run beside other AsyncTasks instead of queueing
        // behind them on the serial default; SaveTask uses plain execute() instead.
        new BlurTask(50).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Builds thirty buttons tagged 1 to 30 from the bg_N_preview.png assets. Sizes scale from a
     * 480 px baseline, so on a 1080 px screen each button is 1080 * 80 / 480 = 180 px square with
     * 11 px margins.
     */
    private void loadBackgroundButtons() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtils.getDisplayMetrics(this).widthPixels * 80 / 480, DisplayUtils.getDisplayMetrics(this).widthPixels * 80 / 480);
        int margin = DisplayUtils.getDisplayMetrics(this).widthPixels * 5 / 480;
        lp.setMargins(margin, margin, margin, margin);

        for (int i = 1; i <= 30; i++) {
            final ImageButton button = new ImageButton(this);
            String bgPreviewPath = "images/bg/bg_" + i + "_preview.png";

            try {
                InputStream is = getAssets().open(bgPreviewPath);
                button.setImageBitmap(BitmapFactory.decodeStream(is));
                is.close();
            } catch (IOException e) {
                // A missing preview asset only prints the stack trace; the button is still added,
                // just without an image.
                e.printStackTrace();
            }

            bgContainerView.addView(button);
            bgScrollView.scrollTo(0, 0);
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            button.setBackgroundDrawable(null);
            button.setLayoutParams(lp);
            button.setTag(i);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (Integer) v.getTag();
                    // Tag 1 is the blur button. Each tap moves blurLevel from 1 to 2 to 0 and back
                    // to 1, starting a radius 70, 20 or 50 blur and swapping the button icon to
                    // match the new level.
                    if (tag == 1) {
                        switch (blurLevel) {
                            case 0:
                                blurLevel = 1;
                                // Each tap starts its own task on the thread pool. Tasks are not
                                // cancelled, and each one that finishes sets the background.
                                new BlurTask(50).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                button.setImageDrawable(getResources().getDrawable(R.mipmap.button_blur_1));
                                break;
                            case 1:
                                blurLevel = 2;
                                new BlurTask(70).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                button.setImageDrawable(getResources().getDrawable(R.mipmap.button_blur_2));
                                break;
                            case 2:
                                blurLevel = 0;
                                new BlurTask(20).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                button.setImageDrawable(getResources().getDrawable(R.mipmap.button_blur_0));
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Any other tag N loads images/bg/bg_N.jpg in place of the blur, and
                        // blurLevel is left untouched. The next blur tap replaces this image again
                        // with a blur of previewBitmap.
                        String bgPath = "images/bg/bg_" + tag + ".jpg";
                        try {
                            InputStream is = getAssets().open(bgPath);
                            bgImageView.setImageBitmap(BitmapFactory.decodeStream(is));
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }
    }

    /**
     * Builds one button per sticker group, using the group's first sticker as its icon. Group
     * numbers are loop positions 0 to 8 and appear in asset paths such as
     * images/sticker/s3/s3_1.png.
     */
    private void loadStickerButtons() {
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtils.getDisplayMetrics(this).widthPixels * 80 / 480, LinearLayout.LayoutParams.MATCH_PARENT);
        int margin = DisplayUtils.getDisplayMetrics(this).widthPixels * 5 / 480;
        lp.setMargins(margin, 0, margin, 0);

        for (int i = 0; i < stickerGroupIds.length; i++) {
            final int groupId = i;

            final ImageButton button = new ImageButton(this);
            String stickerPreviewPath = "images/sticker/s" + groupId + "/s" + groupId + "_1.png";

            try {
                InputStream is = getAssets().open(stickerPreviewPath);
                button.setImageBitmap(BitmapFactory.decodeStream(is));
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The last group is inserted at index 0, so it appears first in the strip and the
            // other groups follow in order.
            if (groupId == stickerGroupIds.length - 1) {
                stickerGroupContainerView.addView(button, 0);
            } else {
                stickerGroupContainerView.addView(button);
            }
            stickerGroupScrollView.scrollTo(0, 0);
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_selected));
            button.setLayoutParams(lp);
            button.setTag(groupId);

            // Group 0 starts as the selected button, so the first time the sticker panel opens it
            // loads group 0 even though that button is second in the strip.
            if (i == 0) {
                selectedStickerButton = button;
            }


            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves the selected state from the previous button to the tapped one.
                    // selectedStickerButton is already set here, because group 0 is assigned while
                    // the strip is built, before any tap can happen.
                    selectedStickerButton.setSelected(false);
                    selectedStickerButton = (ImageButton) v;
                    selectedStickerButton.setSelected(true);

                    final int groupId = (Integer) v.getTag();

                    // A new adapter and item listener are installed on every group tap, so the
                    // grid shows the last tapped group.
                    StickerAdapter stickerAdapter = new StickerAdapter(EditorActivity.this, groupId);

                    stickerGridView.setAdapter(stickerAdapter);
                    stickerGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {
                            // Existing stickers are deactivated before the new one is added.
                            clearStickerSelection();

                            // Grid positions start at 0 while sticker files start at 1: position 4
                            // in group 3 loads images/sticker/s3/s3_5.png.
                            String stickerPath = "images/sticker/s" + groupId + "/s" + groupId + "_" + (position + 1) + ".png";
                            try {
                                InputStream is = getAssets().open(stickerPath);
                                StickerView sImageView = new StickerView(EditorActivity.this,
                                        BitmapFactory.decodeStream(is));
                                is.close();

                                editorMainView.addView(sImageView);
                            } catch (IOException e) {
                                // If the asset cannot be opened no sticker is added, but the panel
                                // still closes below.
                                Log.e("Error add sticker ==== ", "" + stickerPath);
                            }
                            bgScrollView.setVisibility(View.VISIBLE);
                            mainMenuView.setVisibility(View.VISIBLE);
                            stickerRootView.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
        }
    }

    /**
     * One colour swatch per fontColors entry, 60 px per 480 px of screen width, which is 135 px on
     * a 1080 px screen. Color.parseColor throws IllegalArgumentException for a string it cannot
     * parse, and here that would abort onCreate.
     */
    private void loadColorButtons() {
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtils.getDisplayMetrics(this).widthPixels * 60 / 480, LinearLayout.LayoutParams.MATCH_PARENT);

        for (int i = 0; i < fontColors.length; i++) {
            final Button button = new Button(this);

            textColorContainerView.addView(button);
            textColorScrollView.scrollTo(0, 0);

            button.setBackgroundColor(Color.parseColor(fontColors[i]));

            button.setLayoutParams(lp);
            button.setTag(i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only recolours editText; the watermark takes the colour when OK copies
                    // the edit back.
                    int i = (Integer) v.getTag();
                    int color = Color.parseColor(fontColors[i]);
                    editText.setTextColor(color);
                }
            });

        }
    }

    /**
     * One button per font file, each showing the app name in that font. Button 0 starts
     * highlighted and becomes selectedFontButton, matching the initial font index of 0.
     */
    private void loadFontButtons() {
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        for (int i = 0; i < fontFileNames.length; i++) {

            final Button button = new Button(this);

            textFontContainerView.addView(button);
            textFontScrollView.scrollTo(0, 0);

            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/" + fontFileNames[i]);

            button.setTextSize(20);
            if (i == 0) {
                button.setTextColor(getResources().getColor(R.color.font_button_color_selected));
                selectedFontButton = button;
            } else {
                button.setTextColor(getResources().getColor(R.color.font_button_color));
            }

            button.setTypeface(tf);
            button.setText(R.string.app_name);

            button.setLayoutParams(lp);

            button.setTag(i);

            button.setBackgroundDrawable(null);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button b = (Button) v;

                    // Updates only selectedFontIndex and editText's typeface; savedFontIndex and
                    // the watermark change when OK is pressed.
                    int fontIndex = (Integer) v.getTag();

                    selectedFontIndex = fontIndex;

                    // Un-highlights the previous button before highlighting this one, so one font
                    // button at a time shows the selected colour.
                    selectedFontButton.setTextColor(getResources().getColor(R.color.font_button_color));
                    selectedFontButton = b;
                    selectedFontButton.setTextColor(getResources().getColor(R.color.font_button_color_selected));

                    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/" + fontFileNames[fontIndex]);
                    editText.setTypeface(tf);
                }
            });

        }
    }

    /**
     * Walks the font buttons by tag and highlights the one matching savedFontIndex. It also resets
     * selectedFontIndex, so OK without a tap keeps that font, and selectedFontButton, so the next
     * tap clears the right button.
     */
    private void updateFontSelection() {
        selectedFontIndex = savedFontIndex;
        // Each child was added by loadFontButtons as a Button tagged with its font index, so the
        // cast and the tag read hold.
        for (int i = 0; i < textFontContainerView.getChildCount(); i++) {
            Button b = (Button) textFontContainerView.getChildAt(i);
            if ((Integer) b.getTag() == savedFontIndex) {
                b.setTextColor(getResources().getColor(R.color.font_button_color_selected));
                selectedFontButton = b;

            } else {
                b.setTextColor(getResources().getColor(R.color.font_button_color));
            }
        }
    }

    /**
     * Result callback for Facebook shares made through ShareUtils. Success, cancel and error each
     * only show a toast.
     */
    private void setupFacebookShare() {
        facebookShare = new FacebookShareHelper(this, new FacebookCallback() {
            @Override
            public void onSuccess(Object o) {
                showSuccess((Sharer.Result) o);
            }

            public void showSuccess(Sharer.Result result) {

                Toast.makeText(getApplicationContext(), R.string.share_successfully, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(), R.string.share_cancelled, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(getApplicationContext(), R.string.share_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets up two share routes. The preview button fires a generic ACTION_SEND with shareUri, and
     * the grid shares sharePath through the app that was picked. Both values are filled only by
     * SaveTask after a successful save.
     */
    private void setupShareView() {
        shareView = findViewById(R.id.editor_share_view);
        sharePathTextView = (TextView) findViewById(R.id.editor_share_image_path_text_view);
        shareImageButton = (ImageButton) findViewById(R.id.editor_share_image_button);
        shareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM,
                            shareUri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no app can take the image, the failure is only logged to Flurry.
                    FlurryAgent.logEvent("Error : No Activity found to handle Intent.");
                }
            }
        });

        shareAdapter = new ShareAppAdapter(this);
        shareGridView = (GridView) findViewById(R.id.share_grid);
        shareGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Before any save sharePath is null and taps do nothing. If the saved file has
                // since been deleted, a toast reports it.
                if (sharePath != null) {
                    File file = new File(sharePath);
                    if (file.exists()) {


                        new ShareUtils().share(EditorActivity.this, sharePath, facebookShare, shareAdapter.getShareApp(position));

                    } else {
                        Toast.makeText(
                                EditorActivity.this,
                                R.string.share_image_not_found,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        shareGridView.setAdapter(shareAdapter);
        List<ShareApp> shareApps = new ShareUtils().getShareApps(this);
        // Fewer than four apps get one column each so the row is filled; for example, three apps
        // give three columns. Four or more keep the column count from the layout.
        if (shareApps.size() < 4) {
            shareGridView.setNumColumns(shareApps.size());
        }
        shareAdapter.setShareApps(shareApps);

        shareAdapter.notifyDataSetChanged();

    }

    /**
     * initAdViews must run first because the task is scheduled with zero delay. The 40000 ms
     * period reloads banner A every 40 seconds. adShown is reset so the first save in this
     * activity may request an interstitial.
     */
    private void startAdTimer() {
        initAdViews();
        adTimer.scheduleAtFixedRate(adTimerTask, 0, 40000);
        AdManager.adShown = false;
    }

    /**
     * Hiding all five before showing the one that loaded leaves a single banner visible.
     */
    private void hideAdViews() {
        adViewA.setVisibility(View.INVISIBLE);
        adViewB.setVisibility(View.INVISIBLE);
        adViewC.setVisibility(View.INVISIBLE);
        adViewD.setVisibility(View.INVISIBLE);
        adViewE.setVisibility(View.INVISIBLE);
    }

    // Each banner falls back to the next one when it fails to load
    private void initAdViews() {
        adViewA = (AdView) findViewById(R.id.ad_view_inter_a);
        adViewB = (AdView) findViewById(R.id.ad_view_inter_b);
        adViewC = (AdView) findViewById(R.id.ad_view_inter_c);
        adViewD = (AdView) findViewById(R.id.ad_view_inter_d);
        adViewE = (AdView) findViewById(R.id.ad_view_inter_e);
        // Works as a waterfall: each failure hides that view and requests the next one, from A to
        // E. When E also fails, all stay hidden until the next timer tick starts again at A.
        adViewA.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                hideAdViews();
                adViewA.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adViewA.setVisibility(View.INVISIBLE);
                adViewB.loadAd(new AdRequest.Builder().build());
            }
        });

        adViewB.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                hideAdViews();
                adViewB.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adViewB.setVisibility(View.INVISIBLE);
                adViewC.loadAd(new AdRequest.Builder().build());
            }
        });
        adViewC.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                hideAdViews();
                adViewC.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adViewC.setVisibility(View.INVISIBLE);
                adViewD.loadAd(new AdRequest.Builder().build());
            }
        });

        adViewD.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                hideAdViews();
                adViewD.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adViewD.setVisibility(View.INVISIBLE);
                adViewE.loadAd(new AdRequest.Builder().build());
            }
        });
        adViewE.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                hideAdViews();
                adViewE.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adViewE.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Deactivates every StickerView directly inside editorMainView. Save calls it before
     * capturing, and the sticker grid calls it before adding a new sticker.
     */
    public void clearStickerSelection() {
        if(editorMainView == null){
            return;
        }
        if (editorMainView.getChildCount() < 2) {
            return;
        }

        for (int i = 0; i < editorMainView.getChildCount(); i++) {
            View v = editorMainView.getChildAt(i);
            if (v instanceof StickerView) {
                ((StickerView) v).setActive(false);
            }
        }
    }

    /**
     * Example with screenWidth 1080 and a 4000 by 3000 photo: mode 0 scales by the shorter side,
     * 1080 / 3000 = 0.36, giving 1440 by 1080, then shifts left by (1440 - 1080) / 2 = 180 to
     * centre the crop. Mode 1 uses setRectToRect with CENTER, scaling by 0.27 to 1080 by 810,
     * centred vertically. With no photo, the mode does not change.
     */
    private void fitImage() {
        if (photoBitmap != null) {
            Matrix m = new Matrix();
            switch (fitMode) {
                case 0:
                    // A square photo takes the else branch, where the shift works out to zero.
                    if (photoBitmap.getWidth() > photoBitmap.getHeight()) {
                        float scale = (float) screenWidth / photoBitmap.getHeight();
                        m.postScale(scale, scale);
                        float diffX = photoBitmap.getWidth() * scale - screenWidth;
                        m.postTranslate(-diffX / 2f, 0);
                    } else {
                        float scale = (float) screenWidth / photoBitmap.getWidth();
                        m.postScale(scale, scale);
                        float diffY = photoBitmap.getHeight() * scale - screenWidth;
                        m.postTranslate(0, -diffY / 2f);
                    }
                    fitMode = 1;
                    break;
                case 1:
                    m.setRectToRect(new RectF(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight()),
                            new RectF(0, 0, screenWidth, screenWidth), Matrix.ScaleToFit.CENTER);
                    fitMode = 0;
                    break;
                default:
                    break;
            }

            photoImageView.setImageMatrix(m);
        }
    }

    /**
     * Cycles through a white frame, a black frame and no frame. Frames are drawn into a new bitmap
     * of the photo's size, so photoBitmap itself stays untouched and case 2 can restore it.
     */
    private void toggleBorder() {
        if (photoBitmap == null) {
            return;
        }
        switch (borderMode) {
            case 0:
                Bitmap result1 = Bitmap.createBitmap(photoBitmap.getWidth(), photoBitmap
                        .getHeight(), photoBitmap.getConfig());
                Canvas canvas1 = new Canvas(result1);
                canvas1.drawColor(Color.WHITE);
                Matrix m1 = new Matrix();
                // Translates, then scales by (width - 2 * borderWidth) / width. A 1000 px wide
                // photo with borderWidth 11 is scaled by 978 / 1000, leaving a band of about 11 px
                // of the fill colour around it.
                m1.postTranslate(borderWidth, borderWidth);
                m1.postScale((photoBitmap.getWidth() - 2 * borderWidth) / photoBitmap.getWidth(),
                        (photoBitmap.getHeight() - 2 * borderWidth) / photoBitmap.getHeight());
                canvas1.drawBitmap(photoBitmap, m1, null);

                photoImageView.setImageBitmap(result1);
                borderMode = 1;
                break;
            case 1:
                Bitmap result2 = Bitmap.createBitmap(photoBitmap.getWidth(), photoBitmap
                        .getHeight(), photoBitmap.getConfig());
                Canvas canvas2 = new Canvas(result2);
                canvas2.drawColor(Color.BLACK);
                Matrix m2 = new Matrix();
                m2.postTranslate(borderWidth, borderWidth);
                m2.postScale((photoBitmap.getWidth() - 2 * borderWidth) / photoBitmap.getWidth(),
                        (photoBitmap.getHeight() - 2 * borderWidth) / photoBitmap.getHeight());
                canvas2.drawBitmap(photoBitmap, m2, null);

                photoImageView.setImageBitmap(result2);
                borderMode = 2;
                break;
            case 2:
                photoImageView.setImageBitmap(photoBitmap);
                borderMode = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Renders editorMainView and its children into a new ARGB_8888 bitmap of the requested size,
     * scaling the canvas by the target size over the current size; a 1080 px view captured at 1024
     * uses a factor of about 0.948. The view must already be laid out, because its width and
     * height are the divisors.
     */
    public Bitmap captureEditor(int width, int height) {
        editorMainView.invalidate();

        float scaleW = (float) width / editorMainView.getWidth();
        float scaleH = (float) height / editorMainView.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scaleW, scaleH);
        editorMainView.draw(canvas);
        return bitmap;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_fit:
                fitImage();
                break;
            case R.id.button_flip:
                // Rotating 180 degrees around the Y axis mirrors editorMainImageView horizontally;
                // a second tap restores it.
                if (flipRotation == 0.0f) {
                    editorMainImageView.setRotationY(180);
                    flipRotation = 180.0f;
                } else {
                    editorMainImageView.setRotationY(0);
                    flipRotation = 0.0f;
                }
                editorMainImageView.refreshDrawableState();
                editorMainImageView.invalidate();
                break;
            case R.id.button_border:
                toggleBorder();
                break;
            case R.id.button_sticker:
                bgScrollView.setVisibility(View.INVISIBLE);
                mainMenuView.setVisibility(View.INVISIBLE);
                textRootView.setVisibility(View.INVISIBLE);
                stickerRootView.setVisibility(View.VISIBLE);
                // Clicking the remembered group button reloads its stickers into the grid each
                // time the panel opens.
                selectedStickerButton.performClick();
                break;
            case R.id.button_edit:
                // The external editor receives whatever bitmap the photo view shows, so a border
                // added beforehand becomes part of the edited image. setImageBitmap wraps the
                // bitmap in a BitmapDrawable, which makes the cast hold.
                editLauncher.launch(EditorActivity.this, ((BitmapDrawable) photoImageView.getDrawable())
                        .getBitmap(), new TuSdkComponent.TuSdkComponentDelegate() {

                    @Override
                    public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
                        // A returned image replaces both the shown bitmap and photoBitmap, so
                        // later border and fit steps use the edited photo; borderMode is left as
                        // it was.
                        if (result != null && result.image != null) {
                            TLog.d("onEditMultipleComponentReaded: %s | %s", result, error);
                            photoImageView.setImageBitmap(result.image);
                            photoBitmap = result.image;
                            photoImageView.invalidate();
                            editorMainView.invalidate();
                        } else {
                            Toast.makeText(lastFragment.getActivity(),
                                    R.string.error_image_broken, Toast.LENGTH_SHORT).show();

                        }
                    }
                });
                break;
            case R.id.button_text:
                watermarkTextView.setVisibility(View.INVISIBLE);
                bgScrollView.setVisibility(View.INVISIBLE);
                mainMenuView.setVisibility(View.INVISIBLE);
                stickerRootView.setVisibility(View.INVISIBLE);
                textRootView.setVisibility(View.VISIBLE);

                // The text panel starts from the watermark's current text, colour and font, with
                // the caret at the end, and the font strip highlights savedFontIndex.
                editText.setText(watermarkTextView.getText());
                editText.setTextColor(watermarkTextView.getCurrentTextColor());
                editText.setTypeface(watermarkTextView.getTypeface());
                Selection.setSelection(editText.getText(), editText.getText().length());

                updateFontSelection();
                break;
            case R.id.button_top_back:
                new AlertDialog.Builder(this)
                        .setMessage("Are you sure you want to exit?")
                        .setCancelable(false)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        finish();
                                    }
                                })
                        .setNegativeButton("No", null)
                        .show();
                break;
            case R.id.button_top_save:
                // Stickers are deactivated first so the capture draws them in their inactive
                // state. SaveTask then writes the 1024 by 1024 bitmap out off the main thread.
                clearStickerSelection();
                Bitmap bitmap = captureEditor(1024, 1024);
                SaveTask saveTask = new SaveTask(bitmap);
                saveTask.execute();
                break;
            case R.id.button_share_back:
                shareView.setVisibility(View.GONE);
                break;
            case R.id.button_sticker_back:
            case R.id.button_sticker_ok:
                bgScrollView.setVisibility(View.VISIBLE);
                mainMenuView.setVisibility(View.VISIBLE);
                stickerRootView.setVisibility(View.INVISIBLE);
                break;
            // Back discards the edit: the watermark keeps its old text, colour and font, and
            // savedFontIndex is unchanged.
            case R.id.button_text_back:
                editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                bgScrollView.setVisibility(View.VISIBLE);
                mainMenuView.setVisibility(View.VISIBLE);
                watermarkTextView.setVisibility(View.VISIBLE);
                textRootView.setVisibility(View.INVISIBLE);
                break;
            case R.id.button_text_ok:
                editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                bgScrollView.setVisibility(View.VISIBLE);
                mainMenuView.setVisibility(View.VISIBLE);

                // Committing the font index makes the next opening of the panel highlight the font
                // that is now on the watermark.
                savedFontIndex = selectedFontIndex;

                watermarkTextView.setText(editText.getText());
                watermarkTextView.setTypeface(editText.getTypeface());
                watermarkTextView.setTextColor(editText.getCurrentTextColor());
                watermarkTextView.setVisibility(View.VISIBLE);

                textRootView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the top panel first, checking in the order share, sticker, text; only when
        // none is open does it ask whether to exit.
        if (shareView.getVisibility() == View.VISIBLE) {
            shareView.setVisibility(View.INVISIBLE);
        } else if (stickerRootView.getVisibility() == View.VISIBLE) {
            bgScrollView.setVisibility(View.VISIBLE);
            mainMenuView.setVisibility(View.VISIBLE);
            stickerRootView.setVisibility(View.INVISIBLE);
        } else if (textRootView.getVisibility() == View.VISIBLE) {
            bgScrollView.setVisibility(View.VISIBLE);
            mainMenuView.setVisibility(View.VISIBLE);
            watermarkTextView.setVisibility(View.VISIBLE);
            textRootView.setVisibility(View.INVISIBLE);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to exit?")
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The session ends only when AppState reports that the app left the foreground. Clearing
        // sessionStarted stops banner reloads in the meantime and makes the next onResume start a
        // new Flurry session and possibly show an interstitial.
        if (!AppState.isForeground(this)) {
            FlurryAgent.onEndSession(this);
            AdManager.sessionStarted = false;
        }

    }

    @Override
    protected void onDestroy() {
        // Clears the static references so AdManager and other classes do not call back into a
        // destroyed activity, and stops the banner timer started in onCreate.
        adTimer.cancel();
        AdManager.loadingListener = null;
        instance = null;
        super.onDestroy();
    }
    /**
     * Blurs previewBitmap off the main thread with the given radius and shows the result as the
     * background, spinning blurProgressWheel while it works.
     */
    private class BlurTask extends AsyncTask<Void, Void, Bitmap> {

        int blurRadius;

        public BlurTask(int radius) {
            super();
            blurRadius = radius;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blurProgressWheel.startSpinning();
            blurProgressWheel.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap result = null;
            // previewBitmap is null when loadPreview failed. The task then returns null, and
            // showBlurResult only hides the spinner.
            if (previewBitmap != null) {
                BlurProcessor blurProcessor = new BlurProcessor(previewBitmap);
                blurProcessor.setRadius(blurRadius);
                result = blurProcessor.blur();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBlurResult(result);
        }

        protected void showBlurResult(Bitmap bitmap) {
            if (bitmap != null) {
                bgImageView.setImageBitmap(bitmap);
            }
            blurProgressWheel.setVisibility(View.GONE);
            blurProgressWheel.stopSpinning();
            super.onPostExecute(bitmap);
        }

    }

    /**
     * Writes the captured bitmap to the media store under a name made from the current time, then
     * opens the share panel. The full-screen loading overlay shown in onPreExecute stays up until
     * hideAdLoading runs, either here or through the ad flow.
     */
    private class SaveTask extends AsyncTask<Void, Void, Uri> {

        String fileName;
        Bitmap bitmap;

        public SaveTask(Bitmap image) {
            super();
            bitmap = image;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            adProgressWheel.startSpinning();
            adLoadingTitleView.setVisibility(View.VISIBLE);
            loadingAdView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Uri doInBackground(Void... params) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            long timeInMillis = System.currentTimeMillis();

            // The name has one-second resolution, so two saves within the same second get the same
            // name.
            fileName = DateFormat.format("yyyy-MM-dd_kk.mm.ss", timeInMillis)
                    .toString()
                    + ".jpg";

            Uri imageUri = ImageUtils.getInstance().insertImage(EditorActivity.this,
                    EditorActivity.this.getContentResolver(), fileName,
                    timeInMillis, Constants.SAVE_FOLDER, fileName, bitmap, null);

            // The bitmap is recycled once it has been inserted, so the caller must not reuse it;
            // captureEditor makes a fresh one for each save.
            bitmap.recycle();
            return imageUri;
        }

        @Override
        protected void onPostExecute(Uri result) {
            showSavedResult(result);

        }

        protected void showSavedResult(Uri result) {
            super.onPostExecute(result);

            try {
                // A null result means the insert failed; it goes to the else branch, which hides
                // the overlay and logs the SDK level.
                if (result != null && result.getPathSegments() != null) {

                    String path = ImageUtils.getInstance().getPath(
                            EditorActivity.this, result);

                    // The preview button gets a fresh load of the saved image from its URI, since
                    // the captured bitmap was recycled in doInBackground.
                    shareImageButton.setImageBitmap(ImageUtils.getInstance().loadBitmap(EditorActivity.this, result, 480 * 480 / 2));

                    sharePathTextView.setText(path);
                    sharePath = path;
                    shareUri = result;
                    shareView.setVisibility(View.VISIBLE);

                    // An interstitial is requested only when ads are not removed, no ad has been
                    // marked shown and a session is running. A one-shot Timer posts message 3
                    // after 7000 ms, so the overlay is dismissed and timedOut is set even if the
                    // ad never arrives.
                    if (!AdManager.adsRemoved && !AdManager.adShown && AdManager.sessionStarted) {
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.what = 3;
                                adHandler.sendMessage(msg);
                            }
                        }, 7000);

                        AdManager.showInterstitial(EditorActivity.this);


                    } else {
                        hideAdLoading();
                    }
                } else {
                    hideAdLoading();
                    FlurryAgent.logEvent("Error No Saved Uri " + android.os.Build.VERSION.SDK_INT);
                }
            } catch (Exception e) {
                // An exception while resolving the path or loading the preview also hides the
                // overlay, so it does not stay up over the share panel.
                hideAdLoading();
                FlurryAgent.logEvent("Error No Saved Uri " + android.os.Build.VERSION.SDK_INT);
            }

            // Logged for every save that reaches this point, whether or not the insert succeeded.
            FlurryAgent.logEvent("Saved.");

        }
    }

    /**
     * Shows the full-screen loading overlay and spins its wheel; the title view is not touched
     * here.
     */
    @Override
    public void showAdLoading() {
        loadingAdView.setVisibility(View.VISIBLE);
        adProgressWheel.startSpinning();

    }

    /**
     * Also called from SaveTask on every path that does not wait for an interstitial.
     */
    @Override
    public void hideAdLoading() {
        loadingAdView.setVisibility(View.GONE);
        adProgressWheel.stopSpinning();
    }
}
