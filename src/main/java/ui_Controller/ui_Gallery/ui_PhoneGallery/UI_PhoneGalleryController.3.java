package ui_Controller.ui_Gallery.ui_PhoneGallery;
import GeneralFunction.DimensionBuilder;
import GeneralFunction.DelayUtil;
import GeneralFunction.DimensionUtil;
import GeneralFunction.base.BaseActivity;
import GeneralFunction.file.FileUtil;
import GeneralFunction.settings.CameraSettings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.support.design.widget.TabLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;
import com.fenrotor.mini.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import app.message.MessageBundle;
import ui_Controller.CustomWidget.GridConfig;
import ui_Controller.CustomWidget.grid.adapter.ThumbnailGridAdapter;
import ui_Controller.config.ThumbnailPaths;
import ui_Controller.state.ControllerState;
import ui_Controller.state.PlayerState;
import ui_Controller.ui_StartMode.UI_ModeMain;

public class UI_PhoneGalleryController extends BaseActivity {
    private Context context = this;
    private Activity activity = this;

    private int screenWidth = 0;
    private int screenHeight = 0;

    protected PhoneGalleryModel phoneGalleryModel = null;
    protected UI_ModeMain modeMain = null;
    protected ControllerState controllerState = null;
    protected PlayerState galleryState2 = null;
    protected ImageButton backButton2 = null;
    protected ImageButton backButton3 = null;
    protected ImageButton bottomBarButton = null;

    protected TextView titleText = null;
    protected ImageButton cancelButton = null;	//for X (cancel) button
    protected ImageButton selectAllButton = null; //for selectAll (checkbox icon)

    private Space moveAndShareSpace = null;

    protected LinearLayout headerLayout = null;
    protected LinearLayout bottomBar = null;

    protected ImageView thumbnailView = null;
    private StickyGridHeadersGridView gridView = null;
    protected boolean canShowPrompt = true;
    protected boolean isFullScreen = false;

    protected boolean isUiBusy = false;
    protected boolean isAskingExit = false;

    protected LinearLayout bottomNormalLayout = null;
    protected LinearLayout bottomSelectLayout = null;
    private LinearLayout bottomButtonLayout = null;
    private ImageButton viewTypeButton = null;
    private ImageButton deleteButton2 = null;
    private ImageButton cropButton = null;
    private TabLayout tabLayout;

    private LinearLayout bottomLayout = null;
    private ImageButton overlayButton = null;

    private LinearLayout actionBar = null;		//post button background
    private Button shareButton2 = null;			// 'POST' button
    private TextView selectionCountView = null;

    private EditText commentInput = null;
    private TextView emptyView = null;			//counter
    private ImageView iconView = null;

    private LinearLayout cancelBar = null;			//for warning
    private TextView cancelView = null;

    private LinearLayout blackScreenLayout = null;

    protected ArrayList<Integer> selectedIds = null;

    protected boolean isExiting = false;
    protected boolean isExiting2 = false;

    public int counter = 0;

    private LinearLayout busyLayout = null;
    private ImageView busyIcon = null;
    private TextView statusText = null;
    private PopupWindow confirmPopup;
    private Button confirmButton = null;

    private Space space = null;

    protected void initShareOnWeiboViews() {
        bottomLayout = (LinearLayout) findViewById(R.id.LL_ui_Gallery_ShareOnWeibo_Layout);
        bottomLayout.setVisibility(View.INVISIBLE);

        overlayButton = (ImageButton) findViewById(R.id.IB_ui_ShareOnWeibo_Back_Button);
        actionBar = (LinearLayout) findViewById(R.id.LL_ui_ShareOnWeibo_Post_BG);
        shareButton2 = (Button) findViewById(R.id.B_ui_ShareOnWeibo_Post_Button);
        iconView = (ImageView) findViewById(R.id.IV_Share_OnWeibo_Photo);
        emptyView = (TextView) findViewById(R.id.TV_ui_Gallery_ShareOnWeiboEditCounter);
        commentInput = (EditText) findViewById(R.id.ET_ui_Gallery_ShareOnWeiboEditText);
        selectionCountView = (TextView) findViewById(R.id.TV_ui_ShareOnWeibo_Title);

        iconView.setImageResource(0);

        // [draw icons]
        overlayButton.setImageResource(R.drawable.settings_top_back);
        // [set on click listener]
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
            }
        });
        commentInput.addTextChangedListener(new TextWatcher() {
            private int selectionStart;
            private int selectionEnd;
            private int maxLength = 150;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Indexes 1 and 2 allow posting with an empty comment. Index 0 and any other value
                // need at least one character.
                switch (galleryState2.selectedIndex) {
                    case 1:
                    case 2:
                        updateShareButton(true);
                        break;
                    case 0:
                    default:
                        updateShareButton(s.length() > 0);
                        break;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                selectionStart = commentInput.getSelectionStart();
                selectionEnd = commentInput.getSelectionEnd();

                // detach while updating the counter so this watcher is not re-entered
                commentInput.removeTextChangedListener(this);
                // The counter shows the GBK-encoded byte count, not the character count. ASCII
                // counts 1 byte and a CJK character counts 2, so "ab" plus two CJK characters
                // shows 6/150. The LengthFilter set in toggleShareLayout caps characters instead.
                int strLength = byteLength(s.toString());

                emptyView.setText(Integer.toString(strLength) + "/" + maxLength);
                // Puts the caret back where it was before the counter was updated. This uses the
                // start only, so an active range selection collapses to its start.
                commentInput.setSelection(selectionStart);
                commentInput.addTextChangedListener(this);
            }

            private int byteLength(String str) {
                int byteLength = 0;

                try {
                    // If GBK is unavailable, the exception is only printed and the counter shows
                    // 0.
                    byteLength = str.getBytes("GBK").length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return byteLength;
            }
        });
        overlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBottomLayoutVisible()) {
                    View view = getCurrentFocus();

                    // The soft keyboard is hidden before the panel slides away.
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                    // -1 is passed because the index is read only when showing.
                    toggleShareLayout(false, -1);

                    // Widgets are restored only in mode 1059.
                    if (modeMain.getCurrentMode() == 1059) {
                        showAllWidgets(true);
                    }
                }
            }
        });
        shareButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageBundle messageBundle = new MessageBundle(8972);
                sendMessage(messageBundle);
            }
        });// Button click listener setting
        bottomLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on the share panel are consumed so they do not reach views beneath it.
                // Any open keyboard is closed and focus goes to the comment field.
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                bottomLayout.setFocusable(true);
                bottomLayout.setFocusableInTouchMode(true);
                commentInput.requestFocus();

                return true;
            }
        });
    }

    protected void initWarningLayout() {
        cancelBar = (LinearLayout) findViewById(R.id.LL_Phone_Gallery_Warning_Layout);
        cancelView = (TextView) findViewById(R.id.TV_Phone_Gallery_Warning_Content);

        // The warning bar consumes all touches, blocking the views beneath while it is shown.
        cancelBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }// on touch listener
        });
    }

    protected void toggleWarning(boolean show, String message) {
        int densityValue = CameraSettings.getScreenSizeLevel();

        if (show) {
            // The fade-in starts before the bar is made visible. The fade-out hides the bar only
            // when it ends, so the bar stays drawn during the fade.
            ObjectAnimator aniFadeIn = ObjectAnimator.ofFloat(cancelBar, "alpha", 0f, 1f);
            aniFadeIn.setDuration(500);
            aniFadeIn.start();

            cancelBar.setVisibility(View.VISIBLE);
            cancelView.setText(message);
            // Base size 14 with integer-truncated margins: left 14 * 0.85 = 11, right and icon 14
            // * 0.9 = 12.
            DimensionBuilder builder = new DimensionBuilder(14).setLeftMargin((int) (14 * 0.85)).setRightMargin((int) (14 * 0.9)).setIconSize((int) (14 * 0.9));
            cancelView.setTextSize(builder.getDimension(densityValue));
        } else {
            ObjectAnimator aniFadeOut = ObjectAnimator.ofFloat(cancelBar, "alpha", 1f, 0f);
            aniFadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (cancelBar != null) {
                        cancelBar.setVisibility(View.INVISIBLE);
                    }
                }
            });
            aniFadeOut.setDuration(500);
            aniFadeOut.start();
        }

    }

    protected void dismissWarning() {
        // The message is irrelevant when hiding.
        toggleWarning(false, "");
        DelayUtil.delay(4);
    }

    protected void toggleShareLayout(boolean show, int selectedIndex) {
        if (show) {
            // The index is stored before setText below because setText fires onTextChanged, which
            // reads galleryState2.selectedIndex to decide whether the post button is enabled.
            galleryState2.selectedIndex = selectedIndex;
            // slide in from the right
            bottomLayout.setEnabled(true);
            // Starts 1600 px to the right and slides to its resting position.
            ObjectAnimator animator = ObjectAnimator.ofFloat(bottomLayout, "translationX", 1600f, 0f);
            animator.setDuration(300);
            animator.start();

            // ui stuff refreshing
            switch (selectedIndex) {
                case 0:
                    selectionCountView.setText(R.string.share_on_weibo);
                    commentInput.setHint(R.string.share_on_weibo_write_something);
                    commentInput.setText(R.string.share_on_weibo_default_content);
                    commentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
                    break;

                case 1:
                    selectionCountView.setText(R.string.share_on_wechat);
                    commentInput.setHint(R.string.share_on_wechat_hint);
                    commentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
                    commentInput.setText("");
                    break;

                case 2:
                    selectionCountView.setText(R.string.share_on_moments);
                    commentInput.setHint(R.string.share_on_wechat_hint);
                    commentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
                    commentInput.setText("");
                    break;
            }
            // Places the caret at the end of whatever text the selected case left in the field.
            commentInput.setSelection(commentInput.getText().toString().length());
            bottomLayout.setVisibility(View.VISIBLE);
            commentInput.clearFocus();
            // Forces the post button on regardless of the text-watcher result for the freshly set
            // text.
            updateShareButton(true);
            hideKeyboardIfShown();
        } else {
            // isEnabled doubles as the "shown" flag, so a second hide call does not restart the
            // slide-out animation.
            if (bottomLayout.isEnabled()) {
                bottomLayout.setEnabled(false);
                ObjectAnimator outAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationX", 0f, 1600f);
                outAnimator.setDuration(300);
                outAnimator.start();
                outAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Visibility and the preview bitmap are cleared only when the slide-out
                        // ends, so the panel stays drawn while it moves.
                        bottomLayout.setVisibility(View.INVISIBLE);
                        iconView.setImageBitmap(null);
                    }
                });
            }
        }
    }

    private void updateShareButton(boolean canUpdate) {
        // shareButton2 is null until initShareOnWeiboViews has run.
        if (shareButton2 != null) {
            shareButton2.setEnabled(canUpdate);

            if (canUpdate) {
                // The two-argument getColor requires API level 23 or later.
                actionBar.setBackgroundColor(getResources().getColor(R.color.orange, null));
                shareButton2.setTextColor(getResources().getColor(R.color.white, null));
            } else {
                actionBar.setBackgroundColor(getResources().getColor(R.color.gainsboro, null));
                shareButton2.setTextColor(getResources().getColor(R.color.TextDisableColor, null));
            }
        }
    }

    protected void loadSharePreview(ArrayList<Integer> psShareList) {
        if (psShareList.size() != 1) {
            logMessage("[Share to Weibo]psShareList size is zero", 0);
        } else {
            // The preview is built only when exactly one item is shared. Any other count just
            // logs.
            File file = new File(galleryState2.settings.getThumbnailPath(psShareList.get(0)));
            String ds_file = galleryState2.settings.getThumbnailPath(psShareList.get(0));
            FileUtil.scanFile(activity, file.getAbsolutePath());

            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                if (galleryState2.settings.isVideo(psShareList.get(0))) {
                    // Decodes at 1/8 of each side for videos and 1/16 for photos. For example, a
                    // 3840-pixel-wide file becomes 480 or 240 pixels wide.
                    options.inSampleSize = 8;
                } else {
                    options.inSampleSize = 16;
                }

                // crop the centre square of the thumbnail
                Bitmap original0131 = BitmapFactory.decodeFile(ds_file, options);
                // Cuts a square whose side is the image height, centred horizontally, so the
                // decoded image must be at least as wide as it is tall. For example, a 480x270
                // decode gives x = (480 - 270) / 2 = 105 and a 270x270 square.
                Bitmap spBitmap = Bitmap.createBitmap(original0131, (original0131.getWidth() - original0131.getHeight()) / 2, 0, original0131.getHeight(), original0131.getHeight());
                // The full decode is freed once the square copy exists. Only spBitmap is kept for
                // the preview.
                original0131.recycle();
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageBitmap(spBitmap);
            } else {
                logMessage("[Share to Weibo] thmmm not exists: " + file.getAbsolutePath(), 0);
            }
        }
    }

    protected void initGridView() {
        // Spacing is 0.625% of screen height. For example, 1920 * 0.00625 = 12 px.
        int topBottomSpace = (int) (screenHeight * 0.00625);
        int numColumns = 0;
        // Speed 2 falls back to 1 when there is no storage path. Only speed 3 gets three columns
        // and the edit thumbnail directory.
        if (galleryState2.speed == 2) {
            if (getStoragePath() == null) {
                galleryState2.speed = 1;
            }
        }
        if (galleryState2.speed == 3) {
            numColumns = 3;
        } else {
            numColumns = 1;
        }

        gridView = (StickyGridHeadersGridView) findViewById(R.id.GV_ui_multiview_HeaderGridView);

        //construct thumbnail grid configuration
        GridConfig.Builder gridConfigBuilder = new GridConfig.Builder();
        gridConfigBuilder.cacheSize = 18096128;

        gridConfigBuilder.maxFileSize = 810000;

        gridConfigBuilder.threadCount = 3;

        if (galleryState2.speed == 3) {
            gridConfigBuilder.thumbnailDirectory = ThumbnailPaths.editThumbnailDir;
            gridConfigBuilder.columnSpacing = 50;
        } else {
            gridConfigBuilder.thumbnailDirectory = ThumbnailPaths.thumbnailDir;
            gridConfigBuilder.columnSpacing = 15;
        }
        gridConfigBuilder.showLabels = false;
        gridConfigBuilder.enableCache = true;

        if (galleryState2.speed == 3) {
            gridConfigBuilder.prefetchCount = 15;

        } else {
            gridConfigBuilder.prefetchCount = 5;
        }

        GridConfig gridConfig = new GridConfig(gridConfigBuilder);

        if (galleryState2.speed == 3) {
            // Item height is 18.75% of screen height in three-column mode and 21.25% otherwise. On
            // a 1920 px screen that is 360 px or 408 px.
            galleryState2.thumbAdapterA =
                    new ThumbnailGridAdapter<>(this,
                            galleryState2.settings, (int) (screenHeight
                            * 0.1875), galleryState2.offsetB, true, gridConfig);
        } else {
            galleryState2.thumbAdapterA =
                    new ThumbnailGridAdapter<>(this,
                            galleryState2.settings, (int) (screenHeight
                            * 0.2125),
                            galleryState2.offsetB, true, gridConfig);
        }

        galleryState2.thumbAdapterA.setGalleryMode(galleryState2.speed);

        galleryState2.thumbAdapterA.setLoadCallback(new ThumbnailGridAdapter.LoadCallback() {

            @Override
            public void onLoadDone() {
                logMessage("Callback LoadThumbnailDone()", 4);
            }

            @Override
            public void onLoadError(int position) {
                logMessage("Callback LoadedErrorFile():" + position, 2);
                // Failed positions are recorded in selectedIds and the protect popup covers the
                // screen.
                selectedIds.add(position);
                setProtectLayoutVisible(true);
                // isExiting makes 9053 go out at most once, and only in mode 1040 while the UI is
                // not busy.
                if (!isExiting && modeMain.getCurrentMode() == 1040 && !isUiBusy) {
                    sendUiMessage(9053, 0L);
                    isExiting = true;
                }

            }

        });

        gridView.setAdapter(galleryState2.thumbAdapterA);
        gridView.setNumColumns(numColumns);
        // The bottom padding equals one single-column item height, so the last row can scroll
        // clear of the bottom edge. clipToPadding false keeps items drawn while they pass through
        // the padding.
        gridView.setPadding(0, 0, 0, (int) (screenHeight * 0.2125));
        gridView.setClipToPadding(false);
        gridView.setHorizontalSpacing(topBottomSpace);
        gridView.setVerticalSpacing(topBottomSpace);
        gridView.setOnHeaderClickListener(headerClickListener);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);
        gridView.setAreHeadersSticky(true);
        gridView.setOverScrollMode(StickyGridHeadersGridView.OVER_SCROLL_NEVER);

        // selectedIds is recreated here, so every call to initGridView empties it.
        selectedIds = new ArrayList<>();

        restoreScrollPosition();
    }

    protected int getFirstVisiblePosition() {
        return gridView.getFirstVisiblePosition();
    }

    protected void scrollToPosition(int position) {
        gridView.setSelection(position);
        // Every jump resets countC to 0.
        galleryState2.countC = 0;
    }

    protected int getSelectedCount() {
        return selectedIds.size();
    }

    protected void releaseGridView() {
        // gridView is nulled only when an adapter existed. initGridView must run again before the
        // grid accessors are used.
        if (galleryState2.thumbAdapterA != null) {
            galleryState2.thumbAdapterA.release();
            galleryState2.thumbAdapterA = null;
            gridView = null;
        }
    }

    protected void setGridVisible(boolean visible) {
        if (visible) {
            gridView.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.INVISIBLE);
        }
    }

    private void initNormalTopLayout() {
        headerLayout = (LinearLayout) findViewById(R.id.LL_ui_multiview_NormalTopLayout);
        headerLayout.setVisibility(View.INVISIBLE);
        backButton2 = (ImageButton) findViewById(R.id.IB_ui_multiview_btnDeleteTab);
        backButton3 = (ImageButton) findViewById(R.id.IB_ui_multiview_btnShareTab);
        titleText = (TextView) findViewById(R.id.TV_ui_multiview_SelectCount);
        cancelButton = (ImageButton) findViewById(R.id.IB_ui_multiview_btnCancel);
        selectAllButton = (ImageButton) findViewById(R.id.IB_ui_multiview_selectAll);
        bottomBarButton = (ImageButton) findViewById(R.id.IB_ui_multiview_btnMoveTab);
        moveAndShareSpace = (Space) findViewById(R.id.SPACE_ui_multiview_MoveAndShare);
        // icon resource setting
        cancelButton.setImageResource(R.drawable.system_close_white);

        selectAllButton.setImageResource(R.drawable.gallery_top_selectall);
        bottomBarButton.setImageResource(R.drawable.gallery_top_move_to_card);
        backButton2.setImageResource(R.drawable.gallery_top_delete);
        // An alpha of 100 out of 255 draws the delete icon dimmed.
        backButton2.setImageAlpha(100);
        backButton3.setImageResource(R.drawable.gallery_top_share_white);

        // Text size is derived from one twenty-second of the screen width. For example, 1080 / 22
        // = 49 px before conversion to sp.
        int textSize = DimensionUtil.pxToSp(this, screenWidth / 22);
        int densityValue = CameraSettings.getScreenSizeLevel();
        DimensionBuilder dimensionBuilder = new DimensionBuilder(textSize)
                .setBottomMargin((int) (textSize * 0.9));
        titleText.setTextSize(dimensionBuilder.getDimension(densityValue));
        titleText.setText(R.string.selected);
        titleText.setTextColor(getResources().getColor(R.color.white));
        // Button Click Listener
        backButton2.setOnClickListener(toolbarClickListener);
        backButton3.setOnClickListener(toolbarClickListener);
        cancelButton.setOnClickListener(toolbarClickListener);
        selectAllButton.setOnClickListener(toolbarClickListener);
        bottomBarButton.setOnClickListener(toolbarClickListener);

        // Consumes touches so they do not fall through the top bar to the grid.
        headerLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setBottomBarVisible(canShowPrompt);
    }

    public void setNormalTopVisible(boolean visible) {
        if (visible) {
            updateMoveButtonIcon();
            headerLayout.setVisibility(View.VISIBLE);
        } else {
            headerLayout.setVisibility(View.INVISIBLE);
        }
    }


    private void updateMoveButtonIcon() {
        if (bottomBarButton != null) {
            // Speed 1 shows move-to-card and speed 2 shows move-to-phone. Any other speed,
            // including 3, only logs and keeps the current icon.
            switch (galleryState2.speed) {
                case 1:
                    bottomBarButton.setImageResource(R.drawable.gallery_top_move_to_card);
                    break;
                case 2:
                    bottomBarButton.setImageResource(R.drawable.gallery_top_move_to_phone);
                    break;
                default:
                    logMessage("changeMoveButtonIcon Not handle this mode: " + galleryState2.speed, 2);
                    break;
            }
        }
    }

    private void initPopupWindow() {
        // A blank full-screen popup. When shown, it sits over the whole window and takes every
        // touch.
        confirmPopup = new PopupWindow(new View(this), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    protected void setProtectLayoutVisible(boolean show) {
        logMessage("ShowProtectLayout: " + show, 3);
        // A zero style removes the popup's show and dismiss animation.
        confirmPopup.setAnimationStyle(0);
        if (show) {
            // busyLayout serves only as the anchor supplying the window token, so initBusyLayout
            // must run and its view must be attached first.
            confirmPopup.showAtLocation(busyLayout, Gravity.CENTER, 0, 0);
        } else {
            confirmPopup.dismiss();
        }
    }

    protected boolean isProtectLayoutShowing() {
        return confirmPopup != null && confirmPopup.isShowing();
    }

    protected void setBottomButtonEnabled(boolean enable) {
        deleteButton2.setEnabled(enable);
    }

    private void initBlackScreenLayout() {
        blackScreenLayout = (LinearLayout) findViewById(R.id.LL_ui_BlackScreen);
        // The black screen swallows all touches while visible.
        blackScreenLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }// on touch listener
        });
    }

    protected void setBlackScreenVisible(boolean show) {
        logMessage("ShowBlackScreenLayout:" + show, 3);

        if (show) {
            blackScreenLayout.setVisibility(View.VISIBLE);
        } else {
            blackScreenLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void initBusyLayout() {
        busyLayout = (LinearLayout) findViewById(R.id.LL_ui_Gallery_BusyLayout);
        busyIcon = (ImageView) findViewById(R.id.IV_ui_Gallery_BusyIcon);
        statusText = (TextView) findViewById(R.id.TV_ui_Gallery_BusyText);
        confirmButton = (Button) findViewById(R.id.B_ui_Gallery_Busy_Button);
        confirmButton.setBackgroundResource(R.drawable.btn_bg_orange);
        confirmButton.setEnabled(false);

        //default status
        statusText.setText(getResources().getString(R.string.moving_files));

        busyLayout.setVisibility(View.INVISIBLE);
        // The busy layout blocks touches to the gallery while it is shown.
        busyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }// on touch listener
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logMessage("MSG_UI_GALLERY_SHARE_PRESS_CANCEL",2);
                // The log tag names cancel, and this sends code 8980.
                sendMessageCode(8980);
            }
        });
    }

    protected void setBusyVisible(boolean show) {
        // The text and button are reset on every call so that isBusyShowing recognises this state.
        statusText.setText(getResources().getString(R.string.moving_files));
        confirmButton.setVisibility(View.INVISIBLE);
        confirmButton.setEnabled(false);

        AnimationDrawable animationDrawable = (AnimationDrawable) busyIcon.getDrawable();
        if (show) {
            busyLayout.setVisibility(View.VISIBLE);

            // A running animation is left alone. Otherwise the busy drawable is reloaded and
            // started.
            if (animationDrawable == null || !animationDrawable.isRunning()) {
                busyIcon.setImageResource(R.drawable.anim_system_busy);
                ((AnimationDrawable) busyIcon.getDrawable()).start();
            }
            // galleryState2.locked follows the busy layout's visibility.
            galleryState2.locked = true;
        } else {
            busyLayout.setVisibility(View.INVISIBLE);
            if (animationDrawable != null) {
                animationDrawable.stop();
            }
            galleryState2.locked = false;
        }
    }

    protected boolean isBusyShowing() {
        // This is true only while the busy layout shows the moving-files text. Busy states shown
        // with other text do not count here.
        return busyLayout != null && busyLayout.getVisibility() == View.VISIBLE && statusText.getText().equals(getResources().getString(R.string.moving_files));
    }

    protected void setSavingProgress(boolean show) {
        // Unlike the scanning, optimizing and saving-files variants, this one leaves
        // galleryState2.locked untouched.
        showProgress(getResources().getString(R.string.saving_files), show);
    }

    protected void setScanningProgress(boolean show) {
        showProgress(getResources().getString(R.string.scanning_files), show);
        galleryState2.locked = show;
    }

    protected void setOptimizingProgress(boolean show) {
        showProgress(getResources().getString(R.string.optimizing), show);
        galleryState2.locked = show;
    }

    protected void setSavingFilesBusy(boolean show) {
        showProgress(getResources().getString(R.string.saving_files), show);

        galleryState2.locked = show;
    }

    private class FrameButtonPair {
        FrameLayout container = null;
        ImageButton button = null;

        FrameButtonPair(FrameLayout aFl, ImageButton aIb) {
            container = aFl;
            button = aIb;
        }
    }
}
