/*
 * Runs the compose screen for posting a secret: the user types up to about ten lines over a square
 * background, then publishes. The background is either a template image chosen by index or a
 * photo. A photo comes from the camera or gallery, goes through CropImageActivity, and is decoded
 * by ProcessImageTask. croppedImagePath is the shared switch between the two kinds of background:
 * when it is null, submit posts the text with the template index; otherwise submit fetches an
 * upload token, uploads the image, then posts the text with the returned key. The template pager
 * and the soft keyboard take turns in the bottom area, and layout listeners resize and pad the
 * scroll view to match.
 */
package com.quaravel.campussecret.activitys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.qiniu.auth.JSONObjectRet;
import com.viewpagerindicator.IconPageIndicator;
import com.quaravel.campussecret.AbstractSecretActivity;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.SecretClient;
import com.quaravel.campussecret.SharedPrefStore;
import com.quaravel.campussecret.adapters.TemplatePagerAdapter;
import com.quaravel.campussecret.entitys.MainEntity;
import com.quaravel.campussecret.entitys.UpToken;
import com.quaravel.campussecret.network.AQWork;
import com.quaravel.campussecret.network.CallBack;
import com.quaravel.campussecret.network.UMeng;
import com.quaravel.campussecret.utils.Constants;
import com.quaravel.campussecret.utils.FileHelper;
import com.quaravel.campussecret.utils.SizeUtils;
import com.quaravel.campussecret.utils.Utils;
import com.quaravel.campussecret.utils.Verification;
import com.quaravel.campussecret.views.ProgressingDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class PublishSecretActivity extends AbstractSecretActivity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * which step of the photo flow returned.
     */
    private static final int TAKE_PIC = 1;
    private static final int CHOOSE_PIC = 2;
    private static final int CROP_PIC = 3;
    private View customNav;
    private TextView submitBtn;
    private EditText secretContentView;
    private AlertDialog chooseImageDialog;
    private DisplayMetrics displayMetrics;
    private BitmapFactory.Options templateOpts;
    private ImageView templateView;
    /**
     * Built lazily from captureImageTime, so the camera app and onActivityResult both refer to the
     * same target file.
     */
    private File captureImageFile;
    /**
     * Zero means no capture name has been chosen yet; the value is saved in onSaveInstanceState so
     * the file name survives the activity being recreated while the camera app runs.
     */
    private long captureImageTime;
    private InputMethodManager imm;
    private LinearLayout templatePagerView;
    private TextView tipView;
    private AlertDialog tipDialog;
    private int mScreenWidth;
    private ScrollView scrollView;
    /**
     * Template 1 gets the "WithDefaultTemplate" pair (black text, grey hint); every other template
     * and photo uses white for both.
     */
    private int secretContentHintColorWithDefaultTemplate, secretContentHintColor,
            secretContentColorWithDefaultTemplate, secretContentColor;
    /**
     * Updated on every text change to whether the content is non-blank; quit uses it to decide if
     * leaving needs confirmation.
     */
    private boolean hasContent;
    private AlertDialog quitDialog;
    private RelativeLayout operationBarOverflowView;
    /**
     * Null while a template is the background; set to the decoded photo's path by ProcessImageTask
     * and cleared again when a template loads.
     */
    private String croppedImagePath;
    /**
     * Sent as the background index when no photo is set; only replaced after a template image has
     * actually loaded.
     */
    private int templateId;
    /**
     * Computed once after the first layout pass and applied to the scroll view whenever the
     * template pager opens.
     */
    private int scrollViewHeightOnTemplateShowing;
    private TemplatePagerAdapter templatePagerAdapter;
    private MenuItem publishMenuItem;
    /**
     * Per-insertion character allowance that LengthFilter reads for each edit.
     */
    int keep = 10;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_secret);
        // Restores only the capture timestamp; captureImageFile is rebuilt from it on demand.
        if (savedInstanceState != null)
            captureImageTime = savedInstanceState.getLong("captureImageTime");

        // setup action bar
        customNav = LayoutInflater.from(this).inflate(
                R.layout.action_bar_post, null);
        customNav.findViewById(R.id.closeBtn).setOnClickListener(this);
        ((TextView) customNav.findViewById(R.id.title)).setText(getString(R.string.app_name));
        final TextView subTitle = ((TextView) customNav.findViewById(R.id.subtitle));
        // The subtitle shows the school from the client's stored user info.
        subTitle.setText(SecretClient.get(getApplicationContext()).getUserInfo().school);
        subTitle.setVisibility(View.VISIBLE);
        submitBtn = (TextView) customNav.findViewById(R.id.submitBtn);
        submitBtn.setText(R.string.publish);
        submitBtn.setOnClickListener(this);
        submitBtn.setVisibility(View.VISIBLE);
        // Publishing stays disabled until the text watcher sees at least one character.
        submitBtn.setEnabled(false);
        actionBar.setCustomView(customNav);
        actionBar.setDisplayShowCustomEnabled(true);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        displayMetrics = getResources().getDisplayMetrics();
        mScreenWidth = displayMetrics.widthPixels;

        // retriever views
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        secretContentView = (EditText) findViewById(R.id.secret_content);
        templateView = (ImageView) findViewById(R.id.template);
        templatePagerView = (LinearLayout) findViewById(R.id.template_pager_layout);
        tipView = (TextView) findViewById(R.id.tip);
        operationBarOverflowView = (RelativeLayout) findViewById(R.id.operation_bar_overflow);

        // The scroll view, and below it the text box, are made square: both heights equal the
        // screen width in pixels.
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        // init layout
        params.height = mScreenWidth;

        Utils.setVisibility(operationBarOverflowView, View.INVISIBLE);

        ViewGroup.LayoutParams p = secretContentView.getLayoutParams();
        p.height = mScreenWidth;

        // make the secret content font size adaptive
        int dpWidth = Math.round(displayMetrics.widthPixels / displayMetrics.density);
        int fontSize = getResources().getInteger(R.integer.post_font_size);
        // The text size scales with the screen width in dp, e.g. 1080 px at density 3 gives
        // dpWidth 360, which is passed with the base size from resources.
        secretContentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                SizeUtils.calcIOSFontSize(fontSize, dpWidth));

        // Side padding is 8% of the screen width, e.g. (int)(1080 × 0.08) = 86 px on each side.
        int padding = (int) (mScreenWidth * 0.08f);
        secretContentView.setPadding(padding, 0, padding, 0);

        // init template views
        secretContentHintColorWithDefaultTemplate = getResources()
                .getColor(R.color.grey);
        secretContentHintColor = getResources().getColor(R.color.white);
        secretContentColorWithDefaultTemplate = getResources().getColor(
                R.color.black);
        secretContentColor = getResources().getColor(R.color.white);

        // nextInt(30) picks a starting template from 0 to 29 inclusive.
        templateId = new Random().nextInt(30);
        showBackgroundImageLoc(templateId);

        // Replaces any filters already on the field, so LengthFilter is the only input filter.
        secretContentView.setFilters(new InputFilter[] { new LengthFilter() });
        // Enforces the line limit after the fact and keeps hasContent and the publish button in
        // step with the text.
        secretContentView.addTextChangedListener(new TextWatcher() {
            private int start;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Enabled for any non-empty text, even whitespace only, while hasContent uses a
                // blank check instead.
                submitBtn.setEnabled(s.length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // Remembers where the edit began, so afterTextChanged can remove exactly the
                // inserted range.
                this.start = start;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When an insertion pushes the text past 10 lines, the span from the edit start to
                // the cursor is removed, undoing that insertion.
                if (secretContentView.getLineCount() > 10) {
                    s.delete(start, secretContentView.getSelectionEnd());
                }

                hasContent = !Verification.isBlank(s.toString());
                // On API 11 and above, with no menu item held yet, the options menu is rebuilt
                // after each change so it can reflect the new text.
                if (publishMenuItem == null && Build.VERSION.SDK_INT >= 11) {
                    invalidateOptionsMenu();
                }
            }
        });

        secretContentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes Enter once the text already has 10 or more lines, so no
                // new line can be started from the keyboard.
                return keyCode == KeyEvent.KEYCODE_ENTER
                        && secretContentView.getLineCount() >= 10;
            }
        });
        secretContentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap on the field switches the bottom area back to the keyboard layout;
                // returning false still lets the EditText handle the touch normally.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    secretContentView.setCursorVisible(true);
                    onKeyboardShown();
                }
                return false;
            }
        });

        // Layout change listeners only exist from API 11, so older devices get no padding or
        // overflow-bar adjustment.
        if (Build.VERSION.SDK_INT >= 11) {
            scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                        int bottom, int oldLeft, int oldTop, int oldRight,
                        int oldBottom) {
                    // When the scroll view's bottom moves down, the overflow bar is hidden and the
                    // padding cleared; when it moves up, the bar and 100 px of bottom padding are
                    // shown unless the template pager is open.
                    if (bottom > oldBottom) {
                        operationBarOverflowView.setVisibility(View.INVISIBLE);
                        scrollView.setPadding(0, 0, 0, 0);
                    } else if (bottom < oldBottom) {
                        if (templatePagerView != null
                                && templatePagerView.getVisibility() == View.VISIBLE) {
                            scrollView.setPadding(0, 0, 0, 0);
                        } else {
                            operationBarOverflowView.setVisibility(View.VISIBLE);
                            scrollView.setPadding(0, 0, 0, 100);
                        }
                        // After shrinking, the view scrolls by the text box's height so its lower
                        // part stays visible.
                        scrollView.smoothScrollTo(0, secretContentView.getHeight());
                    }
                }
            });
        }

        /**
         * 获取Activity Content的height，在布局完成后计算模板面板显示时滚动区域的高度
         */
        final View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        // The listener fires on the first layout, once the content height is known. Example:
        // content 1800, bar 120, pager 540, indicator 40 gives a scroll height of 1100 while
        // templates show.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Resources res = getResources();
                int operationBarHeight = res.getDimensionPixelSize(R.dimen.bottom_bar_height);
                int templatePagePagerHeight = TemplatePagerAdapter.getPagerHeight(displayMetrics.widthPixels);
                int templatePageIndicatorHeight = res.getDimensionPixelSize(R.dimen.template_page_indicator_height);

                int contentViewHeight = contentView.getHeight();
                int height = contentViewHeight - operationBarHeight
                        - templatePagePagerHeight - templatePageIndicatorHeight;
                scrollViewHeightOnTemplateShowing = Math.min(contentViewHeight, height);

                // only execute one time
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // The usage tip opens automatically 500 ms after creation until the user has confirmed it
        // once; confirming sets the "published" flag.
        if (!SharedPrefStore.load(getApplicationContext()).getBoolean("published"))
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickOnTip(null);
                }
            }, 500);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeBtn:
                onBackPressed();
                break;
            case R.id.submitBtn:
                // A photo background goes through the token, upload and post chain; otherwise the
                // text is posted at once with the template index.
                if (croppedImagePath != null) {
                    getUpToken();// 获取七牛的上传token
                } else {
                    String text = secretContentView.getText().toString();
                    postSecret(text, null, String.valueOf(templateId));
                }
            default:
                break;
        }
    }

    /**
     * Loads the template image asynchronously; only on success does it swap the background and
     * text colours and make templateId the current value.
     */
    private void showBackgroundImageLoc(final int newTemplateId) {
        // The id is formatted into Constants.templatesPath to build the image URI for this
        // template.
        String imageUri = String.format(Constants.templatesPath, newTemplateId);
        ImageLoader.getInstance().loadImage(imageUri,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        secretContentView.setBackgroundDrawable(new BitmapDrawable(
                                loadedImage));
                        secretContentView.setTextColor(newTemplateId == 1 ? secretContentColorWithDefaultTemplate
                                : secretContentColor);
                        secretContentView
                                .setHintTextColor(newTemplateId == 1 ? secretContentHintColorWithDefaultTemplate
                                        : secretContentHintColor);
                        // Switching to a template drops any photo, and nulls the chooser so it is
                        // rebuilt with the items for the no-photo case.
                        croppedImagePath = null;
                        chooseImageDialog = null;
                        templateId = newTemplateId;
                        if (secretContentView.getBackground() != null) {
                            // clear the tint left by a processed image
                            secretContentView.getBackground().clearColorFilter();
                        }
                    }
                });
    }

    private void showSoftKeyboard() {
        imm.showSoftInput(secretContentView, 0);
    }

    public void clickOnCamera(View view) {
        // The chooser is cached; callers reset it to null whenever the background kind changes,
        // because its item list depends on croppedImagePath.
        if (chooseImageDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.publish_secret_choose_image_dialog_title);
            // Only the first two items are handled, as camera (0) and gallery (1), in either
            // array.
            builder.setItems(croppedImagePath == null ? R.array.choose_image_items
                    : R.array.operation_image_items,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // The camera writes its full-size output straight to the
                                    // capture file instead of returning a thumbnail.
                                    Intent intentTakePic = new Intent(
                                            MediaStore.ACTION_IMAGE_CAPTURE);
                                    intentTakePic.putExtra(MediaStore.EXTRA_OUTPUT,
                                            Uri.fromFile(getCaptureImageFile()));
                                    startActivityForResult(intentTakePic, TAKE_PIC);
                                    break;
                                case 1:
                                    Intent intentChoosePic = new Intent();
                                    if (Build.VERSION.SDK_INT < 19) {
                                        intentChoosePic
                                                .setAction(Intent.ACTION_GET_CONTENT);
                                        intentChoosePic.setType("image/*");
                                    } else {
                                        intentChoosePic.setAction(Intent.ACTION_PICK);
                                        intentChoosePic
                                                .setType("vnd.android.cursor.dir/image");
                                    }
                                    startActivityForResult(intentChoosePic, CHOOSE_PIC);
                                    break;
                            }
                        }
                    });

            chooseImageDialog = builder.create();
        }
        chooseImageDialog.show();
    }

    @SuppressLint("NewApi")
    public void clickOnTemplate(View view) {
        // The template pager lives in a ViewStub and is inflated on the first use only. After
        // that, templatePagerView holds the inflated layout and the adapter and indicator are not
        // rebuilt.
        if (templatePagerView == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.template_pager_stub);
            templatePagerView = (LinearLayout) stub.inflate();

            ViewPager pager = (ViewPager) templatePagerView.findViewById(R.id.pager);
            templatePagerAdapter = new TemplatePagerAdapter(this,
                    displayMetrics.widthPixels);
            pager.setAdapter(templatePagerAdapter);
            pager.getLayoutParams().height = TemplatePagerAdapter
                    .getPagerHeight(displayMetrics.widthPixels);
            IconPageIndicator indicator = (IconPageIndicator) templatePagerView
                    .findViewById(R.id.indicator);
            indicator.setViewPager(pager);
        }

        // Acts as a toggle: an open pager returns to the keyboard, and a closed one hides the
        // keyboard and opens the pager with the shorter scroll height.
        if (templatePagerView.getVisibility() == View.VISIBLE) {
            showSoftKeyboard();
            onKeyboardShown();
            secretContentView.setCursorVisible(true);
        } else {
            // Hiding the cursor and swapping the icon to a keyboard signal that the next tap on
            // this button brings the keyboard back.
            Utils.hideSoftKeyboard(imm, secretContentView.getWindowToken());
            Utils.setVisibility(templatePagerView, View.VISIBLE);
            Utils.setVisibility(tipView, View.GONE);
            templateView.setImageResource(R.drawable.ic_publish_keyboard);

            scrollView.getLayoutParams().height = scrollViewHeightOnTemplateShowing;
            Utils.setVisibility(operationBarOverflowView, View.INVISIBLE);

            secretContentView.setCursorVisible(false);
        }
    }

    /**
     * Restores the keyboard layout: pager hidden, tip shown, square scroll view with no padding.
     * Back, taps on the text and the template toggle all go through this method.
     */
    private void onKeyboardShown() {
        Utils.setVisibility(templatePagerView, View.GONE);
        Utils.setVisibility(tipView, View.VISIBLE);
        templateView.setImageResource(R.drawable.ic_publish_template);

        scrollView.getLayoutParams().height = displayMetrics.widthPixels;
        scrollView.setPadding(0, 0, 0, 0);
    }

    public void clickOnTemplateItem(final View view) {
        // Each template item carries its integer id as the view tag.
        final int newTemplateId = (Integer) view.getTag();
        // With a photo set, replacing it needs confirmation; confirming clears the path and
        // re-enters this method, which then loads the template.
        if (croppedImagePath == null) {
            showBackgroundImageLoc(newTemplateId);
        } else {
            MessageAlertDialogBuilder builder = new MessageAlertDialogBuilder(this, displayMetrics);
            builder.setMessage(R.string.publish_secret_replace_image_dialog_message);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    croppedImagePath = null;
                    clickOnTemplateItem(view);
                }
            });
            builder.show();
        }
    }

    public void clickOnTip(View view) {
        // The tip dialog is built once and reused; only its positive button records that the tip
        // has been seen.
        if (tipDialog == null) {
            MessageAlertDialogBuilder builder = new MessageAlertDialogBuilder(
                    this, displayMetrics);
            builder.setTitle(R.string.publish_secret_tip_dialog_title);
            builder.setMessage(R.string.publish_secret_tip_dialog_message);
            builder.setPositiveButton(R.string.know_close,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPrefStore.load(getApplicationContext()).put("published", true);
                        }
                    });
            tipDialog = builder.show();
        } else {
            tipDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open template pager; only a second press goes on to quit.
        if (templatePagerView != null
                && templatePagerView.getVisibility() == View.VISIBLE)
            onKeyboardShown();
        else
            quit();
    }

    private void quit() {
        // Leaves at once when there is neither non-blank text nor a photo; otherwise a cached
        // discard dialog asks first.
        if (!hasContent && croppedImagePath == null) {
            finish();
        } else {
            if (quitDialog == null) {
                MessageAlertDialogBuilder builder = new MessageAlertDialogBuilder(
                        this, displayMetrics);
                builder.setMessage(R.string.publish_secret_quit_dialog_message);
                builder.setNegativeButton(
                        R.string.publish_secret_quit_dialog_continue, null);
                builder.setPositiveButton(
                        R.string.publish_secret_quit_dialog_discard,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                quitDialog = builder.show();
            } else {
                quitDialog.show();
            }
        }
    }

    private File getCaptureImageFile() {
        // The timestamp is fixed on first use, so the file name stays the same across calls and
        // activity restarts.
        if (captureImageTime == 0) {
            captureImageTime = System.currentTimeMillis();
        }
        if (captureImageFile == null) {
            captureImageFile = new File(FileHelper.getOutputMediaDirectory(),
                    captureImageTime + ".jpg");
        }
        return captureImageFile;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving only the timestamp is enough because the capture file path is derived from it.
        outState.putLong("captureImageTime", captureImageTime);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result from any request is ignored, leaving the current background
        // unchanged.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == TAKE_PIC) {
            // Only a file the camera actually wrote is broadcast to the media scanner and then
            // sent to cropping.
            File imageFile = getCaptureImageFile();
            if (imageFile.exists()) {
                // notify System to rescan the file
                Intent intent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(imageFile));
                sendBroadcast(intent);
                cropImage(captureImageFile.getPath());
            }
        } else if (requestCode == CHOOSE_PIC) {
            // For the gallery the file path is read from the MediaStore DATA column; a plain file:
            // URI is also cropped by its own path.
            if (data != null) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String imageFilePath = cursor.getString(cursor.getColumnIndexOrThrow(filePathColumn[0]));
                        if (imageFilePath != null) {
                            cropImage(imageFilePath);
                        }
                    }
                    if (cursor != null)
                        cursor.close();

                    if ("file".equals(selectedImage.getScheme()))
                        cropImage(selectedImage.getPath());
                }
            }
        } else if (requestCode == CROP_PIC) {
            // The crop screen's result carries the cropped file's path under "path", which is
            // decoded off the main thread.
            new ProcessImageTask().execute(data.getStringExtra("path"));
        }
    }

    private void cropImage(String path) {
        // The crop screen receives the source path as the "path" extra and is started for
        // CROP_PIC.
        Intent intent = new Intent(PublishSecretActivity.this, CropImageActivity.class);
        intent.putExtra("path", path);
        startActivityForResult(intent, CROP_PIC);
    }

    // step 1:get upToken.when get upToken,AQWork start upLoad image
    private void getUpToken() {
        // The progress dialog from the base class stays up through the token request, the upload
        // and the final post.
        progressDialog.show();
        final CallBack<String> callBack = new CallBack<String>() {
            @Override
            protected void callback_error(AjaxStatus status) {
                progressDialog.dismiss();
                Utils.showToast(PublishSecretActivity.this, R.string.system_error);
            }

            @Override
            protected void callback_success(String object) {
                // An errorCode of 0 in the parsed response means the token request succeeded; any
                // other code takes the error path.
                MainEntity mentity = getMEntity();
                if (mentity.errorCode == 0) {
                    final UpToken token = (UpToken) getEntity(UpToken.class);
                    // The cropped path is parsed as a Uri and uploaded with the token and key from
                    // the response; that key later identifies the image to the post request.
                    AQWork.doUpload(PublishSecretActivity.this, Uri.parse(croppedImagePath), token.results.uptoken, token.results.key, new JSONObjectRet() {
                        @Override
                        public void onFailure(Exception ex) {
                            // Upload failure reuses the token callback's error handler, dismissing
                            // progress and showing the system error toast.
                            callback_error(null);
                        }

                        @Override
                        public void onSuccess(JSONObject obj) {
                            String text = secretContentView.getText().toString();
                            // Only the image key is sent with the text, so the post request
                            // carries no background index.
                            postSecret(text, token.results.key, null);
                        }
                    });
                } else {
                    callback_error(null);
                }
            }
        };
        // Step one of the image flow: ask the server for an upload token before any bytes are
        // sent.
        new AQWork(this).postNetWork("http://api.example/image/uptoken", callBack, false);
    }

    // step 2：上传图片完成后，将content、key、index发送到服务器
    private void postSecret(String content, String img, String loc_index) {
        // Builds the form for the post request: the content plus exactly one of image key or
        // background index.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("content", content);

        // An image key takes precedence; with neither value non-empty the method returns without
        // sending anything.
        if (img != null && !img.equals("")) {
            params.put("image-key", img);
        } else if (loc_index != null && !loc_index.equals("")) {
            params.put("background-index", loc_index);
        } else {
            return;
        }

        final CallBack<String> callBack = new CallBack<String>() {
            @Override
            protected void callback_error(AjaxStatus status) {
                Utils.showToast(PublishSecretActivity.this, R.string.system_error);
            }

            @Override
            protected void callback_success(String object) {
                MainEntity mentity = getMEntity();
                // On success an analytics event is sent, and the screen closes with RESULT_OK. Any
                // other error code leaves the screen as it is.
                if (mentity.errorCode == 0) {
                    UMeng.getInstance().SendEvent(UMeng.UMengEvent.Secret_New);

                    setResult(RESULT_OK);
                    finish();
                }
            }
        };
        new AQWork(this).postNetWork("http://api.example/secret/post", params, callBack, progressDialog);
    }

    private Bitmap getBitmapFromBackground() {
        // Extracts the bitmap behind the text box: either a BitmapDrawable directly or the second
        // layer of a TransitionDrawable, else null.
        Drawable background = secretContentView.getBackground();
        BitmapDrawable bd = null;
        if (background instanceof BitmapDrawable) {
            bd = (BitmapDrawable) background;
        } else if (background instanceof TransitionDrawable) {
            bd = (BitmapDrawable) ((TransitionDrawable) background)
                    .getDrawable(1);
        }
        return bd == null ? null : bd.getBitmap();
    }

    /**
     * Otherwise, the background images will be never freed!
     */
    private void recycleDrawable(Bitmap bitmap) {
        if (bitmap != null)
            bitmap.recycle();
    }

    @Override
    protected void onDestroy() {
        // Releases both the bitmap held in the view tag and the current background bitmap before
        // the activity goes away.
        recycleDrawable((Bitmap) secretContentView.getTag());
        recycleDrawable(getBitmapFromBackground());

        super.onDestroy();
    }

    /**
     * Caps each single insertion to the keep allowance without splitting a surrogate pair.
     */
    class LengthFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Returning "" drops the input and returning null keeps it as typed. Each input gets
            // its own copy of the allowance, so trimming one never changes the next.
            int keep = PublishSecretActivity.this.keep;
            if (keep <= 0)
                return "";
            else if (keep >= end - start)
                return null;
            else {
                // Example: pasting 15 chars at start 0 with keep 10 gives end index 10, so
                // source[0..10) is kept. If char 9 is a high surrogate, the end drops to 9 so the
                // pair is never cut in half.
                keep += start;
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    keep--;
                    // If trimming the surrogate leaves nothing, the whole insertion is dropped.
                    if (keep == start) {
                        return "";
                    }
                }
                return source.subSequence(start, keep);
            }
        }
    }

    /**
     * This is used to process a capture or choosed image to meet the needs.
     */
    class ProcessImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Its own progress dialog, separate from the activity's upload dialog.
         */
        private ProgressingDialog progressDialog;
        private String path;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Dismissing the dialog requests cancellation without interrupting the decode;
            // AsyncTask then skips onPostExecute for a cancelled task.
            if (progressDialog == null) {
                progressDialog = new ProgressingDialog(PublishSecretActivity.this);
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cancel(false);
                    }
                });
            }
            progressDialog.show();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            path = params[0];
            // Decodes the file at full resolution with no sampling options; null comes back if it
            // cannot be decoded.
            return BitmapFactory.decodeFile(path);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // Only a decoded image is shown and recorded; the chooser is built again to offer the
            // items for an image.
            if (result == null)
                return;
            // The path is recorded only after a successful decode, so the submit and quit checks
            // see a photo only when one is shown.
            croppedImagePath = path;
            chooseImageDialog = null;

            secretContentView.setBackgroundDrawable(new BitmapDrawable(result));
            // Multiplying with grey darkens the photo; showBackgroundImageLoc clears this filter
            // when a template replaces it.
            secretContentView.getBackground().setColorFilter(
                    getResources().getColor(R.color.grey), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Loads template number newTemplateId from a raw resource whose id is read by reflection, and
     * installs it as the background with yellow or white text.
     */
    class ShowTemplateTask extends AsyncTask<Void, Void, Bitmap> {
        private int newTemplateId = 1;
        private boolean isDefaultTemplate;

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap;
            try {
                if (newTemplateId == 1)
                    isDefaultTemplate = true;
                // Looks up a public static int field named "l_" plus the id on String and uses its
                // value as the resource id; any lookup, decode or IO failure returns null.
                Field field = String.class.getField("l_" + newTemplateId);
                int drawableResId = field.getInt(0);
                TypedValue value = new TypedValue();
                InputStream input = getResources().openRawResource(drawableResId, value);

                byte[] data = Utils.readBytes(input);
                // The same byte array is first scanned for its size by getTemplateOpts and then
                // decoded with the resulting sample size.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, getTemplateOpts(data));

                if (bitmap == null)
                    throw new IllegalArgumentException("Decode template image error and template id : " + newTemplateId);

                input.close();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                return null;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if (result != null) {
                secretContentView.setTextColor(isDefaultTemplate ? Color.YELLOW
                        : Color.WHITE);
                // Sets the photo path to a non-null empty string and nulls the chooser so it is
                // rebuilt.
                croppedImagePath = "";
                chooseImageDialog = null;
                templateId = newTemplateId;
                secretContentView.setBackgroundDrawable(new BitmapDrawable(result));
            }
        }

        private BitmapFactory.Options getTemplateOpts(byte[] data) {
            // The options are computed from the first template decoded and then cached in the
            // activity for every later template.
            if (templateOpts == null) {
                templateOpts = new BitmapFactory.Options();
                templateOpts.inJustDecodeBounds = true;
                // retrieve image size
                BitmapFactory.decodeByteArray(data, 0, data.length, templateOpts);

                // Both operands are ints, so the ratio is truncated before it becomes a float:
                // 2160/1080 gives 2 and 3240/1080 gives 3.
                float sampleSizeF = templateOpts.outWidth / displayMetrics.widthPixels;
                int sampleSize;
                // An odd ratio is rounded up to the next even value, so 3 becomes 4, while even
                // ratios stay as they are, so 2 stays 2.
                if (((int) sampleSizeF) % 2 != 0)
                    sampleSize = (int) Math.floor(1 + sampleSizeF);
                else
                    sampleSize = (int) sampleSizeF;
                // An image narrower than the screen gives a ratio of 0, which is raised to 1,
                // meaning no downsampling.
                sampleSize = Math.max(sampleSize, 1);

                templateOpts.inSampleSize = sampleSize;
                templateOpts.inJustDecodeBounds = false;
            }

            return templateOpts;
        }
    }
}
