/*
 * Runs the phone-side gallery screen: a thumbnail grid with sticky headers and a selection mode, a
 * single-item view built on a 360 player, share panels, and file moves between phone storage and
 * an SD card. User actions become numbered messages posted through modeMain, the Application
 * object acting as mode controller, and every UI or AID message delivered back to this activity is
 * forwarded to a GalleryAdapter built on it. State that outlives the activity, such as gridMode,
 * mediaTab, currentItem, shareIds and moveIds, sits in viewState and galleryState taken from
 * modeMain.appState, so this class and the message handlers both read and write it. onCreate must
 * run first to set modeMain, viewState and the share helper; initUi then builds the views once,
 * guarded by the fullscreen flag. A transparent full-screen popup, the protect layer, takes every
 * touch while work is pending, and the busy layout's status text doubles as a record of which task
 * is running.
 */
package ui_Controller.ui_Gallery.ui_PhoneGallery;

import GeneralFunction.base.BaseActivity;
import GeneralFunction.Player.player.SphericalVideoPlayer;
import GeneralFunction.DelayUtil;
import GeneralFunction.DialogHelper;
import GeneralFunction.share.ShareHelper;
import GeneralFunction.share.ShareResult;
import common.net.util.NetworkUtil;
import common.message.MessageBundle;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;
import com.fenrotor.mini.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.util.ArrayList;

import ui_Controller.CustomWidget.SingleHorizontalScrollView.SingleHorizontalScrollView;
import ui_Controller.state.PlayerState;
import ui_Controller.state.SessionState;
import ui_Controller.ui_Gallery.GalleryDisplay;
import ui_Controller.ui_StartMode.UI_ModeMain;
import GeneralFunction.Logger;
import GeneralFunction.prefs.PrefsProvider;
import GeneralFunction.settings.CameraSettings;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import GeneralFunction.DimensionBuilder;
import GeneralFunction.DimensionUtil;
import GeneralFunction.file.FileUtil;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.io.UnsupportedEncodingException;
import ui_Controller.CustomWidget.GridConfig;
import ui_Controller.CustomWidget.grid.adapter.ThumbnailGridAdapter;
import ui_Controller.config.ThumbnailPaths;
import GeneralFunction.file.FileGroup;
import GeneralFunction.share.ShareParams;
import android.net.TrafficStats;
import android.os.Environment;
import com.zenrinex.sharewx.WxShareHelper;
import com.zenrinex.sharewx.a.ShareFileInfo;
import ui_Controller.data.ShareEntry;
import android.graphics.Color;
import android.view.LayoutInflater;
import ui_Controller.config.StoragePaths;
import GeneralFunction.ToastHelper;
import GeneralFunction.Player.player.SphericalParameter;
import GeneralFunction.media.MediaList;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import GeneralFunction.entries.EntryList;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import java.text.ParseException;
import ui_Controller.common.ModeUtil;
import ui_Controller.ui_Gallery.GalleryIndex;
import GeneralFunction.ImageMetadata;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import com.zenrinex.blender.MadvBlender;
import com.zenrinex.exiv2.MadvExiv2;
import java.util.Collections;
import java.util.List;
import ui_Controller.state.SortableItem;

/**
 * Gallery screen for files on the phone. It wires grid clicks, share and upload progress, image
 * loading and player controls into UI messages, and keeps selection and share state in
 * viewState.
 */
public class UI_PhoneGalleryController extends BaseActivity {

    /** A share button together with the frame that holds it. */
    private class FrameButtonPair {
        FrameLayout frame = null;
        ImageButton button = null;

        FrameButtonPair(FrameLayout frame, ImageButton button) {
            this.frame = frame;
            this.button = button;
        }
    }

    /**
     * Page size for reading indexed names and sizes from the database; the scanners fetch rows in
     * blocks of this many, so 1200 indexed rows are read as three requests.
     */
    private static int pageSize = 500;
    private TabLayout tabLayout;

    private ImageButton actionButton;
    private PopupWindow memoryFullPopup;
    private PopupWindow confirmPopup;
    /**
     * Indexed file names and their sizes, kept index-aligned. Each scan refills both lists,
     * isAlreadyIndexed removes every pair that matches a file on disk, and whatever is left
     * afterwards is what deleteNotExistFiles drops from the database.
     */
    private ArrayList<String>  fileNames;
    private ArrayList<String> fileSizes;
    /**
     * Share helper created in onCreate. It sends share and request parameters, receives activity
     * results for every request code other than 1 and 2, and reports back through shareCallback.
     */
    private ShareHelper requestSender;
    /**
     * Both fields refer to this activity, so the anonymous listeners below can use them where this
     * would mean the listener itself.
     */
    private Context context = this;
    private Activity activity = this;
    /**
     * Turns on per-file logging in both scanners and in isAlreadyIndexed.
     */
    private boolean busy = false;

    /**
     * Pixel size read in onCreate and swapped there so width holds the shorter side in every
     * launch mode; layout math and the player's screen size use these stored values, not the live
     * display metrics.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Configuration orientation constant. onCreate sets it from the screen shape, toggleVrMode
     * forces landscape, and every configuration change overwrites it; isLandscape reads it.
     */
    private int vrOrientation = -1;
    /**
     * Last ActivityInfo orientation requested by the orientation listener, applyOrientation or
     * unlockOrientation. It stays -1 until one of them requests something, and applyOrientation
     * requests nothing for -1.
     */
    private int lastOrientation = -1;




    /**
     * Created in onCreate; handleMessage and handleAidMessage pass every message to it, so it has
     * to exist before the first message is delivered.
     */
    protected GalleryAdapter galleryAdapter = null;
    /**
     * The Application instance, cast in onCreate. All posting goes through it, and its current
     * mode (1040, 1056, 1059 and others) picks behaviour in many handlers below.
     */
    protected UI_ModeMain modeMain = null;
    /**
     * Both come from modeMain.appState, so their contents outlive this activity; viewState is the
     * view part of the session and is changed by this class and by the message handlers alike.
     */
    protected SessionState galleryState = null;
    protected PlayerState viewState = null;
    protected ImageButton deleteTabButton = null;
    protected ImageButton shareTabButton = null;
    protected ImageButton moveTabButton = null;
    protected TextView titleText = null;
    protected ImageButton cancelButton = null;
    protected ImageButton selectAllButton = null;
    private Space moveAndShareSpace = null;
    protected LinearLayout headerLayout = null;
    protected LinearLayout noFileLayout = null;
    protected ImageView noFileImage = null;
    private StickyGridHeadersGridView gridView = null;
    /**
     * Whether the select-all icon is in its all-selected state. updateSelectedCount sets it from
     * the counts, and toggleSelectAll uses it to choose between message 9017 and 9018.
     */
    private boolean isSelectionMode = false;





    /**
     * Decides whether the move button shows when the top bar is built and which mode the
     * more-setting adapter starts in. initUi sets it from getStoragePath, setOverlayVisible copies
     * its argument, and a card removal during a move clears it.
     */
    protected boolean canShowPrompt = true;
    /**
     * Guards initUi so the views are built once per activity instance; nothing in this class sets
     * it back to false.
     */
    protected boolean fullscreen = false;

    /**
     * Read by initUi: if either is set when controls are restored, the scanning progress and the
     * protect layer come up. scanFor360Files clears busyFlag when a phone folder is missing and
     * exitFlag when a card folder is missing.
     */
    protected boolean busyFlag = false;
    protected boolean exitFlag = false;

    protected LinearLayout shareLayout = null;
    protected LinearLayout blankShareLayout = null;
    protected ImageView shareCancelButton = null;


    private LinearLayout shareOnWeiboLayout = null;
    private ImageButton shareOnWeiboBackButton = null;
    private LinearLayout postButtonBackground = null;
    private Button postButton = null;
    private TextView shareTitleText = null;
    private EditText commentInput = null;
    private TextView commentCounterText = null;
    private ImageView sharePhotoView = null;
    private LinearLayout snsLayout = null;
    private TextView hideAppText = null;
    private TextView noSnsText = null;

    /**
     * Four share slots in a fixed order: weibo, WeChat, Moments, more. The landscape list mirrors
     * it slot for slot, and updateShareIcons indexes both with the same i, so the two lists must
     * keep the same length and order.
     */
    private ArrayList<FrameButtonPair> portraitShareItems = null;
    private LinearLayout snsLayoutLandscape = null;
    private TextView hideAppTextLandscape = null;
    private ArrayList<FrameButtonPair> landscapeShareItems = null;
    private LinearLayout warningLayout = null;
    private TextView warningText = null;

    /**
     * Created in onCreate by setupOrientationListener, enabled in onResume and disabled in
     * onPause.
     */
    private OrientationEventListener orientationListener = null;

    private LinearLayout blackScreenLayout = null;


    /**
     * Copy of the player's current frame made by recreateBitmap, which recycles the previous copy
     * first; saveBitmap writes this copy to disk.
     */
    protected Bitmap mainBitmap = null;
    private boolean pendingUpdate = false;
    /**
     * Set by initProjectFolders in landscape-capable modes.
     */
    protected boolean isControlsLocked = false;
    /**
     * Set when the card is removed while its tab is shown in a landscape-capable mode, together
     * with the black screen and message 8966.
     */
    protected boolean isCancelled = false;
    /**
     * Positions that count against sharing and moving: checked items the adapter marks
     * share-restricted, plus checked items whose thumbnail failed to load. Any entry disables both
     * buttons. It is created in initGridView, so methods that use it need the grid built first.
     */
    protected ArrayList<Integer> selectedIds = null;
    /**
     * Latches after the first thumbnail load error posts 9053; nothing in this class resets it.
     */
    protected boolean exiting = false;
    /**
     * Latch so message 9139 goes out once for a missing current file, whichever of
     * onMainImageLoadDone, onResume and startVideoIfAvailable finds it first. The protect layer is
     * still raised on every finding, not only the first.
     */
    protected boolean missingFileHandled = false;

    /**
     * The single permission asked for in onCreate under request code 300.
     */
    private final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };











    private String pendingUploadPath = null;


    /**
     * Byte length of the file last prepared by sendShareRequest with a comment; File.length makes
     * it 0 if that file was missing.
     */
    public long fileSize = 0;
    /**
     * Set to 1 by handleMissingFile.
     */
    public int counter = 0;

    /**
     * A result is read differently depending on whether the busy layout is on screen when it
     * arrives. While busy, each status becomes one or more UI messages; once the busy layout is
     * gone, a result only lowers the protect layer and, when gridMode is positive, posts 9054 and
     * empties shareIds.
     */
    protected ShareHelper.ShareCallback shareCallback = new ShareHelper.ShareCallback() {
        @Override
        public void onShareResult(ShareResult result) {
            logMessage("ShareResultCallback result: " + result.status + " " + busyLayout.isShown(), 3);
            // View.isShown also needs every parent visible, so a busy layout inside a hidden
            // parent counts as not busy here.
            if (busyLayout.isShown()) {
                switch (result.status) {
                    // Status 0 sends the final percent first, 9054 follows with no delay, and 8977
                    // is delayed 500 ms, so 9054 is queued ahead of 8977.
                    case 0:
                        MessageBundle messageBundle1 = new MessageBundle(8976);
                        messageBundle1.putInt("percent", result.progress);
                        sendUiMessageEx(messageBundle1, 0);

                        sendUiMessageEx(new MessageBundle(8977), 500);

                        sendUiMessage(9054, 0);
                        break;
                    // Statuses 1 and 5 both post 8973 and nothing else.
                    case 1:
                        MessageBundle messageBundle = new MessageBundle(8973);
                        sendUiMessageEx(messageBundle, 0);
                        break;
                    case 5:
                        sendUiMessageEx(new MessageBundle(8973), 0);
                        break;
                    // Status 7 posts 8981 before the percent update, so 8981 is queued ahead of
                    // the first 8976 carrying this share's progress.
                    case 7:
                        sendUiMessage(8981, 0);

                        MessageBundle messageBundle5 = new MessageBundle(8976);
                        messageBundle5.putInt("percent", result.progress);
                        sendUiMessageEx(messageBundle5, 0);
                        break;
                    case 8:
                        sendUiMessageEx(new MessageBundle(8978), 0);
                        break;
                    // Any other status, such as 2 coming from the WeChat broadcast receiver, does
                    // nothing while the busy layout is up.
                    default:
                        break;
                }
            } else {
                // The layer is lowered for every status when not busy, including a success.
                setProtectLayoutVisible(false);
                // shareIds is cleared only when gridMode is positive; otherwise the list is left
                // as it is.
                if (viewState.gridMode > 0) {
                    sendUiMessage(9054, 0);
                    viewState.shareIds.clear();
                }
            }
        }
    };


    /**
     * Progress and success only count for the upload whose path equals viewState.sharePath. Start,
     * timeout, failure and cancel act for any path.
     */
    private com.zenrinex.sharewx.b.ShareCallback uploadListener = new com.zenrinex.sharewx.b.ShareCallback() {

        @Override
        public void onStart(String path) {
            logMessage("WxShare onPreExecuteUploader: " + path, 2);
            sendUiMessage(8981, 0);
        }

        @Override
        public void onProgress(String path, int progress) {
            logMessage("WxShare onExecuteProgressUpdate: " + progress + " , " + path, 2);
            // Progress for another path, such as an earlier upload still running, is dropped so it
            // cannot move the bar of the current share; shareToWechat sets sharePath before the
            // upload starts.
            if (path.equals(viewState.sharePath)) {
                MessageBundle messageBundle1 = new MessageBundle(8976);
                messageBundle1.putInt("percent", progress);
                sendUiMessageEx(messageBundle1, 0);
            }
        }

        @Override
        public void onSuccess(String path) {
            logMessage("WxShare onExecuteUploaderSuccess: " + path, 2);

            if (path.equals(viewState.sharePath)) {
                // Setting 100 also hides the cancel button before 8977 is posted.
                updateUploadProgress(true, 100);
                sendUiMessage(8977, 0);
            }
        }

        @Override
        public void onExists(String path) {
            logMessage("WxShare onExecuteUploaderTimeout: " + path, 2);
            sendUiMessage(8973, 0);
        }

        @Override
        public void onFailure(String path) {
            logMessage("WxShare onExecuteUploaderFail: " + path, 2);
            sendUiMessage(8973, 0);
        }

        @Override
        public void onCancel(String path) {
            logMessage("WxShare onExecuteUploaderCancel: " + path, 2);
            sendUiMessage(8978, 0);
        }
    };

    /**
     * WeChat's answer to a share (WXEntryActivity's broadcast: 0 shared, 1 denied, 2 cancelled,
     * else failed) is shown, then ends the share like the other share results.
     */
    private BroadcastReceiver shareResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ShareResult result = new ShareResult();
            // A broadcast without the extra counts as status 5: it shows the failure toast and,
            // while busy, posts 8973 through shareCallback.
            result.status = intent.getIntExtra("ShareResultCallback", 5);
            // Only 0 and 2 have strings of their own; 1 and every other value show the failure
            // text.
            showToast(getResources().getString(result.status == 0 ? R.string.share_result_done
                    : result.status == 2 ? R.string.share_result_cancelled : R.string.share_result_failed));
            // Handing the result on means the busy and not-busy rules of shareCallback apply to
            // this broadcast too.
            shareCallback.onShareResult(result);
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The share panel slides away first for every button, including ids that no case
            // matches.
            animateShareLayout(false);
            switch (v.getId()) {
                case R.id.IB_ui_Share_More_Button:
                case R.id.IB_ui_Share_More_Button_Landscape:
                    // The more button shares straight away through shareSelectedFiles; the protect
                    // layer raised here stays up until something lowers it, such as shareCallback
                    // when the busy layout is not shown.
                    setProtectLayoutVisible(true);
                    shareSelectedFiles();
                    break;
                case R.id.IB_ui_Share_Weibo_Button:
                case R.id.IB_ui_Share_Weibo_Button_Landscape:
                    // In mode 1059 only the current item (currentItem) is shared. In other modes the
                    // list is rebuilt from the checked grid items.
                    if (modeMain.getCurrentMode() == 1059) {
                        viewState.shareIds.clear();
                        viewState.shareIds.add(viewState.currentItem);
                    } else {
                        refreshCheckedItems();
                    }
                    // loadSharePreview only draws a picture for exactly one id, so a
                    // multi-selection opens the panel with no new preview.
                    loadSharePreview(viewState.shareIds);
                    // Index 0 picks the weibo texts and the 150-character limit; toggleShareLayout
                    // stores it in viewState.selectedIndex, which the text watcher reads to gate
                    // the post button.
                    toggleShareLayout(true, 0);
                    break;
                case R.id.IB_ui_Share_Wechat_Button:
                case R.id.IB_ui_Share_Wechat_Button_Landscape:
                    if (modeMain.getCurrentMode() == 1059) {
                        viewState.shareIds.clear();
                        viewState.shareIds.add(viewState.currentItem);
                    } else {
                        refreshCheckedItems();
                    }
                    loadSharePreview(viewState.shareIds);
                    toggleShareLayout(true, 1);
                    break;
                case R.id.IB_ui_Share_Moments_Button:
                case R.id.IB_ui_Share_Moments_Button_Landscape:
                    if (modeMain.getCurrentMode() == 1059) {
                        viewState.shareIds.clear();
                        viewState.shareIds.add(viewState.currentItem);
                    } else {
                        refreshCheckedItems();
                    }
                    loadSharePreview(viewState.shareIds);
                    toggleShareLayout(true, 2);
                    break;
                default:
                    break;
            }
        }
    };


    private StickyGridHeadersGridView.OnHeaderClickListener headerClickListener = new StickyGridHeadersGridView.OnHeaderClickListener() {
        @Override
        public void onHeaderClick(AdapterView<?> parent, View view, long id) {
            logMessage("click header " + id, 4);
            // Header clicks only act when the 1024 bit is allowed and gridMode is nonzero. The long
            // id is cast to int for the bundle.
            if (modeMain.checkKeyMask(1024L) && viewState.gridMode != 0) {
                MessageBundle messageBundle = new MessageBundle(9020);
                messageBundle.putInt("header id", (int) id);
                sendUiMessageEx(messageBundle, 0);
            }
        }
    };


    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            logMessage("ItemLongClick", 3);
            // The first long press switches the whole grid into selection mode, hides the shooting
            // button and shows the top bar; later long presses only toggle.
            if (viewState.gridMode != ThumbnailGridAdapter.MODE_SELECT) {
                viewState.gridMode = ThumbnailGridAdapter.MODE_SELECT;
                viewState.thumbnailAdapter.setMode(ThumbnailGridAdapter.MODE_SELECT);
                viewState.thumbnailAdapter.refresh();
                setNormalTopVisible(true);
                setActionButtonVisible(false);
            }
            // Runs in both cases, so the pressed item becomes the first selection when the mode
            // starts.
            toggleItemSelection(position);
            return true;
        }
    };


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            logMessage("click item " + position, 4);
            if (modeMain.checkKeyMask(1024L)) {
                // A positive gridMode means selection is active, so a tap toggles the item.
                // Otherwise the item opens only in mode 1040, with the protect layer raised first.
                if (viewState.gridMode > 0) {
                    toggleItemSelection(position);
                } else {
                    if (modeMain.getCurrentMode() == 1040) {
                        setProtectLayoutVisible(true);
                        MessageBundle messageBundle = new MessageBundle(8965);
                        messageBundle.putInt("SelectIndex", position);
                        sendUiMessageEx(messageBundle, 0);
                    }
                }
            }
        }
    };

    private View.OnClickListener multiViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Loop counter for the share check further down, declared before the switch.
            int index = 0;
            switch (v.getId()) {
                case R.id.IB_ui_multiview_btnCancel:
                    // 32768 is the same message the back key and the single view's return button
                    // post.
                    modeMain.sendUiMessage(32768, 0L);
                    break;
                case R.id.IB_ui_multiview_selectAll:
                    toggleSelectAll();
                    break;
                case R.id.IB_ui_multiview_btnMoveTab:
                    // mediaTab 1 and mediaTab 2 show different move dialogs. The dialog buttons map to 0
                    // (cancel) and 9045 or 9046 (ok). With no item selected, no dialog is shown.
                    if (viewState.mediaTab == 1) {
                        String message;
                        if (viewState.thumbnailAdapter.getSelectedCount() == 1) {
                            message = getResources().getString(R.string.single_move_to_sdcard_dialog);
                        } else {
                            if (viewState.thumbnailAdapter.getSelectedCount() <= 1) {
                                break;
                            }
                            message = getResources().getString(R.string.multi_move_to_sdcard_dialog);
                        }
                        DialogHelper.showTwoButtonDialog(context, true, true, false,
                                getResources().getString(R.string.move),
                                message,
                                new String[]{getResources().getString(R.string.cancel),
                                        getResources().getString(R.string.ok)},
                                new int[]{0, 9045});
                        break;
                    }
                    if (viewState.mediaTab == 2) {
                        String message;
                        if (viewState.thumbnailAdapter.getSelectedCount() == 1) {
                            message = getResources().getString(R.string.single_move_to_phone_dialog);
                        } else {
                            if (viewState.thumbnailAdapter.getSelectedCount() <= 1) {
                                break;
                            }
                            message = getResources().getString(R.string.multi_move_to_phone_dialog);
                        }
                        DialogHelper.showTwoButtonDialog(context, true, true, false,
                                getResources().getString(R.string.move),
                                message,
                                new String[]{getResources().getString(R.string.cancel),
                                        getResources().getString(R.string.ok)},
                                new int[]{0, 9046});
                    }
                    // Any other mediaTab value does nothing.
                    break;
                case R.id.IB_ui_multiview_btnShareTab:
                    if (viewState.thumbnailAdapter.getSelectedCount() < 1) {
                        showLongToast("Please choose least 1 Photo to share.");
                        break;
                    }
                    // The network is checked before shareIds is built, so the no-network dialog
                    // (code 12039) leaves the list as it was.
                    if (NetworkUtil.isNetworkAvailable(activity)) {
                        // shareIds is rebuilt from the adapter's checks in ascending index order,
                        // so the limits below meet the items in that order.
                        refreshCheckedItems();
                        int photoCount = 0;
                        int videoCount = 0;
                        // photos and videos can't be mixed: up to nine photos or a single video
                        for (; index < viewState.shareIds.size(); index++) {
                            // The checks run after each item, so the first offending item stops
                            // the loop. For example photo, photo, video fails at the third item
                            // with the mixed-media toast, while ten photos fail at the tenth with
                            // the nine-photo toast.
                            if (viewState.mediaItems.isVideo(viewState.shareIds.get(index).intValue())) {
                                videoCount++;
                            } else {
                                photoCount++;
                            }
                            // Every rejection clears shareIds and returns before the protect
                            // layer is raised. The mixed case waits 2000 ms, the count limits 2500
                            // ms.
                            if (videoCount > 0 && photoCount > 0) {
                                showLongToast(getResources().getString(R.string.cant_show_photo_video_description));
                                // Timer 4 is started with the toast; dismissWarning stops the same
                                // timer id.
                                DelayUtil.post(4, 2000);
                                viewState.shareIds.clear();
                                return;
                            }
                            if (photoCount > 9) {
                                showLongToast(getResources().getString(R.string.only_nine_photo_description));
                                DelayUtil.post(4, 2500);
                                viewState.shareIds.clear();
                                return;
                            }
                            // Two videos with no photos fail here at the second item; a single
                            // video passes.
                            if (videoCount > 1) {
                                showLongToast(getResources().getString(R.string.only_one_video_description));
                                DelayUtil.post(4, 2500);
                                viewState.shareIds.clear();
                                return;
                            }
                        }
                        // Only reached after every item passes. shareIds is emptied before 8975
                        // is sent.
                        setProtectLayoutVisible(true);
                        viewState.shareIds.clear();
                        sendUiMessage(8975, 0);
                        break;
                    }
                    DialogHelper.showOneButtonDialog(activity, true, true, false,
                            activity.getResources().getString(R.string.gallery_no_internet_title),
                            activity.getResources().getString(R.string.gallery_no_internet_description),
                            activity.getResources().getString(R.string.ok), 12039);
                    break;
                case R.id.IB_ui_multiview_btnDeleteTab:
                    modeMain.sendUiMessage(new MessageBundle(9001));
                    break;
                case R.id.IB_ui_ShootingModeButton:
                    modeMain.sendUiMessage(8448, 0L);
                    break;
                default:
                    logMessage("Error Button", 3);
                    break;
            }
        }
    };

    private LinearLayout backBar = null;
    private GalleryDisplay galleryDisplay = null;
    private LinearLayout folderLayout = null;
    private SingleHorizontalScrollView thumbnailScroller = null;
    private LinearLayout pagerLayout = null;
    /**
     * Found in initVideoPlayer; pauseVideo, stopVideo, destroyVideo and getVideoPlayerMode check
     * it for null, while the other player helpers call it directly.
     */
    private SphericalVideoPlayer videoPlayer = null;
    /**
     * Shared by every progress display and the upload progress; several checks read its status
     * text to tell which task is running, and the protect popup is anchored on it.
     */
    private LinearLayout busyLayout = null;
    private ImageView busyIcon = null;
    private TextView statusText = null;
    private Button confirmButton = null;


    private LinearLayout singleViewTopLayout = null;
    private ImageButton backButton = null;
    private TextView informationText = null;
    private ImageButton shareButton = null;
    private ImageButton moreTabButton = null;
    private FrameLayout prevNextLayout = null;
    private ImageButton previousButton = null;

    private ImageButton nextButton = null;
    private Space spacer = null;
    private LinearLayout bottomNormalLayout = null;
    private ImageButton viewTypeButton = null;
    private ImageButton snapshotButton = null;
    private ImageButton editButton = null;
    private ImageButton dragButton = null;
    private TextView viewTypeText = null;
    private TextView snapshotText = null;
    private TextView editLabel = null;
    private TextView dragText = null;
    private LinearLayout viewTypeLayout = null;
    private LinearLayout snapshotLayout = null;
    private LinearLayout editLayout = null;
    private LinearLayout dragLayout = null;
    private LinearLayout moreSettingLayout = null;
    private ImageButton moreSettingReturnButton = null;
    private ListView moreSettingListView = null;
    private TextView moreSettingTitleText = null;
    /**
     * Built in initMoreSettingPanel. Tab changes and setOverlayVisible switch its mode, and it
     * holds the VR switch that the orientation code reads.
     */
    private MoreSettingAdapter moreSettingAdapter = null;
    private FrameLayout overlayFrame = null;

    protected boolean hasPlayed = false;
    protected boolean isPlayerPrepared = false;

    /**
     * acquireWakeLock releases any older lock before taking a new one; onDestroy releases it in
     * landscape-capable modes.
     */
    protected PowerManager.WakeLock wakeLock = null;

    private GalleryDisplay.CurrentImageListener currentImageListener = new GalleryDisplay.CurrentImageListener() {
        @Override
        public void onCurrentImgChanged(int curIdx, Bitmap bgOld) {
            logMessage("onCurrentImgChanged " + curIdx + " " + bgOld, 4);
            // Only the index is passed on; the old bitmap is logged and dropped.
            MessageBundle messageBundle = new MessageBundle(9100);
            messageBundle.putInt("update index", curIdx);
            sendUiMessageEx(messageBundle, 0);
        }
    };

    private GalleryDisplay.MainImageLoadListener mainImageLoadListener = new GalleryDisplay.MainImageLoadListener() {
        @Override
        public void onMainImageLoadDone(int imgId, Bitmap bg) {
            logMessage("onMainImageLoadDone " + imgId + " " + viewState.currentItem, 3);
            // With mediaTab 3, the protect layer is dropped only when the current item does not
            // report as loaded.
            if (viewState.mediaTab == 3 && !galleryDisplay.isLoaded(viewState.currentItem)) {
                setProtectLayoutVisible(false);
            }
            // Only the two single-item modes check whether the loaded item's file has vanished
            // from disk.
            if (modeMain.getCurrentMode() == 1059
                    || modeMain.getCurrentMode() == 1056) {
                int currentItem = viewState.currentItem;
                // the current item's file is not on disk yet
                if (imgId == currentItem && !new File(viewState.mediaItems.getFilePath(currentItem)).exists()) {
                    setProtectLayoutVisible(true);
                    if (!missingFileHandled) {
                        missingFileHandled = true;
                        sendUiMessage(9139, 0);
                    }
                }
            }
            // 9099 is posted for every load, including one that just raised the protect layer, and
            // carries the bitmap wrapped for the bundle.
            MessageBundle message = new MessageBundle(9099);
            message.putInt("update index", imgId);
            message.putObject("update bitmap", new MessageBundle.BitmapValue(bg));
            sendUiMessageEx(message, 0);
        }

    };

    private SphericalVideoPlayer.PlayerControlListener playerControlListener = new SphericalVideoPlayer.PlayerControlListener() {
        @Override
        public void onPlayerControl(int type) {
            // Type 0 cycles the view type, 1 mirrors the snapshot button with the same 51 MB
            // free-space check, 2 posts 8465, 3 posts the drag message 9092 and 4 posts the back
            // message 32768.
            switch (type) {
                case 0:
                    updateViewType(true);
                    break;
                case 1:
                    if (hasLowDownloadSpace()) {
                        setMemoryFullPopupShown(true);
                    } else if (!isProtectLayoutShowing()) {
                        setProtectLayoutVisible(true);
                        sendAidMessage(20501, 0);
                    }
                    break;
                case 2:
                    sendUiMessage(8465, 0);
                    break;
                case 3:
                    logMessage("MediaControllerAdditionalButton_Drag", 2);
                    sendUiMessage(9092, 0);
                    break;
                case 4: {
                    sendUiMessage(32768, 0);
                    break;
                }
                default:
                    break;
            }
            // Runs after every type, even an unknown one, so the bottom labels are redrawn from
            // viewState each time.
            updateModeButtons();
        }
    };


    //Forwards the 360 player's status to the UI mode.
    private SphericalVideoPlayer.StatusListener videoStatusListener = new SphericalVideoPlayer.StatusListener() {
        @Override
        public void onStatusChanged(int status) {
            logMessage("ReturnVideoStatus " + status, 0);
            MessageBundle msgEx = new MessageBundle(9097);
            msgEx.putInt("360PlayerStatus", status);
            sendUiMessageEx(msgEx, 0L);
        }
    };

    //Handles clicks on the single view's layout areas (view type, snapshot, drag, edit).
    private View.OnClickListener singleViewLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.LL_ui_singleview_LayoutViewType:
                    // Each action is ignored while the protect layer is up, so a tap cannot queue
                    // a second request behind a pending one.
                    if (!isProtectLayoutShowing()) {
                        updateViewType(true);
                    }
                    break;
                case R.id.LL_ui_singleview_LayoutSnapshot:
                    if (!isProtectLayoutShowing()) {
                        if (hasLowDownloadSpace()) {
                            setMemoryFullPopupShown(true);
                            break;
                        }
                        // The parameter means disable: true dims and disables view type, snapshot
                        // and edit until something calls it with false.
                        setBottomControlsEnabled(true);
                        setProtectLayoutVisible(true);
                        sendAidMessage(20501, 0L);
                    }
                    break;
                case R.id.LL_ui_singleview_LayoutDrag:
                    if (!isProtectLayoutShowing()) {
                        sendUiMessage(9092, 0L);
                    }
                    break;
                case R.id.LL_ui_singleview_LayoutEdit:
                    if (!isProtectLayoutShowing()) {
                        // Edit needs twice the file size plus 50 MB free, a test that grows with
                        // the file, unlike the snapshot's fixed 51 MB.
                        if (hasInsufficientSpaceForFile()) {
                            setMemoryFullPopupShown(true);
                            break;
                        }
                        setProtectLayoutVisible(true);
                        // The optimizing text also sets viewState.locked.
                        setOptimizingProgress(true);
                        sendAidMessage(20511, 0L);
                    }
                    break;
                default:
                    logMessage("error press", 3);
                    break;
            }
        }
    };

    //Handles clicks on the single view's buttons.
    private View.OnClickListener singleViewButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            logMessage("GallerySingle_ButtonOnClickListener: " + view.getId(), 3);
            switch (view.getId()) {
                case R.id.B_ui_MemoryFullConfirm:
                    setMemoryFullPopupShown(false);
                    break;
                case R.id.IB_ui_singleview_btnReturn:
                    logMessage("MSG_KEY_BACK", 3);
                    setProtectLayoutVisible(true);
                    modeMain.setKeyMask(268435455L);
                    sendUiMessage(32768, 0L);
                    break;
                case R.id.IB_ui_singleview_btnShareTab:
                    // Unlike the grid share button, this skips the photo and video limits; 8975 is
                    // posted straight after the network check.
                    if (NetworkUtil.isNetworkAvailable(activity)) {
                        setProtectLayoutVisible(true);
                        sendUiMessage(8975, 0);
                        break;
                    }
                    DialogHelper.showOneButtonDialog(activity, true, true, false,
                            activity.getResources()
                            .getString(R.string.gallery_no_internet_title),
                            activity.getResources()
                            .getString(R.string.gallery_no_internet_description),
                            activity.getResources().getString(R.string.ok), 12039);
                    break;
                case R.id.IB_ui_singleview_btnMoreTab:
                    if (!isProtectLayoutShowing()) {
                        setMoreSettingVisible(true);
                        // Everything else is hidden while the panel is open; its return button
                        // below brings the widgets back.
                        showAllWidgets(false);
                    }
                    break;
                case R.id.IB_ui_singleview_MoreSettingReturn:
                    showAllWidgets(true);
                    // Hides the panel directly rather than through setMoreSettingVisible; the
                    // effect is the same.
                    moreSettingLayout.setVisibility(View.INVISIBLE);
                    break;
                case R.id.IB_ui_singleview_Previous:
                    // Navigation waits until the current item reports loaded and no layer is up.
                    // Modes other than 1059 and 1056 only close the more panel.
                    if (galleryDisplay.isLoaded(viewState.currentItem) && !isProtectLayoutShowing()) {
                        int mode = modeMain.getCurrentMode();
                        if (mode == 1059) {
                            sendUiMessage(9093, 0L);
                        } else if (mode == 1056) {
                            sendUiMessage(9124, 0L);
                        }
                        setMoreSettingVisible(false);
                    }
                    break;
                case R.id.IB_ui_singleview_Next:
                    if (galleryDisplay.isLoaded(viewState.currentItem) && !isProtectLayoutShowing()) {
                        int mode = modeMain.getCurrentMode();
                        if (mode == 1059) {
                            sendUiMessage(9094, 0L);
                        } else if (mode == 1056) {
                            sendUiMessage(9126, 0L);
                        }
                        setMoreSettingVisible(false);
                    }
                    break;
                case R.id.IB_ui_singleview_btnViewType:
                    if (!isProtectLayoutShowing()) {
                        updateViewType(true);
                    }
                    break;
                case R.id.IB_ui_singleview_btnSnapshot:
                    if (!isProtectLayoutShowing()) {
                        if (hasLowDownloadSpace()) {
                            setMemoryFullPopupShown(true);
                            break;
                        }
                        setBottomControlsEnabled(true);
                        setProtectLayoutVisible(true);
                        sendAidMessage(20501, 0L);
                    }
                    break;
                case R.id.IB_ui_singleview_btnDrag:
                    if (!isProtectLayoutShowing()) {
                        sendUiMessage(9092, 0L);
                    }
                    break;
                case R.id.IB_ui_singleview_btnEdit:
                    if (!isProtectLayoutShowing()) {
                        if (hasInsufficientSpaceForFile()) {
                            setMemoryFullPopupShown(true);
                            break;
                        }
                        setProtectLayoutVisible(true);
                        setOptimizingProgress(true);
                        sendAidMessage(20511, 0L);
                    }
                    break;
                default:
                    logMessage("error press", 3);
                    break;
            }
        }
    };

    /**
     * Every line is tagged with the class name; the level is passed through unchanged.
     */
    private void logMessage(String message, int level) {
        Logger.log("UI_PhoneGalleryController", message, level);
    }

    /**
     * Posts the message to the UI mode. Logs an error if the mode controller is missing.
     */
    @Override
    public void sendUiMessage(int messageId, long delayMs) {
        if (modeMain != null) {
            modeMain.sendUiMessageEx(new MessageBundle(messageId), delayMs);
        } else {
            logMessage("SendUiMsg error!! Msg=" + messageId,0);
        }
    }

    /**
     * Posts the bundle-based message to the UI mode. Logs an error if the mode
     * controller is missing.
     */
    @Override
    public void sendUiMessageEx(MessageBundle msgEx, long delayMs) {
        if (modeMain != null) {
            modeMain.sendUiMessageEx(msgEx, delayMs);
        } else {
            logMessage("SendUiMsg error!! MsgEx="+ msgEx.getMessage().what,0);
        }
    }

    /**
     * Posts the message to the AID mode. Logs an error if the mode controller is missing.
     */
    @Override
    public void sendAidMessage(int messageId, long delayMs) {
        if (modeMain != null) {
            modeMain.sendAidMessage(messageId, delayMs);
        } else {
            logMessage("UI_SendAidMsg error!!",0);
        }
    }

    /**
     * Posts the bundle-based message to the AID mode.
     */
    @Override
    public void sendAidMessageEx(MessageBundle msg, long delayMs) {
        if (modeMain != null) {
            modeMain.sendAidMessageEx(msg, delayMs);
        } else {
            logMessage("UI_SendAidMsg error!!",0);
        }
    }

    /**
     * @return true if the screen was wider than high at creation
     */
    @Override
    public boolean isLandscape() {
        // vrOrientation also changes in toggleVrMode and on every configuration change, so this
        // reflects the latest of those, not only the screen shape at creation.
        return vrOrientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onBackPressed() {
        // Back works only when bit 1 of the key mask is allowed and no protect layer is up;
        // otherwise the press is swallowed and the activity stays.
        if(modeMain.checkKeyMask(1L) && !isProtectLayoutShowing())
            sendUiMessage(32768, 0);
    }

    //Quits the app when pressed twice within two seconds; shows a hint on the first press.
    public void handleQuitPress() {
        // The gap is measured against the last recorded press. Presses at 0 ms and 1500 ms quit
        // with 12032; presses at 0 ms and 2500 ms show the hint twice.
        if (System.currentTimeMillis() - modeMain.appState.exitState.lastBackPressTime > 2000L) {
            Toast.makeText(this, R.string.press_again_to_quit, Toast.LENGTH_SHORT).show();
            // Kept in modeMain's app state rather than in a field of this activity.
            modeMain.appState.exitState.lastBackPressTime = System.currentTimeMillis();
        } else {
            sendUiMessage(12032, 0L);
        }
    }

    /**
     * Messages from the AID mode are forwarded to {@link GalleryAdapter}.
     */
    @Override
    public void handleAidMessage(Message msg) {
        logMessage("AidServer_Handler:"+ "0x" + Integer.toHexString(msg.what),3);
        galleryAdapter.handleAidMessage(msg);
    }




    /**
     * Reads the screen size, enters the gallery or 360 player mode given by the
     * "mode" extra, sets up sharing and asks for the storage permission if needed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logMessage("ACTIVITY_CREATE",3);
        // The Application object doubles as the mode controller, and init runs before any message
        // can be posted.
        modeMain = ((UI_ModeMain) getApplication());
        modeMain.init();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        // Fills the same metrics object with the default display's values.
        defaultDisplay.getMetrics(metrics);
        screenWidth =metrics.widthPixels;
        screenHeight =metrics.heightPixels;
        logMessage("ulScreenWidth: "+ screenWidth +" ,ulScreenHeight: " + screenHeight,3);
        // Both branches load the same layout; only vrOrientation differs.
        if(screenHeight>screenWidth){
            vrOrientation = Configuration.ORIENTATION_PORTRAIT;
            setContentView(R.layout.ui_gallery_mode);
        }else{
            vrOrientation = Configuration.ORIENTATION_LANDSCAPE;
            setContentView(R.layout.ui_gallery_mode);
        }

        galleryAdapter = new GalleryAdapter(this);
        galleryState = modeMain.appState.sessionState;
        galleryState.count = 0;
        viewState = modeMain.appState.sessionState.viewState;

        int mode = getIntent().getIntExtra("mode",-1);
        logMessage("mode 111 "+mode,3);
        // Both branches swap when needed so screenWidth holds the shorter side: a 1920x1080
        // landscape start becomes width 1080 and height 1920.
        if(mode==1056){
            if(screenWidth>screenHeight){
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
            modeMain.setMode(1056,this);
            overlayFrame = findViewById(R.id.FL_ui_singleview_SingleViewPlayerLayout);
            overlayFrame.setVisibility(View.VISIBLE);
        }else{
            if(screenWidth>screenHeight){
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
            // The grid mode is held in sensor portrait, while the 1056 branch leaves orientation
            // to the orientation listener.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            modeMain.setMode(1040,this);
            viewState.prepared = false;
        }


        // The receiver listens for the "ShareResultCallback" action for the whole life of the
        // activity and is removed in onDestroy.
        requestSender = new ShareHelper();
        requestSender.attach(this);
        requestSender.setCallback(shareCallback);
        LocalBroadcastManager.getInstance(this).registerReceiver(shareResultReceiver, new IntentFilter("ShareResultCallback"));

        setupOrientationListener();
        initBlackScreenLayout();
        // The black screen covers the layout from the start; this method does not hide it again.
        setBlackScreenVisible(true);
        // Indexing (AID 20499) starts here only with the permission already granted; otherwise it
        // waits for onRequestPermissionsResult.
        if (viewState.showControls) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, storagePermissions,300);
            } else {
                sendAidMessage(20499, 0);
            }
        }
        viewState.finished = false;
        // The key mask is set to 1, the bit onBackPressed checks, before 12033 is posted.
        modeMain.setKeyMask(1L);
        MessageBundle msgEx = new MessageBundle(12033);
        msgEx.putInt("mode",mode);
        // Delayed 200 ms and carries the launch mode, -1 when the extra is absent.
        sendUiMessageEx(msgEx, 200);
    }

    /**
     * The storage permission asked for in onCreate (request 300) is granted: index the media.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result from an interrupted request, leaves the media unindexed;
        // nothing asks again here.
        if (requestCode == 300 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendAidMessage(20499, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the 1059 player checks whether its file vanished while the activity was in the
        // background.
        if(videoPlayer != null && modeMain.getCurrentMode() == 1059) {
            checkVideoFileExists();
        }
        if(galleryDisplay != null) {
            galleryDisplay.onActivityResume();
        }

        // 12034 to 12037 follow resume, pause, stop and destroy in that order, each carrying mode
        // 1024.
        MessageBundle msgEx = new MessageBundle(12034);
        msgEx.putInt("mode",1024);
        sendUiMessageEx(msgEx, 0);
        setOrientationListenerEnabled(true);
    }


    /**
     * Pauses the video player and the gallery display and notifies the UI mode.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(videoPlayer != null && modeMain.getCurrentMode() == 1059) {
            if (!viewState.finished){
                // Position and view parameters are saved only for a video that has not finished.
                saveVideoPosition();
                syncSphericalParameter();
            }
            if(videoPlayer.isPlaying()){
                // pauseVideo then resumeVideo: the second call only refreshes the play button, so
                // the video stays paused with an icon that matches.
                pauseVideo();
                resumeVideo();
            }
        }
        // The mode controller is told about the pause only when gridMode is exactly 1.
        if(viewState.gridMode == 1)
            sendUiMessage(8980, 0);
        if(galleryDisplay != null) {
            galleryDisplay.onActivityPause();
        }
        MessageBundle msgEx = new MessageBundle(12035);
        msgEx.putInt("mode",1024);
        sendUiMessageEx(msgEx, 0);
        setOrientationListenerEnabled(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        MessageBundle msgEx = new MessageBundle(12036);
        msgEx.putInt("mode",1024);
        sendUiMessageEx(msgEx, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logMessage("onDestroy",3);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shareResultReceiver);

        // appState.destroyed makes this cleanup run once; a later destroy only logs. The grid is
        // released each time it runs, the gallery tasks and wake lock only in landscape-capable
        // modes.
        if(!modeMain.appState.destroyed) {
            releaseGridView();
            if (ModeUtil.supportsLandscape(modeMain.getCurrentMode())) {
                cancelGalleryTasks();
                releaseWakeLock();
            }
            modeMain.appState.destroyed = true;

            MessageBundle msgEx = new MessageBundle(12037);
            msgEx.putInt("mode",1024);
            sendUiMessageEx(msgEx, 0);
        }else {
            logMessage("onDestroy in a strange situation",0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logMessage("onActivityResult requestCode:"+requestCode,3);

        // Code 1 posts 32768 once or twice and then 8979, code 2 is ignored, and any other code
        // posts 8979 and goes to the share helper.
        switch (requestCode) {
            case 1:
                logMessage("START_ACTIVITY_FOR_RESULT_SHARE_BACK:"+requestCode,3);
                // When gridMode is above zero, 32768 is posted twice in total.
                if(viewState.gridMode >0)
                    sendUiMessage(32768, 0);
                viewState.shareIds.clear();
                sendUiMessage(32768, 0);
                sendUiMessage(8979,0);
                break;
            case 2:
                break;
            default:
                sendUiMessage(8979,0);
                requestSender.onActivityResult(requestCode, resultCode, data, context);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Messages are forwarded to {@link GalleryAdapter#handleMessage(Message)}.
     */
    @Override
    public void handleMessage(Message msg) {
        galleryAdapter.handleMessage(msg);
    }

    /**
     * Initializes all views once, shows or hides the SD card tab depending on the
     * storage path, and restores the scanning and protect layouts.
     */
    protected void initUi() {
        logMessage("InitAllUiWidget",4);
        if (fullscreen == false) {
            // init all the views first
            initAllViews();
            initSingleView();
            fullscreen = true;
        }
        // No SD path hides the SD tab and turns prompts off; a card present shows the tab again.
        if (getStoragePath()==null){
            canShowPrompt = false;
            setTabLayoutVisible(false);
        }
        else{
            canShowPrompt = true;
            setTabLayoutVisible(true);

        }
        // showControls is one-shot: the same flag let onCreate start indexing, it brings up the
        // scanning layer here if a scan or exit was pending, and it is then cleared.
        if (viewState.showControls) {
            if (busyFlag || exitFlag) {
                setScanningProgress(true);
                setProtectLayoutVisible(true);
            }
            // reset flags
            viewState.showControls = false;
        }


        // showHints, set when a card is removed, makes initUi set up the card paths again; it is
        // not cleared here.
        if (viewState.showHints) {
            initStoragePaths();
        }
    }

    private void initTabLayout(){
        tabLayout = findViewById(R.id.TL_ui_multiview_HeaderTabLayout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);


        // Tabs are added as phone, SD, album; positions 0, 1 and 2 line up with mediaTab 1, 2 and
        // 3 in restoreTabSelection.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.phone));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.sdcard));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.my_album));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The grid's current fling is stopped before the tab switches.
                if(gridView != null)
                    gridView.fling(0);
                switch (tab.getPosition()){
                    case 0:
                        // Tab changes post 9040, 9041 or 9042 after 50 ms; the SD and album tabs
                        // first switch the more-setting adapter to mode 1 or 2, while tab 0 leaves
                        // it as it is.
                        modeMain.sendUiMessage(9040,50);
                        break;
                    case 1:
                        moreSettingAdapter.setMode(1);
                        moreSettingAdapter.refresh();
                        modeMain.sendUiMessage(9041,50);
                        break;
                    case 2:
                        moreSettingAdapter.setMode(2);
                        moreSettingAdapter.refresh();
                        modeMain.sendUiMessage(9042,50);
                        break;
                }
                logMessage("TabLayout:"+tab.getPosition(),2);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }


    //Hides the soft keyboard of the focused view; with no view focused there is nothing to hide.
    protected void hideKeyboard() {

        if (activity.getCurrentFocus() != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);

    }

    /**
     * canShowPrompt always follows the argument. With mediaTab 3, the helper stays in mode 2 and the
     * bottom bar is left as it is.
     */
    protected void setOverlayVisible(boolean visible){
        canShowPrompt = visible;
        if (viewState.mediaTab != 3){
            if (visible){
                moreSettingAdapter.setMode(0);
                moreSettingAdapter.refresh();
            }else{
                moreSettingAdapter.setMode(3);
                moreSettingAdapter.refresh();
            }
            setBottomBarVisible(visible);
        }else{
            moreSettingAdapter.setMode(2);
            moreSettingAdapter.refresh();
        }
    }

    protected void setTabLayoutVisible(boolean visible){
        if(tabLayout != null) {
            // The TabLayout's first child is its tab strip, and index 1 there is the second tab
            // added in initTabLayout, the SD tab. Hiding the view hides the tab without removing
            // it, so positions stay 0, 1 and 2.
            View tab = ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(1);
            if (visible) {
                tab.setVisibility(View.VISIBLE);
            } else {
                tab.setVisibility(View.GONE);
            }
            if (!visible) {
                // In grid mode 1040 with the SD or album tab shown, selection falls back to tab 0,
                // whose listener posts 9040 when the selection actually changes.
                if (modeMain.getCurrentMode() == 1040) {
                    if (viewState.mediaTab == 2 || viewState.mediaTab == 3) {
                        tabLayout.getTabAt(0).select();
                    }
                }
            }
        }
    }

    /**
     * mediaTab 1, 2 and 3 select tabs 0, 1 and 2 and post the matching message; mediaTab 3 also hides
     * the bottom bar. Any other mediaTab selects tab 0 and posts nothing.
     */
    protected void restoreTabSelection(){
        int tabIndex = 0;
        switch (viewState.mediaTab) {
            case 1:
                sendUiMessage(9040, 0);
                break;
            case 2:
                tabIndex = 1;
                sendUiMessage(9041, 0);
                break;
            case 3:
                setBottomBarVisible(false);
                sendUiMessage(9042, 0);
                tabIndex = 2;
                break;
        }
        tabLayout.getTabAt(tabIndex).select();

    }

    /**
     * The stored location defaults to 0 when unset. Location 0 maps to mediaTab 1 and 1 to mediaTab 2;
     * other values leave mediaTab unchanged before the tab is restored.
     */
    protected void restoreStoreLocation(){
        CameraSettings.setStoreLocation(PrefsProvider.getPreferences(modeMain).getInt("storeLocation", 0));
        switch (CameraSettings.getStoreLocation()) {
            case 0:
                viewState.mediaTab = 1;
                break;
            case 1:
                viewState.mediaTab = 2;
                break;
        }
        restoreTabSelection();
    }

    protected void setBottomBarVisible(boolean visible){
        if (visible){
            moveTabButton.setVisibility(View.VISIBLE);
            moveAndShareSpace.setVisibility(View.VISIBLE);
        }else{
            moveTabButton.setVisibility(View.GONE);
            moveAndShareSpace.setVisibility(View.GONE);
        }
    }

    private void initShootingButton(){
        actionButton = findViewById(R.id.IB_ui_ShootingModeButton);
        actionButton.setBackgroundResource(R.drawable.gallery_nxn_shootingmode);

        actionButton.setOnClickListener(multiViewClickListener);
    }



    /**
     * initialize the ui layout of gallery
     */
    private void initAllViews() {
        logMessage("InitAllUiWidget",4);
        // Order matters where one step uses another's views: setProtectLayoutVisible needs
        // busyLayout from initBusyLayout and confirmPopup from initPopupWindow, so it cannot be
        // called until both have run.
        initTabLayout();
        initShootingButton();
        initNormalTopLayout();
        initNoFileView();
        initShareViews();
        initWarningLayout();
        initBusyLayout();
        initPopupWindow();
        initShareOnWeiboViews();


    }

    //Opens the Weibo app using its package launch intent.
    protected void openWeibo(){
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.sina.weibo");
        startActivity(launchIntent);
    }

    protected void hideKeyboardIfShown(){
        // Same as hideKeyboard, but also checks that the input method service is present.
        if(activity.getCurrentFocus() !=null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm !=null)
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }
    protected LinearLayout bottomSelectLayout = null;
    private LinearLayout bottomButtonLayout = null;

    protected void initShareOnWeiboViews() {
        shareOnWeiboLayout = findViewById(R.id.LL_ui_Gallery_ShareOnWeibo_Layout);
        shareOnWeiboLayout.setVisibility(View.INVISIBLE);

        shareOnWeiboBackButton = findViewById(R.id.IB_ui_ShareOnWeibo_Back_Button);
        postButtonBackground = findViewById(R.id.LL_ui_ShareOnWeibo_Post_BG);
        postButton = findViewById(R.id.B_ui_ShareOnWeibo_Post_Button);
        sharePhotoView = findViewById(R.id.IV_Share_OnWeibo_Photo);
        commentCounterText = findViewById(R.id.TV_ui_Gallery_ShareOnWeiboEditCounter);
        commentInput = findViewById(R.id.ET_ui_Gallery_ShareOnWeiboEditText);
        shareTitleText = findViewById(R.id.TV_ui_ShareOnWeibo_Title);

        // Resource 0 clears any picture left from an earlier share.
        sharePhotoView.setImageResource(0);

        // [draw icons]
        shareOnWeiboBackButton.setImageResource(R.drawable.settings_top_back);
        // [set on click listener]
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });
        commentInput.addTextChangedListener(new TextWatcher() {
            // The counter shows the GBK byte length over 150, so each Chinese character counts
            // two: "你好ab" shows 6/150. The 150 stays even in the WeChat layouts, whose length
            // filter is 32 characters.
            private int selectionStart;
            private int selectionEnd;
            private int maxLength = 150;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The WeChat indexes 1 and 2 allow an empty comment; weibo (0) and any other index
                // need at least one character.
                switch (viewState.selectedIndex) {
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
                // The selection is captured before the watcher detaches and restored after, so
                // updating the counter does not move the cursor.
                selectionStart = commentInput.getSelectionStart();
                selectionEnd = commentInput.getSelectionEnd();

                // detach while updating the counter so this watcher is not re-entered
                commentInput.removeTextChangedListener(this);
                int strLength = byteLength(s.toString());

                commentCounterText.setText(Integer.toString(strLength) + "/" + maxLength);
                // Only the start is restored, so a range selection collapses to its start.
                commentInput.setSelection(selectionStart);
                commentInput.addTextChangedListener(this);
            }

            private int byteLength(String str) {
                int byteLength = 0;

                try {
                    // On an encoding failure the count falls back to 0.
                    byteLength = str.getBytes("GBK").length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return byteLength;
            }
        });
        shareOnWeiboBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the panel slides out it is already disabled, so a second tap reaches
                // toggleShareLayout(false) and does nothing.
                if (isBottomLayoutVisible()) {
                    View view = getCurrentFocus();

                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                    toggleShareLayout(false, -1);

                    if (modeMain.getCurrentMode() == 1059) {
                        showAllWidgets(true);
                    }
                }
            }
        });
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting is left to message 8972; sendShareRequest and shareToWechat read the
                // comment from commentInput when they run.
                MessageBundle messageBundle = new MessageBundle(8972);
                sendUiMessageEx(messageBundle, 0);
            }
        });// Button click listener setting
        shareOnWeiboLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                // A touch anywhere on the panel hides the keyboard, makes the panel focusable and
                // moves focus to the comment box; returning true keeps the touch from the views
                // beneath.
                shareOnWeiboLayout.setFocusable(true);
                shareOnWeiboLayout.setFocusableInTouchMode(true);
                commentInput.requestFocus();

                return true;
            }
        });
    }

    protected void initWarningLayout() {
        warningLayout = findViewById(R.id.LL_Phone_Gallery_Warning_Layout);
        warningText = findViewById(R.id.TV_Phone_Gallery_Warning_Content);

        // Consumes every touch so the warning blocks the screen beneath while shown.
        warningLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }// on touch listener
        });
    }

    protected void toggleWarning(boolean show, String message) {
        int densityValue = CameraSettings.getScreenSizeLevel();

        if (show) {
            // Showing fades alpha from 0 to 1 over 500 ms; hiding fades back and turns the layout
            // invisible only when the fade ends.
            ObjectAnimator aniFadeIn = ObjectAnimator.ofFloat(warningLayout, "alpha", 0f, 1f);
            aniFadeIn.setDuration(500);
            aniFadeIn.start();

            warningLayout.setVisibility(View.VISIBLE);
            warningText.setText(message);
            DimensionBuilder builder = new DimensionBuilder(14).setLeftMargin((int) (14 * 0.85)).setRightMargin((int) (14 * 0.9)).setIconSize((int) (14 * 0.9));
            warningText.setTextSize(builder.getDimension(densityValue));
        } else {
            ObjectAnimator aniFadeOut = ObjectAnimator.ofFloat(warningLayout, "alpha", 1f, 0f);
            aniFadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (warningLayout != null) {
                        warningLayout.setVisibility(View.INVISIBLE);
                    }
                }
            });
            aniFadeOut.setDuration(500);
            aniFadeOut.start();
        }

    }

    protected void dismissWarning() {
        toggleWarning(false, "");
        // Stops timer 4, the id the share checks start after their toasts.
        DelayUtil.stopTimer(4);
    }

    protected void toggleShareLayout(boolean show, int selectedIndex) {
        if (show) {
            // The index is stored before setText below because setText fires onTextChanged, which
            // reads viewState.selectedIndex to decide whether the post button is enabled.
            viewState.selectedIndex = selectedIndex;
            // slide in from the right
            shareOnWeiboLayout.setEnabled(true);
            // The panel slides in from 1600 px to the right over 300 ms.
            ObjectAnimator animator = ObjectAnimator.ofFloat(shareOnWeiboLayout, "translationX", 1600f, 0f);
            animator.setDuration(300);
            animator.start();

            // ui stuff refreshing
            switch (selectedIndex) {
                case 0:
                    shareTitleText.setText(R.string.share_on_weibo);
                    commentInput.setHint(R.string.share_on_weibo_write_something);
                    commentInput.setText(R.string.share_on_weibo_default_content);
                    // A length filter also applies to setText, so the weibo default text is cut to
                    // 150 characters if longer. Both WeChat layouts cap input at 32 and start
                    // empty.
                    commentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
                    break;

                case 1:
                    shareTitleText.setText(R.string.share_on_wechat);
                    commentInput.setHint(R.string.share_on_wechat_hint);
                    commentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
                    commentInput.setText("");
                    break;

                case 2:
                    shareTitleText.setText(R.string.share_on_moments);
                    commentInput.setHint(R.string.share_on_wechat_hint);
                    commentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
                    commentInput.setText("");
                    break;
            }
            // The cursor goes to the end of whatever text was set.
            commentInput.setSelection(commentInput.getText().toString().length());
            shareOnWeiboLayout.setVisibility(View.VISIBLE);
            commentInput.clearFocus();
            // Enabled even when the text is empty; the watcher re-evaluates only on the next edit.
            updateShareButton(true);
            hideKeyboardIfShown();
        } else {
            // isEnabled doubles as the panel's open flag: set true on show, false when hiding
            // starts, and checked again when the slide ends.
            if (shareOnWeiboLayout.isEnabled()) {
                shareOnWeiboLayout.setEnabled(false);
                ObjectAnimator outAnimator = ObjectAnimator.ofFloat(shareOnWeiboLayout, "translationX", 0f, 1600f);
                outAnimator.setDuration(300);
                outAnimator.start();
                outAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Visibility and the preview bitmap are cleared only when the slide-out
                        // ends, so the panel stays drawn while it moves; a panel shown again
                        // meanwhile keeps both.
                        if (!shareOnWeiboLayout.isEnabled()) {
                            shareOnWeiboLayout.setVisibility(View.INVISIBLE);
                            sharePhotoView.setImageBitmap(null);
                        }
                    }
                });
            }
        }
    }

    private void updateShareButton(boolean canUpdate) {
        // postButton is null until initShareOnWeiboViews has run.
        if (postButton != null) {
            postButton.setEnabled(canUpdate);

            if (canUpdate) {
                postButtonBackground.setBackgroundColor(getResources().getColor(R.color.orange, null));
                postButton.setTextColor(getResources().getColor(R.color.white, null));
            } else {
                postButtonBackground.setBackgroundColor(getResources().getColor(R.color.gainsboro, null));
                postButton.setTextColor(getResources().getColor(R.color.TextDisableColor, null));
            }
        }
    }

    protected void loadSharePreview(ArrayList<Integer> psShareList) {
        // Any list size other than one leaves the preview as it was.
        if (psShareList.size() != 1) {
            logMessage("[Share to Weibo]psShareList size is zero", 0);
        } else {
            File file = new File(viewState.mediaItems.getThumbnailPath(psShareList.get(0)));
            String thumbnailPath = viewState.mediaItems.getThumbnailPath(psShareList.get(0));
            // The thumbnail path is handed to the media scanner before decoding.
            FileUtil.scanMediaFile(activity, file.getAbsolutePath());

            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Videos decode at 1/8 and photos at 1/16 of each side, so a 1920-pixel-wide photo
                // thumbnail decodes to 120 pixels wide.
                if (viewState.mediaItems.isVideo(psShareList.get(0))) {
                    options.inSampleSize = 8;
                } else {
                    options.inSampleSize = 16;
                }

                // crop the centre square of the thumbnail
                Bitmap decodedBitmap = BitmapFactory.decodeFile(thumbnailPath, options);
                if (decodedBitmap == null) {
                    logMessage("[Share to Weibo] thmmm not decoded: " + file.getAbsolutePath(), 0);
                    return;
                }
                // Cuts a square whose side is the shorter side, centred. For example, a 480x270
                // decode gives x = (480 - 270) / 2 = 105 and a 270x270 square.
                int side = Math.min(decodedBitmap.getWidth(), decodedBitmap.getHeight());
                Bitmap spBitmap = Bitmap.createBitmap(decodedBitmap, (decodedBitmap.getWidth() - side) / 2, (decodedBitmap.getHeight() - side) / 2, side, side);
                // The full decode is freed once the square copy exists. Only spBitmap is kept for
                // the preview; a square decode is its own copy and stays.
                if (spBitmap != decodedBitmap) {
                    decodedBitmap.recycle();
                }
                sharePhotoView.setVisibility(View.VISIBLE);
                sharePhotoView.setImageBitmap(spBitmap);
            } else {
                logMessage("[Share to Weibo] thmmm not exists: " + file.getAbsolutePath(), 0);
            }
        }
    }

    protected void initGridView() {
        // Cell spacing is 0.625% of the long side: 1920 gives 12 pixels.
        int topBottomSpace = (int) (screenHeight * 0.00625);
        int numColumns = 0;
        // mediaTab 2 falls back to 1 when there is no storage path. Only mediaTab 3 gets three columns
        // and the edit thumbnail directory.
        if (viewState.mediaTab == 2) {
            if (getStoragePath() == null) {
                viewState.mediaTab = 1;
            }
        }
        if (viewState.mediaTab == 3) {
            numColumns = 3;
        } else {
            numColumns = 1;
        }

        gridView = findViewById(R.id.GV_ui_multiview_HeaderGridView);

        //construct thumbnail grid configuration
        GridConfig.Builder gridConfigBuilder = new GridConfig.Builder();
        gridConfigBuilder.cacheSize = 18096128;

        gridConfigBuilder.maxFileSize = 810000;

        gridConfigBuilder.threadCount = 3;

        if (viewState.mediaTab == 3) {
            gridConfigBuilder.thumbnailDirectory = ThumbnailPaths.editThumbnailDir;
            gridConfigBuilder.columnSpacing = 50;
        } else {
            gridConfigBuilder.thumbnailDirectory = ThumbnailPaths.thumbnailDir;
            gridConfigBuilder.columnSpacing = 15;
        }
        gridConfigBuilder.showLabels = false;
        gridConfigBuilder.enableCache = true;

        if (viewState.mediaTab == 3) {
            gridConfigBuilder.prefetchCount = 15;

        } else {
            gridConfigBuilder.prefetchCount = 5;
        }

        GridConfig gridConfig = new GridConfig(gridConfigBuilder);

        if (viewState.mediaTab == 3) {
            // Album cells are sized from 18.75% of screenHeight and other tabs from 21.25%; with
            // 1920 that is 360 and 408 pixels.
            viewState.thumbnailAdapter =
                    new ThumbnailGridAdapter<>(this,
                            viewState.mediaItems, (int) (screenHeight
                            * 0.1875), viewState.gridMode, true, gridConfig);
        } else {
            viewState.thumbnailAdapter =
                    new ThumbnailGridAdapter<>(this,
                            viewState.mediaItems, (int) (screenHeight
                            * 0.2125),
                            viewState.gridMode, true, gridConfig);
        }

        viewState.thumbnailAdapter.setGalleryMode(viewState.mediaTab);

        viewState.thumbnailAdapter.setLoadCallback(new ThumbnailGridAdapter.LoadCallback() {

            @Override
            public void onLoadDone() {
                logMessage("Callback LoadThumbnailDone()", 4);
            }

            @Override
            public void onLoadError(int position) {
                logMessage("Callback LoadedErrorFile():" + position, 2);
                // A failed position that is checked is recorded in selectedIds and the protect
                // popup covers the screen.
                if (viewState.thumbnailAdapter.isItemChecked(position)) {
                    selectedIds.add(position);
                }
                setProtectLayoutVisible(true);
                // exiting makes 9053 go out at most once, and only in mode 1040 while the UI is
                // not busy.
                if (!exiting && modeMain.getCurrentMode() == 1040 && !busyFlag) {
                    sendUiMessage(9053, 0L);
                    exiting = true;
                }

            }

        });

        gridView.setAdapter(viewState.thumbnailAdapter);
        gridView.setNumColumns(numColumns);
        // Bottom padding equals one non-album cell height; clipToPadding false lets items draw
        // inside it, so the last row can scroll clear of the bottom edge.
        gridView.setPadding(0, 0, 0, (int) (screenHeight * 0.2125));
        gridView.setClipToPadding(false);
        gridView.setHorizontalSpacing(topBottomSpace);
        gridView.setVerticalSpacing(topBottomSpace);
        gridView.setOnHeaderClickListener(headerClickListener);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);
        gridView.setAreHeadersSticky(true);
        gridView.setOverScrollMode(StickyGridHeadersGridView.OVER_SCROLL_NEVER);

        // selectedIds is recreated with each grid, so restricted selections from a previous grid
        // are dropped.
        selectedIds = new ArrayList<>();

        // The tab's saved position is applied after the adapter is attached.
        restoreScrollPosition();
    }

    protected int getFirstVisiblePosition() {
        return gridView.getFirstVisiblePosition();
    }

    protected void scrollToPosition(int position) {
        gridView.setSelection(position);
        viewState.countC = 0;
    }

    protected int getSelectedCount() {
        // Counts restricted or failed selections only, not every checked item; the adapter's
        // getSelectedCount gives the full count.
        return selectedIds.size();
    }

    protected void releaseGridView() {
        // Releasing the adapter also drops gridView, so grid calls need initGridView again; a
        // second release does nothing.
        if (viewState.thumbnailAdapter != null) {
            viewState.thumbnailAdapter.release();
            viewState.thumbnailAdapter = null;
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
        headerLayout = findViewById(R.id.LL_ui_multiview_NormalTopLayout);
        headerLayout.setVisibility(View.INVISIBLE);
        deleteTabButton = findViewById(R.id.IB_ui_multiview_btnDeleteTab);
        shareTabButton = findViewById(R.id.IB_ui_multiview_btnShareTab);
        titleText = findViewById(R.id.TV_ui_multiview_SelectCount);
        cancelButton = findViewById(R.id.IB_ui_multiview_btnCancel);
        selectAllButton = findViewById(R.id.IB_ui_multiview_selectAll);
        moveTabButton = findViewById(R.id.IB_ui_multiview_btnMoveTab);
        moveAndShareSpace = findViewById(R.id.SPACE_ui_multiview_MoveAndShare);
        // icon resource setting
        cancelButton.setImageResource(R.drawable.system_close_white);

        selectAllButton.setImageResource(R.drawable.gallery_top_selectall);
        moveTabButton.setImageResource(R.drawable.gallery_top_move_to_card);
        deleteTabButton.setImageResource(R.drawable.gallery_top_delete);
        // Delete starts dimmed at alpha 100 of 255 until updateSelectedCount enables it.
        deleteTabButton.setImageAlpha(100);
        shareTabButton.setImageResource(R.drawable.gallery_top_share_white);

        // Title size starts from a 22nd of the short side: 1080 gives 49 px before conversion to
        // sp.
        int textSize = DimensionUtil.pxToSp(this, screenWidth / 22);
        int densityValue = CameraSettings.getScreenSizeLevel();
        DimensionBuilder dimensionBuilder = new DimensionBuilder(textSize)
                .setBottomMargin((int) (textSize * 0.9));
        titleText.setTextSize(dimensionBuilder.getDimension(densityValue));
        titleText.setText(R.string.selected);
        titleText.setTextColor(getResources().getColor(R.color.white));
        // Button Click Listener
        deleteTabButton.setOnClickListener(multiViewClickListener);
        shareTabButton.setOnClickListener(multiViewClickListener);
        cancelButton.setOnClickListener(multiViewClickListener);
        selectAllButton.setOnClickListener(multiViewClickListener);
        moveTabButton.setOnClickListener(multiViewClickListener);

        // Consumes touches so taps on the bar do not reach the grid under it.
        headerLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The move button's visibility follows canShowPrompt as it stands when the bar is built.
        setBottomBarVisible(canShowPrompt);
    }

    public void setNormalTopVisible(boolean visible) {
        if (visible) {
            // The icon is refreshed on every show, since mediaTab can change between shows.
            updateMoveButtonIcon();
            headerLayout.setVisibility(View.VISIBLE);
        } else {
            headerLayout.setVisibility(View.INVISIBLE);
        }
    }


    private void updateMoveButtonIcon() {
        if (moveTabButton != null) {
            // mediaTab 1 shows move-to-card and mediaTab 2 shows move-to-phone. Any other mediaTab,
            // including 3, only logs and keeps the current icon.
            switch (viewState.mediaTab) {
                case 1:
                    moveTabButton.setImageResource(R.drawable.gallery_top_move_to_card);
                    break;
                case 2:
                    moveTabButton.setImageResource(R.drawable.gallery_top_move_to_phone);
                    break;
                default:
                    logMessage("changeMoveButtonIcon Not handle this mode: " + viewState.mediaTab, 2);
                    break;
            }
        }
    }

    private void initPopupWindow() {
        // The protect layer is an empty full-screen popup: while shown it takes every touch, and
        // dismissing it gives them back.
        confirmPopup = new PopupWindow(new View(this), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    protected void setProtectLayoutVisible(boolean show) {
        logMessage("ShowProtectLayout: " + show, 3);
        // Style 0 turns off the popup animation, so it appears and vanishes at once.
        confirmPopup.setAnimationStyle(0);
        if (show) {
            // busyLayout serves only as the anchor that supplies the window, so it has to exist
            // before the first call.
            confirmPopup.showAtLocation(busyLayout, Gravity.CENTER, 0, 0);
        } else {
            confirmPopup.dismiss();
        }
    }

    protected boolean isProtectLayoutShowing() {
        // Returns false before initPopupWindow has created the popup.
        return confirmPopup != null && confirmPopup.isShowing();
    }

    protected void setBottomButtonEnabled(boolean enable) {
        snapshotButton.setEnabled(enable);
    }

    private void initBlackScreenLayout() {
        blackScreenLayout = findViewById(R.id.LL_ui_BlackScreen);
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
        busyLayout = findViewById(R.id.LL_ui_Gallery_BusyLayout);
        busyIcon = findViewById(R.id.IV_ui_Gallery_BusyIcon);
        statusText = findViewById(R.id.TV_ui_Gallery_BusyText);
        confirmButton = findViewById(R.id.B_ui_Gallery_Busy_Button);
        confirmButton.setBackgroundResource(R.drawable.btn_bg_orange);
        // The cancel button starts disabled; updateUploadProgress is the only method here that
        // enables it.
        confirmButton.setEnabled(false);

        //default status
        statusText.setText(getResources().getString(R.string.moving_files));

        busyLayout.setVisibility(View.INVISIBLE);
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
                // 8980 is also what onPause sends in gridMode 1 and what a card removal sends in
                // gridMode 1.
                sendUiMessage(8980, 0);
            }
        });
    }

    protected void setBusyVisible(boolean show) {
        // Resets the text to the moving message, which isBusyShowing looks for, and hides the
        // cancel button.
        statusText.setText(getResources().getString(R.string.moving_files));
        confirmButton.setVisibility(View.INVISIBLE);
        confirmButton.setEnabled(false);

        AnimationDrawable animationDrawable = (AnimationDrawable) busyIcon.getDrawable();
        if (show) {
            busyLayout.setVisibility(View.VISIBLE);

            // The animation is started only if it is not already running, so repeated calls do not
            // restart the frames.
            if (animationDrawable == null || !animationDrawable.isRunning()) {
                busyIcon.setImageResource(R.drawable.anim_system_busy);
                ((AnimationDrawable) busyIcon.getDrawable()).start();
            }
            // viewState.locked follows the busy layout's visibility.
            viewState.locked = true;
        } else {
            busyLayout.setVisibility(View.INVISIBLE);
            if (animationDrawable != null) {
                animationDrawable.stop();
            }
            viewState.locked = false;
        }
    }

    protected boolean isBusyShowing() {
        // True only for the moving text: a scanning, saving or uploading display with the layout
        // up returns false.
        return busyLayout != null && busyLayout.getVisibility() == View.VISIBLE && statusText.getText().equals(getResources().getString(R.string.moving_files));
    }

    protected void setSavingProgress(boolean show) {
        // Unlike the scanning, optimizing and saving-files variants, this one leaves
        // viewState.locked untouched.
        showProgress(getResources().getString(R.string.saving_files), show);
    }

    protected void setScanningProgress(boolean show) {
        showProgress(getResources().getString(R.string.scanning_files), show);
        viewState.locked = show;
    }

    protected void setOptimizingProgress(boolean show) {
        showProgress(getResources().getString(R.string.optimizing), show);
        viewState.locked = show;
    }

    protected void setSavingFilesBusy(boolean show) {
        showProgress(getResources().getString(R.string.saving_files), show);

        viewState.locked = show;
    }

    protected boolean flagA = false;

    /**
     * Every progress variant shares this layout, so the last caller's text wins, and hiding stops
     * the animation for all of them.
     */
    private void showProgress(String text, boolean visible) {
        statusText.setText(text);
        confirmButton.setVisibility(View.INVISIBLE);
        confirmButton.setEnabled(false);
        AnimationDrawable anim = (AnimationDrawable) busyIcon.getDrawable();
        if (visible) {
            busyLayout.setVisibility(View.VISIBLE);
            if (anim == null || !anim.isRunning()) {
                busyIcon.setImageResource(com.fenrotor.mini.R.drawable.anim_system_busy);
                ((AnimationDrawable) busyIcon.getDrawable()).start();
            }
        } else {
            busyLayout.setVisibility(View.INVISIBLE);
            if (anim != null) {
                anim.stop();
            }
        }
    }

    /**
     * Both checks use contains, so the uploading check still matches after updateUploadProgress
     * appends the percentage.
     */
    protected boolean isWeiboUploading() {
        return isProgressTextContaining(getResources().getString(com.fenrotor.mini.R.string.share_on_weibo_uploading));
    }

    protected boolean isSavingFiles() {
        return isProgressTextContaining(getResources().getString(com.fenrotor.mini.R.string.saving_files));
    }

    private boolean isProgressTextContaining(String text) {
        return busyLayout != null && busyLayout.getVisibility() == View.VISIBLE && statusText.getText().toString().contains(text);
    }

    public long getTxBytes() {
        long traffic = 0;
        // TrafficStats counts the bytes sent by the app's uid since boot.
        traffic = TrafficStats.getUidTxBytes(modeMain.appState.processInfo.uid);
        return traffic;
    }

    protected void updateUploadProgress(boolean show, int progress) {
        // The text is the uploading label, a blank line, then the percent, for example the label
        // followed by "45%".
        statusText.setText(getResources().getString(com.fenrotor.mini.R.string.share_on_weibo_uploading) + "\n\n" + progress + "%");
        confirmButton.setText(com.fenrotor.mini.R.string.share_on_weibo_cancel);
        confirmButton.setEnabled(true);
        // At 100 the cancel button is hidden; below 100 it is shown and enabled.
        if (progress == 100)
            confirmButton.setVisibility(View.INVISIBLE);
        else
            confirmButton.setVisibility(View.VISIBLE);
        AnimationDrawable anim = (AnimationDrawable) busyIcon.getDrawable();
        if(show) {
            busyLayout.setVisibility(View.VISIBLE);
            if(anim == null || !anim.isRunning()) {
                busyIcon.setImageResource(com.fenrotor.mini.R.drawable.anim_system_busy);
                ((AnimationDrawable)busyIcon.getDrawable()).start();
            }
        } else {
            busyLayout.setVisibility(View.INVISIBLE);
            if(anim != null) {
                anim.stop();
            }
        }
    }

    protected int shareToWechat(boolean start, boolean toSession) {

        // start false cancels the running upload instead of starting one.
        if (start) {
            String content, title;
            String destinationName = null;
            int type = 0;
            int currentMode = 0;

            currentMode = modeMain.getCurrentMode();

            // The typed comment is the content and the description string is the title; an empty
            // comment is swapped for the default text.
            content = commentInput.getText().toString();
            title = getResources().getString(com.fenrotor.mini.R.string.share_on_wechat_description);
            if (content.equals(""))
                content = getResources().getString(com.fenrotor.mini.R.string.share_on_wechat_default);
            // Mode 1059 shares the file at currentItem; any other mode shares the first checked
            // item, and an empty checked list throws IndexOutOfBoundsException.
            if (currentMode == 1059) {
                destinationName = viewState.mediaItems.getFilePath(viewState.currentItem);
                type = viewState.mediaItems.getFileType(viewState.currentItem);
            } else {
                refreshCheckedItems();
                destinationName = viewState.mediaItems.getFilePath(viewState.shareIds.get(0));
                type = viewState.mediaItems.getFileType(viewState.shareIds.get(0));
            }
            // uploadListener compares incoming paths with sharePath, so it is set before the
            // upload starts.
            viewState.sharePath = destinationName;
            // toSession false sends to the timeline instead of a chat.
            shareFileToWechat(destinationName, type, content, title, toSession);
        } else {
            logMessage("share360SingleFileToWechat cancel", 2);
            // Cancel ignores toSession and cancels whatever the helper is running.
            WxShareHelper.cancel();
        }
        // Returns 0 in both branches, including when shareFileToWechat stopped early.
        return 0;
    }

    private void shareFileToWechat(final String strFileName, int fileType, String fileTitle, String fileDescription, boolean bIsToSession) {
        // The cache directory falls back from internal to external cache and then to a path built
        // under external storage, which is created if missing.
        File dir = activity.getCacheDir();
        if ((dir == null) || !dir.exists()) {
            dir = activity.getExternalCacheDir();
            if ((dir == null) || !dir.exists()) {
                dir = new File(Environment.getExternalStorageDirectory(),
                        "Android/data/" + this.activity.getPackageName() + "/cache/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
        }
        String cacheDir = null;
        // If even the last fallback does not exist, cacheDir stays null and init still runs with
        // it.
        if (dir.exists()) {
            cacheDir = dir.getAbsolutePath();
        }
        WxShareHelper.init(activity, cacheDir, "YOUR_WECHAT_APP_ID");
        File file = new File(strFileName);
        // The helper is initialised before the existence check, so a missing file still leaves it
        // set up and only shows a toast.
        if (!file.exists()) {
            Toast.makeText(activity, "no file named " + file.getName(), Toast.LENGTH_LONG).show();
            return;
        }

        String fullpath = file.getAbsolutePath();
        int sourceType = ShareFileInfo.TYPE_NEW;

        // Type 0 maps to TYPE_NEW and type 1 to TYPE_CACHED; any other type stops with a toast and
        // no upload.
        if (0 == fileType) {
            sourceType = ShareFileInfo.TYPE_NEW;
        } else if (1 == fileType) {
            sourceType = ShareFileInfo.TYPE_CACHED;
        } else {
            Toast.makeText(activity, "unknow source type " + file.getName(), Toast.LENGTH_LONG).show();
            return;
        }

        if (bIsToSession) {
            WxShareHelper.shareToSession(fullpath, sourceType,
                    fileTitle, fileDescription, uploadListener);
        } else {
            WxShareHelper.shareToTimeline(fullpath, sourceType,
                    fileTitle, fileDescription, uploadListener);
        }
    }

    protected int sendShareRequest(boolean withComment) {
        int ret = 0;
        int currentMode = 0;

        currentMode = modeMain.getCurrentMode();

        ShareParams sp = new ShareParams();
        sp.attachNames = new ArrayList<>();
        sp.attachValues = new ArrayList<>();
        sp.attachNames.clear();
        sp.attachValues.clear();
        sp.extraNames = new ArrayList<>();
        sp.extraValues = new ArrayList<>();
        sp.extraNames.clear();
        sp.extraValues.clear();
        sp.commandType = 8201;
        sp.commandCode = 12290;

        // With a comment this builds the full post: description with a trailing NUL character,
        // file path, file size and action 36865. Without it only action 36866 is sent, with no
        // path.
        if (withComment) {
            sp.description = commentInput.getText().toString()+"\0";
            if (currentMode == 1059)
            {
                sp.filePath = viewState.mediaItems.getFilePath(viewState.currentItem);
            }
            else
            {
                refreshCheckedItems();
                // Outside 1059 the first checked item is posted; an empty selection throws
                // IndexOutOfBoundsException here.
                sp.filePath = viewState.mediaItems.getFilePath(viewState.shareIds.get(0));
            }

            File dest = new File(sp.filePath);
            // File.length gives 0 for a missing file.
            fileSize = dest.length();

            sp.actionCode = 36865;
        } else {
            sp.actionCode = 36866;
        }

        // Returns the helper's result unchanged.
        ret = requestSender.sendRequest(sp, activity);
        return ret;
    }

    protected boolean isProgressLayoutVisible() {
        return( busyLayout != null && busyLayout.getVisibility() == View.VISIBLE);
    }


    private void initNoFileView() {
        noFileLayout = findViewById(com.fenrotor.mini.R.id.LL_ui_multiview_NoFileLayout);
        noFileLayout.setVisibility(View.INVISIBLE);
        noFileImage = findViewById(com.fenrotor.mini.R.id.IV_ui_multiview_NoFileImage);
        noFileImage.setImageResource(com.fenrotor.mini.R.drawable.gallery_nxn_noimage);
    }

    private void initShareViews() {
        shareLayout = findViewById(com.fenrotor.mini.R.id.LL_ui_view_shareLayout);
        blankShareLayout = findViewById(com.fenrotor.mini.R.id.LL_ui_blank_shareLayout);
        // This needs blankShareLayout and shareLayout, so it must come after they are looked up.
        animateShareLayout(false);
        shareCancelButton = findViewById(com.fenrotor.mini.R.id.IB_ui_multiview_btnShareCancel);
        shareCancelButton.setImageResource(com.fenrotor.mini.R.drawable.system_close_white);
        // Mode 0 adds the weibo target disabled; see getShareTargets.
        viewState.shareTargetList = getShareTargets(0);

        portraitShareItems = new ArrayList<FrameButtonPair>();
        portraitShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_Weibo_Container),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_Weibo_Button)));
        portraitShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_Wechat_Container),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_Wechat_Button)));
        portraitShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_Moments_Container),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_Moments_Button)));
        portraitShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_More_Container),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_More_Button)));


        landscapeShareItems = new ArrayList<FrameButtonPair>();
        landscapeShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_Weibo_Container_Landscape),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_Weibo_Button_Landscape)));
        landscapeShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_Wechat_Container_Landscape),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_Wechat_Button_Landscape)));
        landscapeShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_Moments_Container_Landscape),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_Moments_Button_Landscape)));
        landscapeShareItems.add(
                new FrameButtonPair(
                        (FrameLayout) findViewById(com.fenrotor.mini.R.id.FL_ui_Share_More_Container_Landscape),
                        (ImageButton) findViewById(com.fenrotor.mini.R.id.IB_ui_Share_More_Button_Landscape)));

        // Both lists hold four entries, so one loop wires each portrait button and its landscape
        // twin to the same listener.
        for (int i = 0; i < portraitShareItems.size(); i++) {
            portraitShareItems.get(i).button.setOnClickListener(buttonClickListener);
            landscapeShareItems.get(i).button.setOnClickListener(buttonClickListener);
        }

        snsLayout = findViewById(com.fenrotor.mini.R.id.LL_ui_view_SNSLayout);
        hideAppText = findViewById(com.fenrotor.mini.R.id.TV_ui_share_app_hide);
        noSnsText = findViewById(com.fenrotor.mini.R.id.TV_ui_share_no_sns);

        snsLayoutLandscape = findViewById(com.fenrotor.mini.R.id.LL_ui_view_SNSLayout_Landscape);
        hideAppTextLandscape = findViewById(com.fenrotor.mini.R.id.TV_ui_share_app_hide_Landscape);

        updateShareIcons(0);

        // touching the blank area above the share panel closes it
        blankShareLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    animateShareLayout(false);
                    if (modeMain.getCurrentMode() == 1059)
                        showAllWidgets(true);
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                }
                // Returns true so no touch reaches the views under the blank area; only
                // ACTION_DOWN acts.
                return true;
            }
        });
        // The panel consumes every touch without acting, so taps between its buttons do not fall
        // through.
        shareLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {

                }
                return true;
            }
        });
        shareCancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {

                }
                // Acts on ACTION_UP, so the panel closes when the finger lifts.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    animateShareLayout(false);
                    if (modeMain.getCurrentMode() == 1059)
                        showAllWidgets(true);
                }
                return true;
            }
        });
    }

    protected void updateShareIcons(int id)
    {
        viewState.shareTargetList = getShareTargets(id);
        // A requested portrait orientation or full sensor shows the portrait strip; anything else,
        // including unspecified, shows the landscape one.
        if ((
                getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                || (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                || (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                || (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                || (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR))
        {
            snsLayout.setVisibility(View.VISIBLE);
            snsLayoutLandscape.setVisibility(View.INVISIBLE);
        } else
        {
            snsLayout.setVisibility(View.INVISIBLE);
            snsLayoutLandscape.setVisibility(View.VISIBLE);
        }

        // Slot i follows the list order from getShareTargets and the rank picks its icon. Rank 3
        // sets the icon without touching its frame's visibility.
        for (int i = 0; i< viewState.shareTargetList.size(); i++) {
            switch (viewState.shareTargetList.get(i).rank)
            {
                case 0:
                    portraitShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.gallery_share_weibo);
                    landscapeShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.gallery_share_weibo);
                    if (viewState.shareTargetList.get(i).enabled)
                    {
                        portraitShareItems.get(i).frame.setVisibility(View.VISIBLE);
                        landscapeShareItems.get(i).frame.setVisibility(View.VISIBLE);
                    } else
                    {
                        portraitShareItems.get(i).frame.setVisibility(View.GONE);
                        landscapeShareItems.get(i).frame.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    portraitShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.wechatfriends);
                    landscapeShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.wechatfriends);
                    if (viewState.shareTargetList.get(i).enabled)
                    {
                        portraitShareItems.get(i).frame.setVisibility(View.VISIBLE);
                        landscapeShareItems.get(i).frame.setVisibility(View.VISIBLE);
                    } else
                    {
                        portraitShareItems.get(i).frame.setVisibility(View.GONE);
                        landscapeShareItems.get(i).frame.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    portraitShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.circleoffriends);
                    landscapeShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.circleoffriends);
                    if (viewState.shareTargetList.get(i).enabled)
                    {
                        portraitShareItems.get(i).frame.setVisibility(View.VISIBLE);
                        landscapeShareItems.get(i).frame.setVisibility(View.VISIBLE);
                    } else
                    {
                        portraitShareItems.get(i).frame.setVisibility(View.GONE);
                        landscapeShareItems.get(i).frame.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                    portraitShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.gallery_share_more);
                    landscapeShareItems.get(i).button.setImageResource(com.fenrotor.mini.R.drawable.gallery_share_more);
                    break;
            }
        }

        // Both notes are hidden after every update, whatever the targets.
        hideAppText.setVisibility(View.INVISIBLE);
        noSnsText.setVisibility(View.GONE);
    }

    public void shareSelectedFiles() {
        ArrayList<File> list = new ArrayList<>();
        // Tab 3 goes through shareFilesSimple. In tab 3 mode 1056, and in other tabs mode
        // 1059, share only the file at currentItem; every other mode shares all checked items.
        if (viewState.mediaTab == 3) {
            if (modeMain.getCurrentMode() != 1056) {
                refreshCheckedItems();
                for (int i = 0; i < viewState.shareIds.size(); i++) {
                    list.add(new File(viewState.mediaItems.getFilePath(viewState.shareIds.get(i))));
                    // Stops at the first missing file with a toast and shares nothing; a protect
                    // layer raised by the caller stays up.
                    if (!list.get(i).exists()) {
                        showToast(getResources().getString(com.fenrotor.mini.R.string.file_not_exist));
                        return;
                    }
                }
                // Target 3 maps to action 8204 in both share methods.
                shareFilesSimple(3, list);
                return;
            }
            String path = viewState.mediaItems.getFilePath(viewState.currentItem);
            File file = new File(path);
            logMessage("GetFullPath: " + path, 3);
            list.add(file);
            shareFilesSimple(3, list);
        } else {
            if (modeMain.getCurrentMode() != 1059) {
                refreshCheckedItems();
                for (int i = 0; i < viewState.shareIds.size(); i++) {
                    list.add(new File(viewState.mediaItems.getFilePath(viewState.shareIds.get(i))));
                    if (!list.get(i).exists()) {
                        showToast(getResources().getString(com.fenrotor.mini.R.string.file_not_exist));
                        return;
                    }
                }
                shareFiles(3, list);
                return;
            }
            File file = new File(viewState.mediaItems.getFilePath(viewState.currentItem));
            logMessage("GetFullPath: " + viewState.mediaItems.getFilePath(viewState.currentItem), 3);
            list.add(file);
            // shareIds is replaced with the single current index, so later steps see exactly the
            // file being shared.
            viewState.shareIds.clear();
            viewState.shareIds.add(viewState.currentItem);
            shareFiles(3, list);
        }
    }

    public void setActionButtonVisible(boolean visible) {
        if (visible) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setEnabled(true);
        } else {
            actionButton.setVisibility(View.INVISIBLE);
            actionButton.setEnabled(false);
        }
    }

    protected void updateSelectedCount(int count) {
        int total = viewState.thumbnailAdapter.getCount();
        // Only the selection mode updates the title and buttons; in other modes the call does nothing.
        if (viewState.gridMode == ThumbnailGridAdapter.MODE_SELECT) {
            // -1 asks for the adapter's own count.
            if (count == -1) {
                count = viewState.thumbnailAdapter.getSelectedCount();
            }
            titleText.setText(getResources().getString(com.fenrotor.mini.R.string.selected) + " " + count + " ");
            // All-selected needs a non-empty grid: with 0 of 0 the icon stays plain.
            if (count == total && total != 0) {
                isSelectionMode = true;
                selectAllButton.setImageResource(com.fenrotor.mini.R.drawable.gallery_top_selectall_black);
            } else {
                isSelectionMode = false;
                selectAllButton.setImageResource(com.fenrotor.mini.R.drawable.gallery_top_selectall);
            }
            // With nothing checked, deleteTabButton and both share buttons are disabled; otherwise the
            // share buttons also depend on restricted items through updateShareButtons.
            if (count == 0) {
                deleteTabButton.setEnabled(false);
                deleteTabButton.setImageAlpha(100);
                shareTabButton.setEnabled(false);
                shareTabButton.setImageResource(com.fenrotor.mini.R.drawable.gallery_top_share_gray_1);
                moveTabButton.setEnabled(false);
                moveTabButton.setImageAlpha(100);
            } else {
                deleteTabButton.setEnabled(true);
                deleteTabButton.setImageAlpha(255);
                // Share and move are re-enabled only through updateShareButtons; delete depends on
                // the count alone.
                updateShareButtons();
            }
        }
    }

    // sharing is disabled while any restricted item is selected
    private void updateShareButtons() {
        // selectedIds holds only restricted or failed positions, so a selection of ordinary items
        // leaves it empty and both buttons on.
        if (selectedIds.size() > 0) {
            shareTabButton.setEnabled(false);
            shareTabButton.setImageResource(com.fenrotor.mini.R.drawable.gallery_top_share_gray_1);
            moveTabButton.setEnabled(false);
            moveTabButton.setImageAlpha(100);
        } else {
            shareTabButton.setEnabled(true);
            shareTabButton.setImageResource(com.fenrotor.mini.R.drawable.gallery_top_share_white);
            moveTabButton.setEnabled(true);
            moveTabButton.setImageAlpha(255);
        }
    }

    /**
     * isSelectionMode flips at once, before the handler for 9017 or 9018 acts; updateSelectedCount
     * later sets it again from the real counts.
     */
    protected void toggleSelectAll() {
        if (!isSelectionMode) {
            modeMain.sendUiMessage(9017, 0L);
            isSelectionMode = true;
        } else {
            modeMain.sendUiMessage(9018, 0L);
            isSelectionMode = false;
        }
    }

    protected void addShareEntry(int index, boolean allItems, int value, int extra, ArrayList<ShareEntry> list) {
        int i = 0;
        ArrayList items = new ArrayList<>();
        FileGroup group = viewState.mediaItems.getFileGroup(index);
        int type = group.type;
        // allItems copies every item of the group; otherwise only the first, which throws for an
        // empty group.
        if (allItems) {
            for (; i < group.items.size(); i++) {
                items.add(group.items.get(i));
            }
        } else {
            items.add(group.items.get(0));
        }
        list.add(new ShareEntry(type, items, value, extra));
    }

    protected void exitSelectionMode(boolean resetSelection) {
        // Hides the busy layout and clears viewState.locked first.
        setBusyVisible(false);
        // While the share panel is open, only the panel closes; selection mode stays and needs
        // another call.
        if (isShareLayoutVisible()) {
            animateShareLayout(false);
        } else {
            if (resetSelection) {
                // resetSelection clears the adapter's checks and count, and selectedIds; without it
                // the checks stay in the adapter.
                viewState.thumbnailAdapter.resetChecks(false, true);
                viewState.thumbnailAdapter.setCheckedCount(0);
                selectedIds.clear();
                viewState.thumbnailAdapter.refresh();
            }
            // This runs while gridMode is still the selection mode, because updateSelectedCount
            // only acts in the selection mode.
            updateSelectedCount(0);
            viewState.gridMode = 0;
            setNormalTopVisible(false);
            setActionButtonVisible(true);
        }
    }

    protected void updateNoFileView() {
        switch (viewState.gridMode) {
            case 0:
                // Only gridMode 0 shows the no-file view, and only when the file count is 0; other
                // modes leave it as it is.
                if (viewState.mediaItems.getItemCount() > 0) {
                    noFileLayout.setVisibility(View.INVISIBLE);
                    break;
                }
                noFileLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Each tab keeps its own position, and restoreScrollPosition reads the same field back.
     */
    protected void saveScrollPosition(int position) {
        switch (viewState.mediaTab) {
            case 1:
                viewState.tabOnePosition = position;
                break;
            case 2:
                viewState.tabTwoPosition = position;
                break;
            case 3:
                viewState.tabThreePosition = position;
                break;
            default:
                break;
        }
    }

    /**
     * Clears all three, so the next grid build starts every tab at the top.
     */
    protected void resetScrollPositions() {
        viewState.tabOnePosition = 0;
        viewState.tabTwoPosition = 0;
        viewState.tabThreePosition = 0;
    }

    protected void setGridSelection(int position) {
        gridView.setSelection(position);
    }

    protected void restoreScrollPosition() {
        // mediaTab values outside 1 to 3 leave the grid where it is.
        switch (viewState.mediaTab) {
            case 1:
                gridView.setSelection(viewState.tabOnePosition);
                break;
            case 2:
                gridView.setSelection(viewState.tabTwoPosition);
                break;
            case 3:
                gridView.setSelection(viewState.tabThreePosition);
                break;
            default:
                break;
        }
    }

    protected boolean isShareLayoutVisible() {
        return shareLayout != null && shareLayout.getVisibility() == View.VISIBLE;
    }

    protected boolean isBottomLayoutVisible() {
        return shareOnWeiboLayout != null && shareOnWeiboLayout.getVisibility() == View.VISIBLE;
    }

    protected void showSharePanel(int id) {
        updateShareIcons(id);
        // getShareTargets adds the more target with true, so visibleCount is at least 1. With
        // neither app installed only that target counts, and the files are shared at once instead
        // of opening the panel.
        int visibleCount = 0;
        for (int i = 0; i < viewState.shareTargetList.size(); i++) {
            if (viewState.shareTargetList.get(i).enabled) {
                visibleCount++;
            }
        }
        // id 4, or at most one enabled target in viewState.shareTargetList, shares at once
        // without opening the panel.
        if (id == 4) {
            shareSelectedFiles();
        } else if (visibleCount <= 1) {
            shareSelectedFiles();
        } else {
            setProtectLayoutVisible(false);
            animateShareLayout(true);
        }
    }

    protected void animateShareLayout(boolean show) {
        if (show) {
            // Showing hides every single-view widget first.
            showAllWidgets(false);
            blankShareLayout.setVisibility(View.VISIBLE);
            // Slides up from 1600 px below over 500 ms.
            ObjectAnimator animator = ObjectAnimator.ofFloat(shareLayout, "translationY", new float[]{1600.0F, 0.0F});
            animator.setDuration(500L);
            animator.start();
            shareLayout.setVisibility(View.VISIBLE);
        } else {
            blankShareLayout.setVisibility(View.INVISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(shareLayout, "translationY", new float[]{0.0F, 1600.0F});
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    shareLayout.setVisibility(View.INVISIBLE);
                }
            });
            // Hiding takes 5 ms, so the panel vanishes almost at once, and visibility flips only
            // when the animation ends.
            animator.setDuration(5L);
            animator.start();
        }
    }

    private void toggleItemSelection(int position) {
        // Only restricted positions are tracked in selectedIds. The membership toggle mirrors the
        // adapter's check, so checking then unchecking a restricted item leaves the list as it
        // was.
        if (viewState.thumbnailAdapter.isShareRestricted(position)) {
            if (selectedIds.contains(position)) {
                // boxed so the value is removed, not the element at that index
                selectedIds.remove(Integer.valueOf(position));
            } else {
                selectedIds.add(position);
            }
        }
        viewState.thumbnailAdapter.setChecked(position, !viewState.thumbnailAdapter.isItemChecked(position));
        // Redraws the check marks before the counts are recomputed.
        viewState.thumbnailAdapter.notifyDataSetChanged();
        updateSelectedCount(-1);
    }
    private LinearLayout topLayout = null;

    protected void setPlayerLayoutVisible(boolean show) {
        if (show)
            overlayFrame.setVisibility(View.VISIBLE);
        else
            overlayFrame.setVisibility(View.INVISIBLE);
    }


    protected void initSingleView() {
        overlayFrame = findViewById(com.fenrotor.mini.R.id.FL_ui_singleview_SingleViewPlayerLayout);
        overlayFrame.setVisibility(View.INVISIBLE);
        // Only builds the memory-full popup; setMemoryFullPopupShown shows it.
        showMemoryFullDialog();
        initPrevNextButtons();
        initVideoPlayer();
        initTopLayout();
        initBottomLayout();
        initMoreSettingPanel();
    }
	private boolean isReady = false;
	
	private void showMemoryFullDialog() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.style_memory_full_layout, null);
		LinearLayout root = dialogView.findViewById(R.id.LL_MemoryFullLayout);
		root.setVisibility(View.VISIBLE);
		// 防穿透
		root.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		Button cancel = dialogView.findViewById(R.id.B_ui_MemoryFullConfirm);
		cancel.setOnClickListener(singleViewButtonClickListener);
		// -1 is MATCH_PARENT for both sides.
		memoryFullPopup = new PopupWindow(dialogView, -1, -1);
	}
	
	protected void setMemoryFullPopupShown(boolean show) {
		if (show) {
			// Anchored on overlayFrame, so initSingleView must have run.
			memoryFullPopup.showAtLocation(overlayFrame, Gravity.CENTER, 0, 0);
		} else {
			memoryFullPopup.dismiss();
		}
	}
	
	protected boolean isMemoryFullPopupShowing() {
		return memoryFullPopup.isShowing();
	}
	
	protected boolean hasLowDownloadSpace() {
		long sdCardFreeSpace = Logger.getAvailableSize(StoragePaths.mediaDirSlash);
		logMessage("dlAvailableSize: " + sdCardFreeSpace, 3);
		// The limit is 51*1024*1024 = 53,477,376 bytes, so 50 MB free counts as low.
		return sdCardFreeSpace < 51*1024*1024;
	}
	
	protected boolean hasLowMoveSpace() {
		long sdCardFreeSpace =  Logger.getAvailableSize(StoragePaths.mediaDirSlash);
		logMessage("dlAvailableSize: " + sdCardFreeSpace, 3);
		// Moves need 55 MB: 57,671,680 bytes.
		return sdCardFreeSpace < 55*1024*1024;
	}
	
	/**
	 * 判断剩余空间是否不足以容下当前文件(两倍大小另加50MB)
	 * @return: boolean
	 */
	protected boolean hasInsufficientSpaceForFile() {
		// A 100 MB file needs 250 MB free. For a mediaTab other than 1 or 2 the free space stays
		// -1, so the check reports too little space.
		long fileSize = 2L*viewState.mediaItems.getFileSize(viewState.currentItem);
		long sdCardFreeSpace = -1;
		// 根据保存模式
		switch (viewState.mediaTab) {
		case 1:
			sdCardFreeSpace = Logger.getAvailableSize(StoragePaths.mediaDirSlash, -1);
			break;
		case 2:
			sdCardFreeSpace = Logger.getAvailableSize(viewState.sdCardPath, -1);
			break;
		default:
			logMessage("Error database select mode:" + viewState.mediaTab, 0);
			break;
		}
		logMessage("dlAvailableSize: " + sdCardFreeSpace, 3);
		return sdCardFreeSpace < fileSize + 50*1024*1024;
	}
	
	/**
	 * 按当前播放位置更新进度条
	 * @return: void
	 */
	protected void updateVrSeekBar() {
		logMessage("GallerySingle_update360PlayerSeekBar", 0);
		// A negative position counts as 0, so the seek goes to the start.
		int curTime = videoPlayer.getCurrentPosition() >= 0 ? videoPlayer.getCurrentPosition() : 0;
		seekToPosition(curTime);
	}
	
	/**
	 * 初始化更多设置面板
	 * @return: void
	 */
	private void initMoreSettingPanel() {
		moreSettingLayout = findViewById(R.id.LL_ui_singleview_MoreSettingTopLayout);
		moreSettingReturnButton = findViewById(R.id.IB_ui_singleview_MoreSettingReturn);
		moreSettingListView = findViewById(R.id.LV_ui_singleview_MoreSettingListView);
		moreSettingTitleText = findViewById(R.id.TV_ui_singleview_MoreSetting);
		
		// Title size from a 35th of the long side: 1920 gives 54 px before conversion to sp.
		int fontSize = DimensionUtil.pxToSp(this, (screenHeight/35));
		moreSettingTitleText.setTextSize(fontSize);
		moreSettingTitleText.setText(R.string.more_setting);
		moreSettingReturnButton.setImageResource(R.drawable.system_close_white);
		// canShowPrompt is read as it stands; during initUi that is before initUi sets it from the
		// storage path, and setOverlayVisible switches the adapter mode later.
		if(canShowPrompt){
			moreSettingAdapter = new MoreSettingAdapter(this, 0);
		}else {
			moreSettingAdapter = new MoreSettingAdapter(this, 3);
		}
		moreSettingListView.setAdapter(moreSettingAdapter);
		moreSettingListView.setSelector(R.color.transparent);
		moreSettingLayout.setVisibility(View.INVISIBLE);
		moreSettingReturnButton.setOnClickListener(singleViewButtonClickListener);
		moreSettingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Rows are told apart by id, not position. 0 shows the saving progress and sends
				// AID 20512 after the 55 MB check, 1 toggles VR, 2 asks about moving the item, 3
				// posts 9088.
				switch((int)id) {
					case 0:
						setMoreSettingVisible(false);
						// A playing video is paused, with its button refreshed, before the saving
						// request goes out.
						if (videoPlayer.isPlaying()) {
							pauseVideo();
							resumeVideo();
						}
						if (hasLowMoveSpace()) {
							setMemoryFullPopupShown(true);
						} else {
							setSavingFilesBusy(true);
							sendAidMessage(20512, 0);
						}
						break;
					case 1:
						showAllWidgets(true);
						setMoreSettingVisible(false);
						toggleVrMode();
						break;
					case 2:
						showAllWidgets(false);
						setMoreSettingVisible(false);
						// mediaTab 1 offers the move to the card and any other tab the move to the
						// phone; cancel posts 9135 in both.
						if (viewState.mediaTab == 1) {
							DialogHelper.showTwoButtonDialog(context, true, true, false,
									getResources().getString(R.string.move),
									getResources().getString(R.string.single_move_to_sdcard_dialog),
									new String[]{getResources().getString(R.string.cancel),
												 getResources().getString(R.string.ok)},
									new int[]{9135,
											  9132});
						} else {
							DialogHelper.showTwoButtonDialog(context, true, true, false, 
									getResources().getString(R.string.move),
									getResources().getString(R.string.single_move_to_phone_dialog),
									new String[]{getResources().getString(R.string.cancel),
												 getResources().getString(R.string.ok)},
									new int[]{9135, 
											  9133});
						}
						break;
					case 3:
						showAllWidgets(false);
						setMoreSettingVisible(false);
						sendUiMessage(9088, 0);
						break;
				}
			}
		});
	}
	
	/**
	 * show or hide all tools or controls by different situations
	 * @param bShow
	 * @return: void
	 */
	protected void showAllWidgets(boolean bShow) {
		if (bShow) {
			int lFileType = viewState.mediaItems.getFileType(viewState.currentItem);
			logMessage("showAllWidget, lFileType:" + lFileType + ", bShow:" + bShow, 2);
			// Type -1 hides the player controls and leaves the bars as they are.
			if (lFileType == -1) {
				setMediaControllerHidden(true);
			} else if (lFileType == 0) { // image
				if (viewState.mediaTab != 3) {
					setAllInfoVisible(true);
				} else {
					showControlsForMode3();
				}
			} else if (lFileType == 1) { // video
				showControlsForVideo();
				// displayMode 3 keeps the video controller hidden.
				if (viewState.displayMode != 3) {
					setMediaControllerHidden(false);
				}
			}
		} else {
			setInfoVisible(false, false, false);
			setMediaControllerHidden(true);
		}
	}
	
	/**
	 * 设置视频控制器是否隐藏
	 * @return: void
	 */
	protected void setMediaControllerHidden(boolean bHide) {
		videoPlayer.setMediaControllerHide(bHide);
	}
	
	protected void seekToStart() {
		// Seek and seek bar are set together so the bar matches the new position.
		videoPlayer.seekTo(0);
		videoPlayer.setSeekBarProgress(0);
	}
	
	protected void seekToPosition(int nPosition) {
		videoPlayer.seekTo(nPosition);
		videoPlayer.setSeekBarProgress(nPosition);
	}
	
	protected void resumeVideo() {
		// Only refreshes the play button; it does not start playback.
		videoPlayer.refreshPlayButton();
	}
	
	protected void pauseVideo() {
		if (videoPlayer != null) {
			videoPlayer.pause();
		}
	}
	
	protected void stopVideo() {
		if (videoPlayer != null) {
			videoPlayer.stopPlayback();
		}
	}
	
	protected void destroyVideo() {
		if (videoPlayer != null) {
			videoPlayer.release();
		}
	}
	
	private void checkVideoFileExists() {
		String path = viewState.mediaItems.getFilePath(viewState.currentItem);
		// A null path is skipped; only an existing path string whose file is gone raises the layer
		// and the one-shot 9139.
		if (path != null) {
			if (!(new File(path).exists())) {
				setProtectLayoutVisible(true);
				if (!missingFileHandled) {
					missingFileHandled = true;// 标记已经提醒过了
					sendUiMessage(9139, 0);
				}
			}
		}
	}
	
	protected void startVideoIfAvailable() {
		if (videoPlayer != null) {
			String path = viewState.mediaItems.getFilePath(viewState.currentItem);
			int lFileType = viewState.mediaItems.getFileType(viewState.currentItem);
			if (!(new File(path).exists())) {
				setProtectLayoutVisible(true);
				if (!missingFileHandled) {
					missingFileHandled = true;// 标记已经提醒过了
					sendUiMessage(9139, 0);
				}
			} else {
				// Only videos start; an existing photo does nothing here.
				if (lFileType == 1) {
					videoPlayer.start();
					resumeVideo();
				}
			}
		}
	}
	
	/**
	 * Entering this mode forces sensor landscape. The width and height are passed swapped for that
	 * orientation. The current interactive mode is saved in savedInteractiveMode so exitVrViewMode can
	 * restore it.
	 */
	protected void toggleVrMode() {
		if (moreSettingAdapter.isVrOn()) {
			setMoreSettingVrSwitch(false);
			// setMoreSettingVrSwitch(false) runs before applyOrientation, which skips portrait
			// while VR is on, so this order lets portrait be requested again.
			applyOrientation();
			sendUiMessage(9138, 0);
			moreSettingAdapter.refresh();
			refreshInteractiveMode();
		} else {
			showControlsForVideo();
			if (viewState.mediaItems.getFileType(viewState.currentItem) == 1) {
				setMediaControllerHidden(false);
			}
			setMoreSettingVrSwitch(true);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			vrOrientation = Configuration.ORIENTATION_LANDSCAPE;
			videoPlayer.setScreenSize(screenHeight, screenWidth);
			viewState.savedInteractiveMode = videoPlayer.getInteractiveMode();
			sendUiMessage(9137, 0);
			moreSettingAdapter.refresh();
		}
	}
	
	protected void setMoreSettingVrSwitch(boolean bOn) {
		logMessage("setMoreSettingVRSwitch:" + bOn, 0);
		moreSettingAdapter.setVrOn(bOn);
		moreSettingAdapter.refresh();
	}
	
	protected void setBottomControlsEnabled(boolean disable) {
		// Drag is left untouched. true uses image alpha 100 and text alpha 0.4 for the layout,
		// button and label of each control; false restores 255 and 1.0.
		if (disable) {
			// View type
			viewTypeLayout.setEnabled(false);
			viewTypeButton.setEnabled(false);
			viewTypeButton.setImageAlpha(100);
			viewTypeText.setAlpha(0.4f);
			// Snapshot
			snapshotLayout.setEnabled(false);
			snapshotButton.setEnabled(false);
			snapshotButton.setImageAlpha(100);
			snapshotText.setAlpha(0.4f);
			// Edit
			editLayout.setEnabled(false);
			editButton.setEnabled(false);
			editButton.setImageAlpha(100);
			editLabel.setAlpha(0.4f);
		} else {
			// View type
			viewTypeLayout.setEnabled(true);
			viewTypeButton.setEnabled(true);
			viewTypeButton.setImageAlpha(255);
			viewTypeText.setAlpha(1f);
			// Snapshot
			snapshotLayout.setEnabled(true);
			snapshotButton.setEnabled(true);
			snapshotButton.setImageAlpha(255);
			snapshotText.setAlpha(1f);
			// Edit
			editLayout.setEnabled(true);
			editButton.setEnabled(true);
			editButton.setImageAlpha(255);
			editLabel.setAlpha(1f);
		}
		
	}
	
	protected void enterVrViewMode() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Width is the longer side: a 1080x1920 portrait reading passes 1920x1080.
		int width = Math.max(metrics.widthPixels, metrics.heightPixels);
		int height = Math.min(metrics.widthPixels, metrics.heightPixels);
		videoPlayer.setScreenSize(width, height);
		videoPlayer.setViewMode(1);
		videoPlayer.setVrEnabled(true);
		// playerViewMode 1 marks this view mode. setInfoVisible checks it to keep the bottom bar
		// hidden.
		viewState.playerViewMode = 1;
		// Interactive mode 3 goes to the player directly and viewState.playerInteractiveMode is
		// left as it is; exitVrViewMode restores from savedInteractiveMode.
		setInteractiveMode(3);
		setMoreSettingVisible(false);
	}
	
	protected void exitVrViewMode() {
		videoPlayer.setViewMode(0);
		videoPlayer.setVrEnabled(false);
		viewState.playerViewMode = 0;
		// Restores the display mode saved in savedInteractiveMode when the mode was entered.
		setDisplayMode(toInteractiveMode(viewState.savedInteractiveMode));
		setMoreSettingVisible(false);
		showAllWidgets(true);
	}
	
	protected void unlockOrientation(boolean enable) {
		if (enable) {
			// Keeps a fixed portrait or reverse portrait; anything else, landscape or -1 included,
			// returns to sensor portrait and records plain portrait. false does nothing.
			switch (lastOrientation) {
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				lastOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				lastOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				lastOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		}
	}
	
	/**
	 * 初始化底部操作栏
	 * @return: void
	 */
	private void initBottomLayout() {
		bottomNormalLayout = findViewById(R.id.LL_ui_singleview_BottomNormalLayout);
		viewTypeButton = findViewById(R.id.IB_ui_singleview_btnViewType);
		snapshotButton = findViewById(R.id.IB_ui_singleview_btnSnapshot);
		editButton = findViewById(R.id.IB_ui_singleview_btnEdit);
		dragButton = findViewById(R.id.IB_ui_singleview_btnDrag);
		viewTypeText = findViewById(R.id.TV_ui_singleview_btnViewType);
		snapshotText = findViewById(R.id.TV_ui_singleview_btnSnapshot);
		editLabel = findViewById(R.id.TV_ui_singleview_btnEdit);
		dragText = findViewById(R.id.TV_ui_singleview_btnDrag);
		viewTypeLayout = findViewById(R.id.LL_ui_singleview_LayoutViewType);
		snapshotLayout = findViewById(R.id.LL_ui_singleview_LayoutSnapshot);
		editLayout = findViewById(R.id.LL_ui_singleview_LayoutEdit);
		// optimizeLayout and editLayout are the same view, so enabling one enables the other.
		optimizeLayout = findViewById(R.id.LL_ui_singleview_LayoutEdit);
		dragLayout = findViewById(R.id.LL_ui_singleview_LayoutDrag);
		// 初始化隐藏
		bottomNormalLayout.setVisibility(View.INVISIBLE);
		bottomNormalLayout.setBackgroundColor(getResources().getColor(R.color.blackt75));
		snapshotButton.setImageResource(R.drawable.gallery_bottom_snapshot);
		
		// Labels use a 30th of the short side: 1080 gives 36 px before conversion to sp.
		int smallfont = DimensionUtil.pxToSp(this, (screenWidth/30));
		int deviceName = CameraSettings.getScreenSizeLevel();
		viewTypeText.setTextSize(smallfont);
		DimensionBuilder builder = new DimensionBuilder(smallfont).setMaxWidth((int)(smallfont * 0.8)).setIconSize((int)(smallfont * 0.8));
		snapshotText.setTextSize(builder.getDimension(deviceName));
		editLabel.setTextSize(smallfont);
		dragText.setTextSize(smallfont);
		
		// Labels are set from viewState before any listener is attached.
		updateModeButtons();
		// 各按钮的点击监听
		viewTypeButton.setOnClickListener(singleViewButtonClickListener);
		snapshotButton.setOnClickListener(singleViewButtonClickListener);
		editButton.setOnClickListener(singleViewButtonClickListener);
		dragButton.setOnClickListener(singleViewButtonClickListener);
		// 各个layout的监听
		viewTypeLayout.setOnClickListener(singleViewLayoutClickListener);
		snapshotLayout.setOnClickListener(singleViewLayoutClickListener);
		editLayout.setOnClickListener(singleViewLayoutClickListener);
		dragLayout.setOnClickListener(singleViewLayoutClickListener);
		bottomNormalLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}});
	}
	
	protected void setAllInfoVisible(boolean bVisible) {
		setInfoVisible(bVisible, bVisible, bVisible);
	}
	
	protected void showControlsForVideo() {
		// Video items show the top bar and arrows but not the bottom bar; showControlsForMode3
		// uses the same flags.
		setInfoVisible(true, false, true);
	}
	
	protected void showControlsForMode3() {
		setInfoVisible(true, false, true);
	}
	
	protected void setInfoVisible(boolean bTop, boolean bBottom, boolean bPreAndNext) {
		logMessage("UI_ShowInformation " + bTop + " " + bBottom + " " + bPreAndNext + " " + viewState.barsVisible, 4);
		// 全屏时相册的显示逻辑
		if (bTop) {
			viewState.barsVisible = true;// 显示顶底部bar
		} else {
			viewState.barsVisible = false;// 隐藏顶底部bar
		}
		// barsVisible follows the top flag only; updateFrame reads it to toggle the widgets.
		setTopLayoutVisible(bTop);
		if (viewState.playerViewMode == 1) { // VR模式下不显示底栏
		    setBottomLayoutVisible(false);
		} else {
			if (bBottom) {
				setBottomLayoutVisible(true);
			} else {
				setBottomLayoutVisible(false);
			}
		}
		if (bPreAndNext) {
			setPrevNextVisible(true);
		} else {
			setPrevNextVisible(false);
		}
	}
	
	protected void setMoreSettingVisible(boolean bVisible) {
		if (moreSettingLayout != null) {
			if (bVisible) {
				moreSettingLayout.setVisibility(View.VISIBLE);
			} else {
				moreSettingLayout.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	protected boolean isMoreSettingVisible() {
		return (moreSettingLayout != null && moreSettingLayout.getVisibility() == View.VISIBLE);
	}
	
	protected boolean isAnyOverlayShowing() {
		// True if any of the five is up; the busy, saving and uploading checks all read the same
		// busy layout's text.
		return (isMoreSettingVisible() || DialogHelper.isShowing(this) || isBusyShowing() || isSavingFiles() || isWeiboUploading());
	}
	
	/**
	 * 设置大图显示时的顶栏是否显示
	 * @param bVisible
	 * @return: void
	 */
	protected void setTopLayoutVisible(boolean bVisible) {
		logMessage("GallerySingle_SetTopLayoutVisible: " + bVisible, 3);
		if (bVisible) {
			// The top bar stays hidden while the busy layout shows its cancel button, which only
			// updateUploadProgress makes visible.
			if (busyLayout.isShown() && confirmButton.isShown()) {
				singleViewTopLayout.setVisibility(View.INVISIBLE);
			} else {
				singleViewTopLayout.setVisibility(View.VISIBLE);
			}
		} else {
			singleViewTopLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void updatePrevNextArrows() {
		// Skipped while the arrows' layout is hidden. The left arrow follows hasValidSampleEntry
		// and the right hasValidEditEntry.
		if (prevNextLayout.getVisibility() == View.VISIBLE) {
			if (hasValidSampleEntry()) {
				previousButton.setVisibility(View.VISIBLE);
			} else {
				previousButton.setVisibility(View.INVISIBLE);
			}
			if (hasValidEditEntry()) {
				nextButton.setVisibility(View.VISIBLE);
			} else {
				nextButton.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * 设置大图显示时的上一张，下一张按钮是否显示
	 * @param bVisible
	 * @return: void
	 */
	protected void setPrevNextVisible(boolean bVisible) {
		// The album tab never shows arrows and skips the arrow refresh.
		if (viewState.mediaTab == 3) {
			prevNextLayout.setVisibility(View.INVISIBLE);
		} else {
			if (bVisible) {
				if (busyLayout.isShown() && confirmButton.isShown()) {
					prevNextLayout.setVisibility(View.INVISIBLE);
				} else {
					prevNextLayout.setVisibility(View.VISIBLE);
				}
			} else {
				prevNextLayout.setVisibility(View.INVISIBLE);
			}
			updatePrevNextArrows();
		}
	}
	
	/**
	 * 设置大图显示时的底栏是否显示
	 * @param bVisible
	 * @return: void
	 */
	protected void setBottomLayoutVisible(boolean bVisible) {
		logMessage("GallerySingle_SetBottomLayoutVisible: " + bVisible, 3);
		if (bVisible) {
			if (busyLayout.isShown() && confirmButton.isShown()) {
				bottomNormalLayout.setVisibility(View.INVISIBLE);
			} else {
				bottomNormalLayout.setVisibility(View.VISIBLE);
			}
		} else {
			bottomNormalLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void loadItem(int index) {
		// Local files load with text height 0; others reserve 20.
		if (viewState.mediaItems.isLocalFile(index)) {
			loadGalleryItem(index, 0);
		} else {
			loadGalleryItem(index, 20);
		}
	}
	
	/**
	 * 加载图片并显示
	 * @param position
	 * @return: void
	 */
	protected void loadGalleryItem(int position, int textHeight) {
		thumbnailScroller = findViewById(R.id.LHSV_ui_singleview_ImageView);
		
		GalleryDisplay.ImageParams params = new GalleryDisplay.ImageParams();
		params.screenWidth = screenWidth;
		params.screenHeight = screenHeight;
		params.scroller = thumbnailScroller;
		params.videoPlayer = videoPlayer;
		params.settings = viewState.mediaItems;
		params.currentImageListener = currentImageListener;
		params.mainImageLoadListener = mainImageLoadListener;
		// Each load builds a new GalleryDisplay, which replaces the one cancelGalleryTasks,
		// onResume, onPause and the other display helpers use.
		galleryDisplay = new GalleryDisplay(this);
		galleryDisplay.attach(this);
		galleryDisplay.load(params, position, textHeight);
		// The top bar buttons follow viewState.currentItem. The sample view needs a local file
		// that is not yet uploaded.
		int fileType = viewState.mediaItems.getFileType(viewState.currentItem);
		boolean isLocalSample = viewState.mediaItems.isLocalFile(viewState.currentItem);
		boolean uploaded = viewState.mediaItems.isUploaded(viewState.currentItem);
		boolean displaySample = isLocalSample && !uploaded;
		updateTopLayoutButtons(fileType, displaySample);
		thumbnailScroller.setEnableScrolling(true);
	}
	
	protected void disableImageScroll() {
		thumbnailScroller.disableScroll();
	}
	
	protected void enableImageScroll() {
		thumbnailScroller.enableScroll();
	}
	
	protected void cancelGalleryTasks() {
		if (galleryDisplay != null) {
			galleryDisplay.cancel();
		}
	}
	
	protected void refreshGalleryItem(int position) {
		// Needs galleryDisplay from an earlier loadGalleryItem.
		galleryDisplay.refresh(position);
	}
	
	protected void preloadGalleryItem(int position) {
		galleryDisplay.preload(position);
	}
	
	private void initPrevNextButtons() {
		prevNextLayout = findViewById(R.id.FL_ui_singleview_btnPreAndNext);
		previousButton = findViewById(R.id.IB_ui_singleview_Previous);
		nextButton = findViewById(R.id.IB_ui_singleview_Next);
		spacer = findViewById(R.id.Space_Anchor);
		previousButton.setOnClickListener(singleViewButtonClickListener);
		nextButton.setOnClickListener(singleViewButtonClickListener);
		prevNextLayout.setVisibility(View.INVISIBLE);
		int imageSize = screenHeight / 20;// 前后图标大小的设置
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageSize, imageSize);
		// Arrows are a 20th of the long side and sit a 15th of the short side in from the edges:
		// 1920x1080 gives 96 px icons with 72 px margins.
		lp.setMargins(0, 0, screenWidth / 15, 0);
		nextButton.setLayoutParams(lp);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(imageSize, imageSize);
		lp2.setMargins(screenWidth / 15, 0, 0, 0);
		previousButton.setLayoutParams(lp2);
		previousButton.setImageResource(R.drawable.gallery_arrowleft);
		nextButton.setImageResource(R.drawable.gallery_arrowright);
	}
	
	/**
	 * 初始化大图显示时的顶栏
	 * @return: void
	 */
	private void initTopLayout() {
		singleViewTopLayout = findViewById(R.id.LL_ui_singleview_TopLayout);
		singleViewTopLayout.setVisibility(View.INVISIBLE);
		informationText = findViewById(R.id.TV_ui_singleview_information);
		// Same view as informationText; updateTopLayoutButtons writes the date through this field.
		captureTimeText = findViewById(R.id.TV_ui_singleview_information);
		downloadButton = findViewById(R.id.IB_ui_singleview_btnDownload);
		// Text size from a 44th of the long side: 1920 gives 43 px before conversion to sp.
		int fontSize = DimensionUtil.pxToSp(this, (screenHeight/44));
		informationText.setTextSize(fontSize);
		informationText.setGravity(Gravity.CENTER_VERTICAL);
		informationText.setTextColor(Color.WHITE);
		informationText.setVisibility(View.VISIBLE);
		backButton = findViewById(R.id.IB_ui_singleview_btnReturn);
		shareButton = findViewById(R.id.IB_ui_singleview_btnShareTab);
		moreTabButton = findViewById(R.id.IB_ui_singleview_btnMoreTab);
		backButton.setOnClickListener(singleViewButtonClickListener);
		shareButton.setOnClickListener(singleViewButtonClickListener);
		moreTabButton.setOnClickListener(singleViewButtonClickListener);
		singleViewTopLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}});
		backButton.setImageResource(R.drawable.settings_top_back);
		shareButton.setImageResource(R.drawable.gallery_top_share_white);
		moreTabButton.setImageResource(R.drawable.gallery_top_more);
		backButton.setVisibility(View.VISIBLE);
	}
    private PopupWindow popupWindow;

    private LinearLayout inputLayout = null;
    private Button inputConfirmButton = null;
    private TextView inputTitleText = null;
    private EditText inputEditText = null;
    private TextView inputHintText = null;
    private ImageView infoImage = null;
    private TextView snsTitleText = null;
    private TextView snsSubtitleText = null;
    private TextView deleteBarText = null;
    private LinearLayout infoLayout = null;
    private TextView infoText = null;
    private LinearLayout toolbarLayout = null;
    private boolean initialized = false;
    private String currentPath = null;
    private TextView captureTimeText = null;
    private ImageButton downloadButton = null;
    private LinearLayout optimizeLayout = null;
    private LinearLayout bottomMenuLayout = null;
    private ImageButton menuButton = null;
    protected boolean stateChanged = false;
    protected boolean needRefresh = false;

    /**
     * fileType and enable appear only in the log line. The date, back button and download button
     * depend solely on the current index currentItem.
     */
    public void updateTopLayoutButtons(int fileType, boolean enable) {
        logMessage("GallerySingle_UpdateTopLayoutButtons " + fileType + " " + enable, 4);
        int index = this.viewState.currentItem;
        MediaList mediaList = this.viewState.mediaItems;
        long time = mediaList.getDate(index);
        // Items with date 0 show the sample label instead of a date.
        if (time == 0L) {
            this.captureTimeText.setText(R.string.official_sample);
        } else {
            // Language 0 and 1 pick the simplified and traditional Chinese locales; any other
            // value uses English. The pattern is the same in all three.
            int language = PrefsProvider.getPreferences(this.modeMain).getInt("language", 0);
            SimpleDateFormat format = language == 0 ? new SimpleDateFormat("MMM dd, yyyy, h:mm a", Locale.SIMPLIFIED_CHINESE)
                    : language == 1 ? new SimpleDateFormat("MMM dd, yyyy, h:mm a", Locale.TRADITIONAL_CHINESE)
                    : new SimpleDateFormat("MMM dd, yyyy, h:mm a", Locale.ENGLISH);
            Date date = new Date(time);
            this.captureTimeText.setText("" + format.format(date));
        }
        this.backButton.setVisibility(View.VISIBLE);
        // Download shows only for camera files not yet stored locally.
        if (mediaList.isCameraFile(index)) {
            if (mediaList.isLocalFile(index)) {
                this.downloadButton.setVisibility(View.INVISIBLE);
            } else {
                this.downloadButton.setVisibility(View.VISIBLE);
            }
        } else {
            this.downloadButton.setVisibility(View.INVISIBLE);
        }
    }

    protected void initVideoPlayer() {
        logMessage("GallerySingle_VideoPlayer_Init", 4);
        this.pagerLayout = findViewById(R.id.LL_ui_singleview_VideoPlayer);
        this.videoPlayer = findViewById(R.id.TV_ui_singleview_VideoPlayer);
        this.videoPlayer.setPlayerStatusListener(this.videoStatusListener);
        this.videoPlayer.setAdditionalButtonCallback(this.playerControlListener);
        // A tap on the player posts 8962.
        this.videoPlayer.setOnClickListener(new SphericalVideoPlayer.OnTapListener() {
            @Override
            public void onTap(MotionEvent event) {
                UI_PhoneGalleryController.this.logMessage("TV_ui_singleview_VideoPlayer onClick", 4);
                UI_PhoneGalleryController.this.sendUiMessage(8962, 0);
            }
        });
    }

    /**
     * Reads playerViewType as the view type and playerInteractiveMode in its own numbering (1 drag,
     * 3 gyro). Values not listed leave that button as it is.
     */
    private void updateModeButtons() {
        {
            int depth = this.viewState.playerViewType;
            int strategy = this.viewState.playerInteractiveMode;

            switch (depth) {
                case 2:
                {
                    this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_perspective_white);
                    this.viewTypeText.setText(R.string.perspective);
                    break;
                }
                case 3:
                {
                    this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_fisheye_white);
                    this.viewTypeText.setText(R.string.fisheye);
                    break;
                }
                case 5:
                {
                    this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_littleplanet_white);
                    this.viewTypeText.setText(R.string.little_planet);
                    break;
                }
                case 6:
                {
                    this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_crystalball_white);
                    this.viewTypeText.setText(R.string.crystal_ball);
                    break;
                }
            }
            // The label size is set even when the type matched no case.
            this.updateViewTypeTextSize(depth);

            switch (strategy) {
                case 1:
                {
                    this.dragButton.setImageResource(R.drawable.gallery_bottom_drag_white);
                    this.dragText.setText(R.string.drag);
                    break;
                }
                case 3:
                {
                    this.dragButton.setImageResource(R.drawable.gallery_bottom_gyro_white);
                    this.dragText.setText(R.string.gyro);
                    break;
                }
            }
            // The interactive mode is converted to the displayMode numbering first, so drag (1)
            // sizes as 2 and gyro (3) as 1.
            this.updateInteractiveTextSize(this.toInteractiveMode(strategy));
        }
    }

    protected void releaseVideoPlayer() {
        this.videoPlayer.release();
    }

    protected void initSphericalPlayer() {
        logMessage("GallerySingle_VideoPlayer_InitSpherical", 3);
        this.videoPlayer.initSpherical();
    }

    protected void playPhoto() {
        logMessage("GallerySingle_VideoPlayer_PlayPhoto", 4);
        this.videoPlayer.initSpherical();
        // Player mode 3 is for photos; playVideo uses 1.
        this.videoPlayer.setPlayerMode(3);
        this.videoPlayer.setViewMode(this.viewState.playerViewMode);
        // A parameter saved at the last pause overrides the stored view type and interactive mode
        // before they reach the player.
        if(this.viewState.savedSphericalParameter != null) {
            //setParameter
            this.viewState.playerViewType = this.viewState.savedSphericalParameter.viewType;
            this.viewState.playerInteractiveMode = this.viewState.savedSphericalParameter.interactiveMode;
        }
        this.videoPlayer.setInteractiveMode(this.viewState.playerInteractiveMode);
        this.videoPlayer.setViewType(this.viewState.playerViewType);
        if(this.viewState.savedSphericalParameter != null) {
            this.videoPlayer.setSphericalParameter(this.viewState.savedSphericalParameter);
        }

        // A failed play destroys the player, but the view type and interactive buttons are still
        // refreshed below.
        if(this.videoPlayer.play() == -1) {
            logMessage("Play fail", 2);
            this.destroyVideoPlayer();
        }

        // false keeps the current type; updateViewType steps to the next one only when its
        // argument is true.
        this.updateViewType(false);
        this.refreshInteractiveMode();
    }

    protected boolean updateFrame(Bitmap bitmap, int width, int height) {
        boolean result = true;
        logMessage("GallerySingle_VideoPlayer_UpdateFrame " + bitmap, 4);
        int mode = this.videoPlayer.getMode();
        int fileType = this.viewState.mediaItems.getFileType(this.viewState.currentItem);
        String path = this.viewState.mediaItems.getFilePath(this.viewState.currentItem);
        // Frames are drawn only in player mode 2; other modes return false without touching the
        // widgets.
        if (mode == 2) {
            int rotation = Logger.readOrientation(path);
            this.videoPlayer.updateFrame(bitmap, rotation, true);
            // For photos each frame update toggles the bars: shown if hidden, hidden if shown.
            if (fileType == 0) {
                if (!this.viewState.barsVisible) {
                    this.showAllWidgets(true);
                } else {
                    this.showAllWidgets(false);
                }
            }
        } else {
            logMessage("360 Player Can't Update Frame " + mode, 4);
            result = false;
        }
        return result;
    }

    protected void playVideo(String videoPath) {
        logMessage("GallerySingle_VideoPlayer_PlayVideo:" + videoPath, 2);
        this.videoPlayer.initSpherical();
        this.videoPlayer.setPlayerMode(1);
        this.videoPlayer.setViewMode(this.viewState.playerViewMode);
        // Same set-up as playPhoto plus the file path, set before the saved parameters are
        // applied.
        this.videoPlayer.setVideoFilePath(videoPath);
        if(this.viewState.savedSphericalParameter != null) {
            //setParameter
            this.viewState.playerViewType = this.viewState.savedSphericalParameter.viewType;
            this.viewState.playerInteractiveMode = this.viewState.savedSphericalParameter.interactiveMode;
        }
        this.videoPlayer.setInteractiveMode(this.viewState.playerInteractiveMode);
        this.videoPlayer.setViewType(this.viewState.playerViewType);
        if(this.viewState.savedSphericalParameter != null) {
            this.videoPlayer.setSphericalParameter(this.viewState.savedSphericalParameter);
        }
        if(this.videoPlayer.play() == -1) {
            logMessage("Play fail", 2);
            this.destroyVideoPlayer();
        }

        this.updateViewType(false);
        this.refreshInteractiveMode();
    }

    protected void syncSphericalParameter() {
        // Interactive mode 0 from the player saves nothing and keeps any older saved parameter.
        if(this.videoPlayer.getSphericalParameter().interactiveMode != 0){
            //GetParameter
            this.viewState.savedSphericalParameter = new SphericalParameter();
            this.viewState.savedSphericalParameter.angleX = this.videoPlayer.getSphericalParameter().angleX;
            this.viewState.savedSphericalParameter.angleY = this.videoPlayer.getSphericalParameter().angleY;
            this.viewState.savedSphericalParameter.viewType = this.videoPlayer.getSphericalParameter().viewType;
            this.viewState.savedSphericalParameter.fieldOfView = this.videoPlayer.getSphericalParameter().fieldOfView;
            this.viewState.savedSphericalParameter.zoom = this.videoPlayer.getSphericalParameter().zoom;
            this.viewState.savedSphericalParameter.interactiveMode = this.videoPlayer.getSphericalParameter().interactiveMode;
            // A view type of 0 is not kept. The next playPhoto or playVideo then falls back to
            // playerViewType and playerInteractiveMode.
            if(this.viewState.savedSphericalParameter.viewType == 0) {
                this.viewState.savedSphericalParameter = null;
            }
        }
    }

    protected void setVideoControlsVisible(boolean visible) {
        if(this.videoPlayer != null) {
            this.videoPlayer.showControls(visible);
        }
    }

    protected void setOptimizeButtonEnable(boolean enable) {
        logMessage("GallerySingle_setOptimizeButtonEnable: " + enable, 3);

        // Base size is a 30th of the short side taken as dp and converted to px; the disabled
        // state adds an 85% right margin to the builder.
        int bottomHeight = DimensionUtil.dpToPx(this, this.screenWidth / 30);
        int textSize_XML = CameraSettings.getScreenSizeLevel();

        if(enable){
            // Enabled shows the optimize action at full alpha; disabled shows the optimized state
            // at 0.4.
            this.optimizeLayout.setEnabled(true);
            this.editButton.setEnabled(true);
            this.editButton.setImageResource(R.drawable.gallery_bottom_optimize);
            this.editLabel.setText(R.string.optimize);
            this.editLabel.setAlpha(1.0f);

            DimensionBuilder db = new DimensionBuilder(bottomHeight);
            int textSize = db.getDimension(textSize_XML);
            this.editLabel.setTextSize(textSize);

        }else{
            this.optimizeLayout.setEnabled(false);
            this.editButton.setEnabled(false);
            this.editButton.setImageResource(R.drawable.gallery_bottom_optimized);
            this.editLabel.setText(R.string.optimized);
            this.editLabel.setAlpha(0.4f);

            DimensionBuilder db = new DimensionBuilder(bottomHeight).setRightMargin((int)(bottomHeight * 0.85));
            int textSize = db.getDimension(textSize_XML);
            this.editLabel.setTextSize(textSize);
        }
    }

    /**
     * Converts the playerInteractiveMode numbering to the displayMode numbering: 1 (drag) becomes 2,
     * 3 (gyro) becomes 1. Any other value gives 0, which refreshInteractiveButton does not handle.
     */
    protected int toInteractiveMode(int mode) {
        int interactiveMode = 0;
        switch(mode) {
            case 1:
            {
                interactiveMode = 2;
                break;
            }
            case 3:
            {
                interactiveMode = 1;
                break;
            }
        }
        return interactiveMode;
    }

    protected void setInteractiveMode(int action) {
        this.videoPlayer.setInteractiveMode(action);
    }

    protected void destroyVideoPlayer() {
        // Only player modes 2 to 5 may be destroyed; any other mode is logged and left alone.
        if(this.canDestroyVideoPlayer()) {
            this.setMediaControllerHidden(true);
            this.videoPlayer.stop();
            this.videoPlayer.destroy();
        }else{
            logMessage("Can Not Destroy:" + this.videoPlayer.getMode(), 0);
        }
    }

    protected boolean isPanoramaMode() {
        return this.videoPlayer.getMode() == 5 || this.videoPlayer.getMode() == 1;
    }

    protected boolean isSphericalMode() {
        return this.videoPlayer.getMode() == 2 || this.videoPlayer.getMode() == 3;
    }

    protected void enableVideoPlayer() {
        logMessage("[Video Player]GallerySingle_VideoPlayer_Enable " + this.getVideoPlayerMode(), 4);
        this.pagerLayout.setVisibility(View.VISIBLE);
        this.videoPlayer.setVisibility(View.VISIBLE);
    }

    protected void disableVideoPlayer() {
        logMessage("[Video Player]GallerySingle_VideoPlayer_Disable", 4);
        this.pagerLayout.setVisibility(View.INVISIBLE);
        // Hiding the player also releases it.
        this.videoPlayer.setVisibility(View.INVISIBLE);
        this.releaseVideoPlayer();
    }

    protected void setDisplayMode(int mode) {
        // false selects refreshInteractiveMode, the resting colours.
        this.applyDisplayMode(mode, false);
    }

    /**
     * displayMode and playerInteractiveMode hold the same choice in two numberings. Mode 1 gives
     * gyro (displayMode 1, playerInteractiveMode 3). Any other mode gives drag (displayMode 2,
     * playerInteractiveMode 1). Both fields must be set together, because refreshInteractiveButton
     * reads displayMode while playback and updateModeButtons read playerInteractiveMode.
     */
    protected void applyDisplayMode(int mode, boolean onDraw) {
        logMessage("GallerySingle_SetDisplayMode " + mode + " " + this.getVideoPlayerMode(), 4);
        if(mode == 1) {
            this.viewState.displayMode = 1;
            this.viewState.playerInteractiveMode = 3;
        }else{
            this.viewState.displayMode = 2;
            this.viewState.playerInteractiveMode = 1;
        }
        this.setInteractiveMode(this.viewState.playerInteractiveMode);
        // Passes false, which updateTopLayoutButtons only logs.
        this.updateTopLayoutButtons(this.viewState.mediaItems.getFileType(this.viewState.currentItem), false);

        if(onDraw) {
            this.refreshInteractiveButton(true);
        }else{
            this.refreshInteractiveMode();
        }
    }

    protected SphericalParameter getSphericalParameter() {
        return this.videoPlayer.getSphericalParameter();
    }

    protected float getLandscapeFovy() {
        return this.videoPlayer.getLandscapeFovy();
    }

    protected int getVideoPlayerMode() {
        return this.videoPlayer != null ? this.videoPlayer.getMode() : -1;
    }

    protected void notifyGalleryPosition(int position) {
        // Needs galleryDisplay from an earlier loadGalleryItem.
        this.galleryDisplay.setPosition(position);
    }

    protected boolean canDestroyVideoPlayer() {
        return this.videoPlayer.getMode() == 2 || this.videoPlayer.getMode() == 3 || this.videoPlayer.getMode() == 4 || this.videoPlayer.getMode() == 5;
    }

    protected void setTopButtonEnabled(boolean enable) {
        this.backButton.setEnabled(enable);
    }

    protected void recreateBitmap() {
        // The old copy is recycled before the new one is taken from the player.
        if(this.mainBitmap != null) {
            this.mainBitmap.recycle();
        }
        this.mainBitmap = Bitmap.createBitmap(this.getVideoBitmap());
    }

    protected Bitmap getVideoBitmap() {
        return this.videoPlayer.getBitmap();
    }

    protected boolean saveBitmap(String path) {
        return this.saveBitmapToFile(path, this.mainBitmap);
    }

    protected boolean saveBitmapToFile(String path, Bitmap bitmap) {
        FileOutputStream os = null;
        boolean ret = false;
        try {
            os = new FileOutputStream(path);
            // JPEG at quality 100. ret becomes true once compress returns without an exception.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally whether the write worked or not.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * prepared is set even when the position is negative. In that case videoPosition keeps its
     * previous value.
     */
    protected void saveVideoPosition() {
        this.viewState.prepared = true;
        int position = this.getCurrentPosition();
        if (position >= 0) {
            this.viewState.videoPosition = position;
        }
    }

    protected int getCurrentPosition() {
        return this.videoPlayer.getCurrentPosition();
    }

    protected boolean isPlaying() {
        return this.videoPlayer.isPlaying();
    }

    protected void showImageToast(String path, String title) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Only one toast or loading view is held in viewState.currentToast. The current one is
        // dismissed before it is replaced.
        this.dismissLoading();
        this.viewState.currentToast = new ToastHelper(this, bitmap, title, 2000);
    }

    protected void showToast(String msg) {
        this.dismissLoading();
        // Each toast variant lasts 2000 ms and replaces the previous one.
        this.viewState.currentToast = new ToastHelper(this, msg, 2000);
    }

    protected void showShortToast(String msg) {
        boolean longDuration = false;
        this.showToastWithDuration(msg, longDuration);
    }

    protected void showToastWithDuration(String msg, boolean longDuration) {
        this.dismissLoading();
        this.viewState.currentToast = new ToastHelper(this, msg, 2000, longDuration);
    }

    protected void showLongToast(String msg) {
        this.dismissLoading();
        this.viewState.currentToast = new ToastHelper(this, true, msg, 2000);
    }

    protected void dismissLoading() {
        if(this.viewState.currentToast != null) {
            this.viewState.currentToast.dismiss();
        }
    }

    protected int getProgressState() {
        // Reads currentToast without a null check, so a toast must have been shown first.
        return this.viewState.currentToast.getToastType();
    }

    protected void updateViewType(boolean reversed) {
        int viewType = this.viewState.playerViewType;
        // With reversed true the type steps 2 to 6 to 5 to 3 and back to 2; false re-applies the
        // current type. An unknown type becomes 0, which setViewTypeButtons ignores.
        switch (viewType) {
            case 2:
            {
                if(reversed) {
                    viewType = 6;
                }
                break;
            }
            case 3:
            {
                if(reversed) {
                    viewType = 2;
                }
                break;
            }
            case 5:
            {
                if(reversed) {
                    viewType = 3;
                }
                break;
            }
            case 6:
            {
                if(reversed) {
                    viewType = 5;
                }
                break;
            }
            default:
            {
                viewType = 0;
                break;
            }
        }
        this.setViewTypeButtons(viewType, reversed);
    }

    /**
     * Writes the chosen type back into viewState.playerViewType, which keeps that field and the
     * player in step. Types other than 2, 3, 5 and 6 change nothing.
     */
    private void setViewTypeButtons(int viewType, boolean onDraw) {
        switch (viewType) {
            case 2:
            {
                this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_perspective_white);
                this.viewTypeText.setText(R.string.perspective);
                this.viewState.playerViewType = 2;
                // On a press the type is also set on the player before changeViewType is told it
                // was a press.
                if(onDraw) {
                    this.videoPlayer.setViewType(2);
                }
                this.videoPlayer.changeViewType(2, onDraw);
                break;
            }
            case 3:
            {
                this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_fisheye_white);
                this.viewTypeText.setText(R.string.fisheye);
                this.viewState.playerViewType = 3;
                if(onDraw) {
                    this.videoPlayer.setViewType(3);
                }
                this.videoPlayer.changeViewType(3, onDraw);
                break;
            }
            case 5:
            {
                this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_littleplanet_white);
                this.viewTypeText.setText(R.string.little_planet);
                this.viewState.playerViewType = 5;
                if(onDraw) {
                    this.videoPlayer.setViewType(5);
                }
                this.videoPlayer.changeViewType(5, onDraw);
                break;
            }
            case 6:
            {
                this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_crystalball_white);
                this.viewTypeText.setText(R.string.crystal_ball);
                this.viewState.playerViewType = 6;
                if(onDraw) {
                    this.videoPlayer.setViewType(6);
                }
                this.videoPlayer.changeViewType(6, onDraw);
                break;
            }
        }
        this.updateViewTypeTextSize(viewType);
    }

    private void updateViewTypeTextSize(int viewType) {
        // Base is a 30th of the short side converted from dp to px; each type sets its own width
        // or margins before the size is taken, and other types leave the size alone.
        int base = DimensionUtil.dpToPx(this, this.screenWidth / 30);
        int textSize_XML = CameraSettings.getScreenSizeLevel();

        switch (viewType) {
            case 2:
            {
                DimensionBuilder db = new DimensionBuilder(base);
                int margin = (int)(base * 0.8);
                db = db.setMaxWidth(margin);

                int textSize = db.getDimension(textSize_XML);
                this.viewTypeText.setTextSize(textSize);
                break;
            }
            case 3:
            {
                DimensionBuilder db = new DimensionBuilder(base);
                int margin = (int)(base * 0.5);
                db = db.setLeftMargin(margin);

                int textSize = db.getDimension(textSize_XML);
                this.viewTypeText.setTextSize(textSize);
                break;
            }
            case 5:
            {
                DimensionBuilder db = new DimensionBuilder(base);
                int margin_R = (int)(base * 0.6);
                int margin_B = (int)(base * 0.8);
                db = db.setRightMargin(margin_R).setBottomMargin(margin_B);

                int textSize = db.getDimension(textSize_XML);
                this.viewTypeText.setTextSize(textSize);
                break;
            }
            case 6:
            {
                DimensionBuilder db = new DimensionBuilder(base);
                int margin_R = (int)(base * 0.75);
                int margin_L = (int)(base * 0.8);
                db = db.setRightMargin(margin_R).setLeftMargin(margin_L);

                int textSize = db.getDimension(textSize_XML);
                this.viewTypeText.setTextSize(textSize);
                break;
            }
        }
    }

    /**
     * Keyed in the displayMode numbering: 1 limits the width, 2 adds a right margin. Other values
     * leave the size unchanged.
     */
    private void updateInteractiveTextSize(int action) {
        int base = DimensionUtil.dpToPx(this, this.screenWidth / 30);
        int textSize_XML = CameraSettings.getScreenSizeLevel();

        switch (action) {
            case 1:
            {
                DimensionBuilder db = new DimensionBuilder(base);
                int margin = (int)(base * 0.8);
                db = db.setMaxWidth(margin);

                int textSize = db.getDimension(textSize_XML);
                this.dragText.setTextSize(textSize);
                break;
            }
            case 2:
            {
                DimensionBuilder db = new DimensionBuilder(base);
                int margin = (int)(base * 0.8);
                db = db.setRightMargin(margin);

                int textSize = db.getDimension(textSize_XML);
                this.dragText.setTextSize(textSize);
                break;
            }
        }
    }

    protected void refreshInteractiveMode() {
        this.refreshInteractiveButton(false);
    }

    /**
     * Reads the displayMode numbering: 1 is gyro, 2 is drag. Any other value changes neither icon nor
     * label, but the text colour is still set. The green icon and the icon colour mark the pressed
     * (onDraw) state. White marks the resting state.
     */
    protected void refreshInteractiveButton(boolean onDraw) {
        int displayMode = this.viewState.displayMode;

        switch (displayMode) {
            case 1:
            {
                this.dragText.setText(R.string.gyro);
                if (onDraw) {
                    this.dragButton.setImageResource(R.drawable.gallery_bottom_gyro_green);
                } else {
                    this.dragButton.setImageResource(R.drawable.gallery_bottom_gyro_white);
                }
                this.videoPlayer.changeInteractiveMode(this.viewState.displayMode, onDraw);
                break;
            }
            case 2:
            {
                this.dragText.setText(R.string.drag);
                if (onDraw) {
                    this.dragButton.setImageResource(R.drawable.gallery_bottom_drag_green);
                } else {
                    this.dragButton.setImageResource(R.drawable.gallery_bottom_drag_white);
                }
                this.videoPlayer.changeInteractiveMode(this.viewState.displayMode, onDraw);
                break;
            }
        }
        this.updateInteractiveTextSize(displayMode);

        if (onDraw) {
            this.dragText.setTextColor(this.getResources().getColor(R.color.iconcolor));
        } else {
            this.dragText.setTextColor(this.getResources().getColor(R.color.white));
        }
    }

    /**
     * Defaults are drag (displayMode 2, playerInteractiveMode 1), view mode 0 and fisheye (view type 3). The
     * saved parameter is cleared, so the next play does not restore the old angle or zoom. The
     * screen size is re-applied after reset from the stored dimensions.
     */
    protected void resetSphericalState() {
        this.viewState.displayMode = 2;
        this.viewState.playerInteractiveMode = 1;
        this.viewState.playerViewMode = 0;
        this.viewState.playerViewType = 3;
        this.videoPlayer.reset();
        this.videoPlayer.setScreenSize(this.screenWidth, this.screenHeight);
        this.viewState.savedSphericalParameter = null;
        this.videoPlayer.setLocked(false);
    }

    protected void setFisheyeDragMode() {
        this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_fisheye_white);
        this.viewTypeText.setText(R.string.fisheye);
        this.updateViewTypeTextSize(3);

        this.dragButton.setImageResource(R.drawable.gallery_bottom_drag_white);
        this.dragText.setText(R.string.drag);
        // The drag label is sized with 2, the displayMode numbering for drag.
        this.updateInteractiveTextSize(2);

        // false means not disabled, so this ends with the three controls on and at full alpha.
        this.setBottomControlsEnabled(false);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // vrOrientation follows every configuration change.
        this.vrOrientation = config.orientation;

        // Dialogs are refreshed before and after the layout changes.
        DialogHelper.refresh();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Fresh metrics after rotation; screenWidth and screenHeight keep their onCreate values.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        if(this.snsLayout != null && this.snsLayoutLandscape != null) {
            if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.snsLayout.setVisibility(View.INVISIBLE);
                this.snsLayoutLandscape.setVisibility(View.VISIBLE);
            }else if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
                this.snsLayout.setVisibility(View.VISIBLE);
                this.snsLayoutLandscape.setVisibility(View.INVISIBLE);
            }
        }

        if(this.videoPlayer != null) {
            // The player's screen size is not updated while displayMode is 3.
            if(this.viewState.displayMode != 3){
                this.videoPlayer.setScreenSize(dm.widthPixels, dm.heightPixels);
            }
        }

        if(this.galleryDisplay != null) {
            if(ModeUtil.supportsLandscape(this.modeMain.getCurrentMode())) {
                if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape the gallery display gets the new size; in portrait only the
                    // orientation, so it keeps its previous size.
                    this.galleryDisplay.setScreenSize(dm.widthPixels, dm.heightPixels);
                    this.galleryDisplay.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
                }else if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
                    this.galleryDisplay.setOrientation(Configuration.ORIENTATION_PORTRAIT);
                }
            }
        }

        DialogHelper.refresh();
    }
    /**
     * Portrait and reverse portrait are skipped while moreSettingAdapter has VR on. Both landscape
     * orientations are always applied. Any other value, including the initial -1, requests
     * nothing.
     */
    private void applyOrientation() {
        switch (this.lastOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                this.lastOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            }
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: {
                if (this.moreSettingAdapter != null && this.moreSettingAdapter.isVrOn()) {
                    break;
                }
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                this.lastOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            }

            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: {
                if (this.moreSettingAdapter != null && this.moreSettingAdapter.isVrOn()) {
                    break;
                }
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                this.lastOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            }

            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                this.lastOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            }
        }
    }

    protected void setOrientationListenerEnabled(boolean isEnable) {
        if (isEnable) {
            // The listener is created in onCreate, so resume and pause can rely on it being there.
            this.orientationListener.enable();
        } else {
            this.orientationListener.disable();
        }
    }


    /**
     * This handles rotation changes, it changes UI orientation whenever hands rotates enough.
     */
    private void setupOrientationListener() {
        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int deviceOrientation) {
                // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device
                // lies close to flat; landscape-capable modes then re-apply the last requested
                // orientation.
                if (deviceOrientation == -1) {
                    if (ModeUtil.supportsLandscape(modeMain.getCurrentMode())) {
                        applyOrientation();
                    }
                    return; //Unknown orientation
                } else if (deviceOrientation > 350 || deviceOrientation < 10) {     //Portrait
                    // Only 20-degree windows around 0, 90, 180 and 270 act, and angles between
                    // them keep the last orientation: 45 does nothing, 95 asks for reverse
                    // landscape and 265 for landscape.
                    if (lastOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        if (moreSettingAdapter != null && moreSettingAdapter.isVrOn()) {
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            lastOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        }
                    }
                } else if (deviceOrientation > 80 && deviceOrientation < 100) {     //Reverse Landscape
                    if (lastOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        if (ModeUtil.supportsLandscape(modeMain.getCurrentMode())) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            lastOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        }
                    }
                } else if (deviceOrientation > 170 && deviceOrientation < 190) {     //Reverse Portrait
                    if (lastOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                        if (moreSettingAdapter != null && moreSettingAdapter.isVrOn()) {
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            lastOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        }

                    }
                } else if (deviceOrientation > 260 && deviceOrientation < 280) {     //Landscape
                    if (lastOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        // Landscape is refused only in mode 1040, while reverse landscape instead
                        // needs a landscape-capable mode.
                        if (modeMain.getCurrentMode() != 1040) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            lastOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        }
                    }
                }
            }
        };
    }

    /**
     * Acquires and releases the screen wake lock.
     */
    protected void releaseWakeLock() {
        // A second call does nothing, since the field is cleared after release.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    protected void acquireWakeLock() {
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // An older lock is released first, so at most one is held.
        if (wakeLock != null) {
            releaseWakeLock();
        }
        // A bright-screen lock with ON_AFTER_RELEASE, so the screen stays on a little after
        // release.
        wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ON_AFTER_RELEASE,
                "Quillmoor");
        wakeLock.acquire();
    }

    protected boolean hasValidEditEntry() {
        boolean hasValidEntry = false;
        boolean valid = false;
        boolean supported = false;

        // -1 means no entry; modeIndex 3 reports false whatever the entry, and otherwise the entry
        // must be both valid and supported.
        int index = GalleryIndex.findEditIndex(viewState.mediaItems, viewState.currentItem);
        if (index != -1) {
            if (viewState.modeIndex == 3) {
            } else {
                valid = viewState.mediaItems.isValid(index);
                supported = viewState.mediaItems.isSupported(index);
                if (valid && supported) {
                    hasValidEntry = true;
                } else {
                    hasValidEntry = false;
                }
            }
        } else {
            hasValidEntry = false;
        }
        return hasValidEntry;
    }

    protected boolean hasValidSampleEntry() {
        boolean hasValidEntry = false;
        boolean valid = false;
        boolean supported = false;

        // Same rule, using the sample index.
        int index = GalleryIndex.findSampleIndex(viewState.mediaItems, viewState.currentItem);
        if (index != -1) {
            if (viewState.modeIndex == 3) {
            } else {
                valid = viewState.mediaItems.isValid(index);
                supported = viewState.mediaItems.isSupported(index);
                if (valid && supported) {
                    hasValidEntry = true;
                } else {
                    hasValidEntry = false;
                }
            }
        } else {
            hasValidEntry = false;
        }
        return hasValidEntry;
    }


    protected void handleMissingFile() {
        logMessage("deleteErrorFile", 3);
        setBlackScreenVisible(true);
        showToast(getResources().getString(R.string.file_not_exist));

        // The row is matched by name and size as a string, the same pair the scanners compare.
        String filePath = viewState.mediaItems.getFileName(viewState.currentItem);
        String fileSize = String.valueOf(viewState.mediaItems.getFileSize(viewState.currentItem));
        galleryState.mediaInfo.deleteFile(filePath, fileSize);

        // The reload runs before the adapter refresh so the adapter sees the list without the
        // deleted row.
        refreshStorageState();
        viewState.thumbnailAdapter.refresh();
        counter = 1;
        // The back message is delayed one second, leaving the toast and black screen up meanwhile.
        sendUiMessage(32768, 1000L);

    }

    protected void loadStoreLocation() {
        // A missing preference defaults to location 0. Location 0 sets mediaTab 1 and location 1 sets
        // mediaTab 2; any other value leaves mediaTab as it was.
        int storeLocation = GeneralFunction.prefs.PrefsProvider.getPreferences(modeMain).getInt("storeLocation", 0);
        GeneralFunction.settings.CameraSettings.setStoreLocation(storeLocation);
        switch (GeneralFunction.settings.CameraSettings.getStoreLocation()) {
            case 0:
                viewState.mediaTab = 1;
                break;
            case 1:
                viewState.mediaTab = 2;
                break;
            default:
                break;
        }
        // mediaTab 1, 2 and 3 load from phoneBuffer, sdCardBuffer and albumBuffer. Any other value leaves the
        // media items unloaded.
        switch (galleryState.viewState.mediaTab) {
            case 1:
                viewState.mediaItems.load(galleryState.mediaInfo.getDatabase(), galleryState.phoneBuffer);
                break;
            case 2:
                viewState.mediaItems.load(galleryState.mediaInfo.getDatabase(), galleryState.sdCardBuffer);
                break;
            case 3:
                viewState.mediaItems.load(galleryState.mediaInfo.getDatabase(), galleryState.albumBuffer);
                break;
            default:
                break;
        }
    }

    protected void refreshStorageState() {
        // mediaTab 2 falls back to 1 when there is no SD card path, so the reload does not target
        // absent storage.
        if (viewState.mediaTab == 2) {
            if (getStoragePath() == null) {
                viewState.mediaTab = 1;
            }
        }
        // Storage is reloaded before the items are loaded from the matching buffer.
        modeMain.reloadStorage();
        switch (galleryState.viewState.mediaTab) {
            case 1:
                viewState.mediaItems.load(galleryState.mediaInfo.getDatabase(), galleryState.phoneBuffer);
                break;
            case 2:
                viewState.mediaItems.load(galleryState.mediaInfo.getDatabase(), galleryState.sdCardBuffer);
                break;
            case 3:
                viewState.mediaItems.load(galleryState.mediaInfo.getDatabase(), galleryState.albumBuffer);
                break;
            default:
                break;
        }
    }

    protected void initProjectFolders() {
        if (ModeUtil.supportsLandscape(modeMain.getCurrentMode())) {
            isControlsLocked = true;
        }
        if (getStoragePath() != null) {
            // Creates DCIM and its project subfolder on the card when missing, then posts 9239.
            viewState.sdCardPath = getStoragePath();

            //SD card
            if (sdDcimExists()) {
                if (!sdMadvMiniExists()) {
                    createFolder(viewState.sdCardPath + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
                }
            } else {
                createFolder(viewState.sdCardPath + "/Android/data/com.fenrotor.mini/DCIM");
                createFolder(viewState.sdCardPath + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
            }
            sendUiMessage(9239, 0);
        }
    }

    protected void checkSdCardState() {
        // An SD event that is not a removal is cleared with no action; the flag is reset either
        // way.
        if (GeneralFunction.settings.CameraSettings.hasSdEvent()) {
            if (GeneralFunction.settings.CameraSettings.isSdRemoved()) {
                handleSdCardRemoved();
            }
        }
        GeneralFunction.settings.CameraSettings.resetSdEvent();
    }

    protected void handleSdCardRemoved() {
        logMessage("SdIsRemoved", 3);
        // gridMode 6 is logged as a file move in progress. The removal is only recorded here, and
        // prompts are suppressed.
        if (viewState.gridMode == 6) {
            viewState.moveCancelled = true;
            canShowPrompt = false;
            logMessage("SdIsRemoved when moving file", 3);
        } else {
            if (viewState.gridMode == 1) {
                sendUiMessage(8980, 0);
            }
            GeneralFunction.settings.CameraSettings.setStoreLocation(0);
            // Store location 0 is saved, which loadStoreLocation maps to mediaTab 1 on the next
            // start.
            GeneralFunction.prefs.PrefsProvider.getEditor(modeMain).putInt("storeLocation", GeneralFunction.settings.CameraSettings.getStoreLocation()).apply();
            // The toast shows only in normal grid mode.
            if (viewState.gridMode == 0) {
                showToast(getResources().getString(R.string.sdcard_removed));
            }

            DialogHelper.dismissFor(this);

            setTabLayoutVisible(false);
            setOverlayVisible(false);

            // The grid is hidden only when SD storage (mediaTab 2) was in use. Landscape-capable
            // modes also blank the screen and mark the view cancelled.
            if (viewState.mediaTab == 2) {
                setGridVisible(false);
                if (ModeUtil.supportsLandscape(modeMain.getCurrentMode())) {
                    setBlackScreenVisible(true);
                    sendUiMessage(8966, 0L);
                    isCancelled = true;
                }
            }
            if (viewState.gridMode == ThumbnailGridAdapter.MODE_SELECT) {
                // Clears checks and selectedIds as well as leaving selection mode.
                exitSelectionMode(true);
            }
            // Makes the next initUi re-run initStoragePaths.
            viewState.showHints = true;
        }
    }

    private boolean hasVideoThumbnailDir() {
        boolean thumbDirExists = false;
        File thumb = new File(StoragePaths.rootDir + "/Android/data/com.fenrotor.mini/VideoThumbnail/");
        if (thumb.exists()) {
            thumbDirExists = true;
        }
        return thumbDirExists;
    }

    private boolean hasPhoneDcimFolder() {
        boolean dcimExists = false;
        File dcimFolder = new File(StoragePaths.rootDir + "/", "DCIM");
        if (dcimFolder.exists()) {
            dcimExists = true;
        }
        return dcimExists;
    }

    private boolean hasPhoneProjectFolder() {
        boolean pDirExists = false;
        File pDir = new File(StoragePaths.mediaDirSlash);
        if (pDir.exists()) {
            pDirExists = true;
        }
        return pDirExists;
    }

    private boolean hasPhoneEditFolder() {
        boolean sampleExists = false;
        File sampleFolder = new File(StoragePaths.editDir);
        if (sampleFolder.exists()) {
            sampleExists = true;
        }
        return sampleExists;
    }

    protected void scanPhoneFolderForEditFiles(String folderPath, boolean updateDb) {
        int dbCount = galleryState.mediaInfo.getCount();
        fileNames = new ArrayList<String>();
        fileSizes = new ArrayList<String>();
        // Reads indexed names and sizes page by page: 1200 rows with pageSize 500 gives rows
        // 0-499, 500-999 and 1000-1499. The <= adds a last page even when the count is a multiple
        // of 500, which then comes back empty.
        for (int i = 0; i <= dbCount / pageSize; i++) {
            fileNames.addAll(galleryState.mediaInfo.getColumnRange("FileName", i * pageSize, (i + 1) * pageSize - 1));
            fileSizes.addAll(galleryState.mediaInfo.getColumnRange("FileSize", i * pageSize, (i + 1) * pageSize - 1));
        }

        /* Skip the scan if the DCIM or edit folder is missing */
        if (!hasPhoneDcimFolder()) {
            logMessage("no Phone Dcim Folder", 3);
        } else if (!hasPhoneEditFolder()) {
            logMessage("no Phone Edit Folder", 3);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // listFiles gives null for a missing or unreadable folder, which skips the loop.
            File[] fileDir = new File(folderPath).listFiles();
            if (fileDir != null) {
                logMessage("scan scanForEditFiles:" + folderPath + "," + fileDir.length, 3);

                for (File file : fileDir) {
                    if (busy)
                        logMessage("scan File:" + file.getAbsolutePath(), 3);
                    // A file matching an indexed name and size is skipped and its pair removed
                    // from the lists, so leftovers are rows with no file.
                    if (!isAlreadyIndexed(file)) {
                        if (updateDb) {
                            if (busy)
                                logMessage("scan File not added:" + file.getAbsolutePath(), 3);
                            int folderIndex = 0;

                            // Edit files need a non-empty jpg and are inserted with all three long
                            // values at 0.
                            if (isMini360EditFile(file.getName())) {
                                if (file.length() > 0) {
                                    if (file.getName().toLowerCase().endsWith("jpg")) {

                                        int imageWidth = 0;
                                        // Height starts at 1; both are replaced by EXIF values, 0
                                        // when the tag is missing.
                                        int imageHeigh = 1;
                                        ExifInterface exif = null;
                                        try {
                                            exif = new ExifInterface(file.getAbsolutePath());
                                            imageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                                            imageHeigh = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                                        } catch (IOException e) {
                                            logMessage("scanForEditFiles Exception:" + e, 3);
                                        }

                                        boolean is360 = true;

                                        // dbCount grows before each insert, so the new row gets
                                        // the next number.
                                        dbCount++;
                                        if (busy)
                                            logMessage("scan My Album Sample File add:" + file.getAbsolutePath(), 3);
                                        galleryState.mediaInfo.insertFile(file.getName(), file.getParent() + "/", file.length(), 0, 1, imageWidth, imageHeigh, 0L, 0L, 0L, dbCount, folderIndex, false, false, false, false, false, false, false, false, is360);
                                    }
                                }
                            } else if (isGalleryFileName(file.getName())) {
                                if (file.length() > 0) {
                                    // A gallery-named tmp file is deleted instead of indexed.
                                    if (file.getName().toLowerCase().endsWith("tmp")) {
                                        file.delete();
                                    } else if (file.getName().toLowerCase().endsWith("jpg")) {

                                        int imageWidth = 0;
                                        int imageHeigh = 1;
                                        ExifInterface exif = null;
                                        try {
                                            exif = new ExifInterface(file.getAbsolutePath());
                                            imageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                                            imageHeigh = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                                        } catch (IOException e) {
                                            logMessage("scanForEditFiles Exception:" + e, 3);
                                        }

                                        long date_taken = file.lastModified();
                                        long last_modified = System.currentTimeMillis();
                                        boolean is360 = true;

                                        dbCount++;
                                        // The name is parsed from its fifth character:
                                        // IMG_20141013_190108.jpg gives 20141013_190108.jpg, and
                                        // parse stops after the pattern, so the extension is
                                        // ignored. A failed parse keeps the file-time fallbacks.
                                        String sUnixTime = file.getName().substring(4);
                                        try {
                                            Date date = sdf.parse(sUnixTime);
                                            long milliseconds = date.getTime();
                                            date_taken = milliseconds;
                                            last_modified = milliseconds;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (busy)
                                            logMessage("scan File add:" + file.getAbsolutePath(), 3);
                                        galleryState.mediaInfo.insertFile(file.getName(), file.getParent() + "/", file.length(), 0, 1, imageWidth, imageHeigh, 0L, date_taken, last_modified, dbCount, folderIndex, false, false, false, false, false, false, false, false, is360);
                                    } else if (file.getName().toLowerCase().endsWith("gif")) {
                                        long date_taken = file.lastModified();
                                        long last_modified = System.currentTimeMillis();
                                        boolean is360 = true;
                                        int width = -1;
                                        int height = -1;

                                        dbCount++;
                                        String sUnixTime = file.getName().substring(4);
                                        try {
                                            Date date = sdf.parse(sUnixTime);
                                            long milliseconds = date.getTime();
                                            date_taken = milliseconds;
                                            last_modified = milliseconds;
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        if (busy)
                                            logMessage("scan File add:" + file.getAbsolutePath(), 3);
                                        galleryState.mediaInfo.insertFile(file.getName(), file.getParent() + "/", file.length(), 6, 1, width, height, 0L, date_taken, last_modified, dbCount, folderIndex, false, false, false, false, false, false, false, false, is360);
                                    }
                                }
                            }
                        }
                    }
                }
                logMessage("scan scanForEditFiles Done", 3);
            }
        }
    }

    /**
     * Adds the 360 photos and videos of a folder that are not yet in the database.
     *
     * @return 0 when the folder was scanned, -1 when a folder is missing or unreadable
     */
    protected int scanFor360Files(String folderPath, boolean isSDCard, boolean clear) {
        int imageWidth = 0;
        int imageHeigh = 1;
        int scanResult = 0;
        int dbCount = galleryState.mediaInfo.getCount();
        fileNames = new ArrayList<String>();
        fileSizes = new ArrayList<String>();
        // Same paging as the edit scan, limited to rows for the phone or the card.
        for (int i = 0; i <= dbCount / pageSize; i++) {
            fileNames.addAll(galleryState.mediaInfo.getColumnRangeForStorage("FileName", isSDCard, i * pageSize, (i + 1) * pageSize - 1));
            fileSizes.addAll(galleryState.mediaInfo.getColumnRangeForStorage("FileSize", isSDCard, i * pageSize, (i + 1) * pageSize - 1));
        }

        /* Skip the scan if the DCIM or project folder is missing */
        if (isSDCard) {
            // A missing folder clears exitFlag (card) or busyFlag (phone) and returns -1 before
            // listing anything.
            if (!sdDcimExists()) {
                exitFlag = false;
                logMessage("no SD Dcim Folder", 3);
                scanResult = -1;
                return scanResult;
            } else if (!sdMadvMiniExists()) {
                exitFlag = false;
                logMessage("no SD Project Folder", 3);
                scanResult = -1;
                return scanResult;
            }
        } else {
            if (!hasPhoneDcimFolder()) {
                busyFlag = false;
                logMessage("no Phone Dcim Folder", 3);
                scanResult = -1;
                return scanResult;
            } else if (!hasPhoneProjectFolder()) {
                busyFlag = false;
                logMessage("no Phone Project Folder", 3);
                scanResult = -1;
                return scanResult;
            }
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

        {
            File[] fileDir = new File(folderPath).listFiles();
            if (fileDir == null) {
                scanResult = -1;
            } else {
                logMessage("scanFor360Files:" + folderPath + ",SD Card:" + isSDCard + ", file number:" + fileDir.length, 3);
                MediaMetadataRetriever retriever = null;
                long startTime = System.currentTimeMillis();

                ExifInterface exif = null;
                for (File file : fileDir) {
                    if (busy)
                        logMessage("scan File:" + file.getAbsolutePath(), 3);
                    // isAlreadyIndexed runs before clear is checked, so even with clear false each
                    // matched file is removed from fileNames; only the inserts are skipped.
                    if (!isAlreadyIndexed(file) && clear) {
                        if (busy) {
                            logMessage("scan File not added:" + file.getAbsolutePath(), 3);
                        }
                        boolean galleryFile = isGalleryFileName(file.getName());

                        if (galleryFile && file.getName().toLowerCase().endsWith("tmp")) {
                            file.delete();
                        } else if (file.getName().toLowerCase().endsWith("jpg")) {

                            // imageWidth and imageHeigh carry over between files; a read failure
                            // resets them to 0 and 1.
                            exif = null;
                            try {
                                exif = new ExifInterface(file.getAbsolutePath());
                                imageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                                imageHeigh = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                            } catch (IOException e) {
                                logMessage("scanFor360Files Exception:" + e, 3);
                                imageWidth = 0;
                                imageHeigh = 1;
                            }
                            // Metadata bytes are read for every new jpg; a failure leaves payload
                            // null and skips the optimized flag.
                            byte[] payload = null;
                            try {
                                payload = GeneralFunction.ImageMetadata.readMetadataBytes(file.getAbsolutePath());
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (org.apache.sanselan.ImageReadException e) {
                                e.printStackTrace();
                            }
                            // A 0 on either side becomes 0 by 1, so the ratio test below fails
                            // instead of dividing by zero.
                            if (imageWidth == 0 || imageHeigh == 0) {
                                imageWidth = 0;
                                imageHeigh = 1;
                            }
                            // Integer division keeps 2:1 images: 5760x2880 gives 2 and passes,
                            // 4000x3000 gives 1 and is skipped, and 5000x2400 also gives 2 and
                            // passes.
                            if (imageWidth / imageHeigh == 2) {

                                // The fixed-name photo is inserted with orientation 1 and zero
                                // dates.
                                if (isMini360Media(file.getName())) {
                                    if (busy)
                                        logMessage("scan File add:" + file.getAbsolutePath(), 3);
                                    int folderIndex = 0;
                                    dbCount++;
                                    galleryState.mediaInfo.insertFile(file.getName(), file.getParent() + "/", file.length(),
                                            0, 1, imageWidth, imageHeigh, 0L, 0L, 0L, dbCount, folderIndex, false,
                                            false, false, false, false, true, true, isSDCard, false);

                                } else if (galleryFile) {
                                    if (busy)
                                        logMessage("scan File add:" + file.getAbsolutePath(), 3);
                                    if (file.getName().toLowerCase().endsWith("jpg")) {
                                        int mOrientation = 1;
                                        int folderIndex = 0;

                                        long date_taken = file.lastModified();
                                        long last_modified = file.lastModified();

                                        dbCount++;
                                        try {
                                            String sUnixTime = file.getName().substring(4);
                                            Date date = sdf.parse(sUnixTime);
                                            // Orientation comes from the file first; when that
                                            // gives -1 and EXIF was read, the EXIF tag is used,
                                            // with 1 as its default.
                                            mOrientation = Logger.readOrientation(file.getAbsolutePath());
                                            if (mOrientation == -1) {
                                                if (exif != null) {
                                                    mOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                                                }
                                            } // Fall back to the EXIF orientation
                                            long milliseconds = date.getTime();
                                            date_taken = milliseconds;
                                            last_modified = milliseconds;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        galleryState.mediaInfo.insertFile(file.getName(), file.getParent() + "/", file.length(),
                                                0, mOrientation, imageWidth, imageHeigh, 0L, date_taken, last_modified,
                                                dbCount, folderIndex, false, false, false, false, false, true, true, isSDCard, false);

                                        if (payload != null) {
                                            String xml = new String(payload);
                                            // A metadata block containing the optimized tag sets
                                            // flag 0 on the new row; optimizePhotoBlending writes
                                            // that tag.
                                            if (xml.contains("BlendingOptimized")) {
                                                galleryState.mediaInfo.setFlag(dbCount, 0, true);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (file.getName().toLowerCase().endsWith("mp4")) {
                            // A new retriever per video, released right after reading.
                            retriever = new MediaMetadataRetriever();
                            imageWidth = 0;
                            imageHeigh = 1;
                            long videoLength = 0;
                            try {
                                retriever.setDataSource(file.getAbsolutePath());
                                // parseInt throws on a missing value, which the catch turns into 0
                                // by 1 and a duration of 0.
                                imageWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                imageHeigh = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                videoLength = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                            } catch (Exception e) {
                                logMessage("scanFor360Files Exception:" + e, 3);
                                imageWidth = 0;
                                imageHeigh = 1;
                                videoLength = 0;
                            }
                            try {
                                retriever.release();
                            } catch (IOException e) {
                                logMessage("scanFor360Files Exception:" + e, 3);
                            }

                            if (imageWidth == 0 || imageHeigh == 0) {
                                imageWidth = 0;
                                imageHeigh = 1;
                            } else {
                                // Videos with a duration of 0 are not indexed.
                                if (0 == videoLength) {

                                } else {
                                    if (imageWidth / imageHeigh == 2) {
                                        if (isMini360Media(file.getName())) {
                                            if (busy)
                                                logMessage("scan File add:" + file.getAbsolutePath(), 3);
                                            dbCount++;
                                            galleryState.mediaInfo.insertFile(file.getName(), file.getParent() + "/", file.length(),
                                                    1, 1, imageWidth, imageHeigh, 10L, 0L, 0L, dbCount, 0, false, false,
                                                    false, false, false, true, true, isSDCard, false);

                                        } else if (galleryFile) {
                                            if (busy)
                                                logMessage("scan File add:" + file.getAbsolutePath(), 3);
                                            int mOrientation = 1;
                                            int folderIndex = 0;

                                            long date_taken = file.lastModified();
                                            long last_modified = file.lastModified();

                                            dbCount++;
                                            try {
                                                String sUnixTime = file.getName().substring(4);
                                                Date date = sdf.parse(sUnixTime);
                                                long milliseconds = date.getTime();
                                                date_taken = milliseconds;
                                                last_modified = milliseconds;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // Duration is stored in seconds: 12500 ms becomes 12.
                                            galleryState.mediaInfo.insertFile(file.getName(), file.getParent() + "/", file.length(),
                                                    1, mOrientation, imageWidth, imageHeigh, videoLength / 1000, date_taken,
                                                    last_modified, dbCount, folderIndex, false, false, false, false, false, true,
                                                    true, isSDCard, false);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                long endtime = System.currentTimeMillis();
                long timeCost = endtime - startTime;
                logMessage("scanFor360Files cost time:" + timeCost, 3);
            }
        }
        return scanResult;
    }

    protected void ensureVideoThumbnails(int entryCount, boolean sample) {
        EntryList mEntryList = new EntryList();

        if (sample) {
            // sample selects sdCardBuffer; otherwise phoneBuffer is used.
            mEntryList.loadEntries(galleryState.mediaInfo.getDatabase(), galleryState.sdCardBuffer, 1);
        } else {
            mEntryList.loadEntries(galleryState.mediaInfo.getDatabase(), galleryState.phoneBuffer, 1);
        }

        for (int i = 0; i < entryCount; i++) {
            // Bounded by both entryCount and the loaded list, so a entryCount larger than the list stops
            // at the list's end.
            if (i < mEntryList.size()) {
                String fileNamePath = mEntryList.getFullPath(i);
                if (fileNamePath != null) {
                    // Any path containing mp4 counts, not only the extension.
                    if (fileNamePath.contains("mp4")) {
                        String thumbnailFolder = FileUtil.getThumbnailPath(fileNamePath);
                        File file = new File(thumbnailFolder);
                        // A thumbnail is created only where none exists yet.
                        if (!file.exists()) {
                            FileUtil.createThumbnail(fileNamePath, thumbnailFolder);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gallery file name format, e.g. IMG_20141013_190108.jpg or VID_20141013_190108.mp4
     */
    private boolean isGalleryFileName(String filename) {
        boolean is360 = false;
        // Any three-character alphanumeric extension matches, so IMG_20141013_190108.tmp counts
        // too; the scanners use that to delete tmp files.
        if (filename.matches("IMG_[0-9]{8}_[0-9]{6}\\.[a-zA-Z0-9]{3}")) {
            is360 = true;
        } else if (filename.matches("VID_[0-9]{8}_[0-9]{6}\\.[a-zA-Z0-9]{3}")) {
            is360 = true;
        }
        return is360;
    }

    private boolean isMini360Media(String filename) {
        boolean is360 = false;
        if (filename.equals("Mini360_Photo.jpg")) {
            is360 = true;
        } else if (filename.equals("Mini360_Video.mp4")) {
            is360 = true;
        }
        return is360;
    }

    private boolean isMini360EditFile(String filename) {
        boolean isEditFile = false;
        if (filename.equals("Mini360_Edit_1.jpg")) {
            isEditFile = true;
        } else if (filename.equals("Mini360_Edit_2.jpg")) {
            isEditFile = true;
        }
        return isEditFile;
    }

    protected boolean isAlreadyIndexed(File file) {
        boolean isEdited = false;
        for (int i = 0; i < fileNames.size(); i++) {
            if (busy) {
                logMessage("dbNameList:" + fileNames.get(i), 3);
                logMessage("file:" + file.getName(), 3);
            }
            // A match needs both the name and the size as a decimal string; a file with the same
            // name but a new size stays unindexed and its old row stays in the list.
            if (file.getName().equals(fileNames.get(i))) {
                String fileSize = String.valueOf(file.length());
                if (busy) {
                    logMessage("dbSizeList:" + fileSizes.get(i), 3);
                    logMessage("file size:" + file.length(), 3);
                }
                if (fileSize.equals(fileSizes.get(i))) {
                    // The matched pair is removed, so the lists end up holding rows no file
                    // matched; break stops at the first match.
                    fileNames.remove(i);
                    fileSizes.remove(i);
                    isEdited = true;
                    break;
                }
            }
        }
        return isEdited;
    }

    protected void deleteNotExistFiles() {
        logMessage("deleteNotExistFile:" + fileNames.size(), 3);
        // Deletes every row left in fileNames after a scan, that is, rows no file matched; the
        // scan that built the lists has to run first.
        for (int i = 0; i < fileNames.size(); i++) {
            logMessage("delete:" + fileNames.get(i) + " " + i, 3);
            galleryState.mediaInfo.deleteFile(fileNames.get(i), fileSizes.get(i));
        }
    }

    protected String getStoragePath() {
        return Logger.getSdCardPath(context);
    }

    protected void initStoragePaths() {
        // With no card id yet both folders are created outright; with an id, sdCardPath and the id
        // are refreshed from the current card first. No card and no id hides the SD tab.
        if (viewState.sdCardId == null) {
            if (getStoragePath() != null) {
                viewState.sdCardPath = getStoragePath();

                //SD card
                createFolder(viewState.sdCardPath + "/Android/data/com.fenrotor.mini/DCIM");
                createFolder(viewState.sdCardPath + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
                sendUiMessage(9239, 0);
            } else {
                setTabLayoutVisible(false);
                setOverlayVisible(false);
            }
        } else {
            if (getStoragePath() != null) {
                viewState.sdCardPath = getStoragePath();
                // Takes the nine characters after the last slash: "/storage/ABCD-1234" gives
                // "ABCD-1234". A last segment shorter than nine characters is taken whole.
                viewState.sdCardId = viewState.sdCardPath.substring(viewState.sdCardPath.lastIndexOf("/") + 1, Math.min(viewState.sdCardPath.length(), viewState.sdCardPath.lastIndexOf("/") + 10));
                //SD card
                if (sdDcimExists()) {
                    if (!sdMadvMiniExists()) {
                        createFolder(viewState.sdCardPath + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
                    }
                } else {
                    createFolder(viewState.sdCardPath + "/Android/data/com.fenrotor.mini/DCIM");
                    createFolder(viewState.sdCardPath + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
                }
                sendUiMessage(9239, 0);
            }
        }
    }
	
	private boolean boolIsSelectionMode=false;

	private SingleHorizontalScrollView toolbarScrollView=null;
	private ImageButton toolbarLeftButton=null;
	private TextView toolbarTitleText=null;
	private ImageButton toolbarMiddleButton=null;
	private ImageButton toolbarRightButton=null;
	private TextView toolbarInfoText=null;
	private FrameLayout toolbarFrame=null;

	/**
	 * Makes sure DCIM and DCIM/Madv Mini exist under the SD-card path held in sdCardPath. mkdirs also
	 * creates any missing parents.
	 */
	protected void createGalleryFolders(){
		// if external sd gallery used, make folder in GalleryB Path
		if(sdDcimExists()){
			//if project folder not exists
			if(!sdMadvMiniExists()){
				//create the folder
				createFolder(viewState.sdCardPath+"/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
			}
		}else{
			createFolder(viewState.sdCardPath+"/Android/data/com.fenrotor.mini/DCIM");
			createFolder(viewState.sdCardPath+"/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
		}
	}
	
	private boolean videoThumbnailDirExists(){
		File sdcard = new File(viewState.sdCardPath+"/Android/data/com.fenrotor.mini/VideoThumbnail/");
		if (!sdcard.exists()) {
			return false;
		}else{
			return true;
		}
	}
	
	
	private boolean sdMadvMiniExists(){
		logMessage("sLocalGallery.szSdCardPath"+viewState.sdCardPath,3);
		File sdcard = new File(viewState.sdCardPath+"/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
		if (!sdcard.exists()) {
			logMessage("SDProjectFolder not exists",3);
			return false;
		}else{
			return true;
		}
	}
	
	private boolean sdDcimExists(){
		logMessage("sLocalGallery.szSdCardPath"+viewState.sdCardPath,3);
		File sdcard = new File(viewState.sdCardPath+"/Android/data/com.fenrotor.mini/DCIM");
		if (!sdcard.exists()) {
			logMessage("SD DCIM not exists",3);
			return false;
		}else{
			return true;
		}
	}
	
	private void createFolder(String szPath){
		File photoFilePath;
		boolean success=false;
		photoFilePath = new File(szPath);
        // mkdirs returns false when the folder already exists, so the logged status is false then
        // too.
        success = photoFilePath.mkdirs();
		logMessage("CreateSDcardFolder"+szPath+",Status:"+success,2);
	}
	
	/**
	 * Rebuilds shareIds from the adapter's checked items, in ascending index order. shareFiles
	 * reads the first entry.
	 */
	protected void refreshCheckedItems(){
		viewState.shareIds.clear();
		for (int i = 0; i < viewState.thumbnailAdapter.getCount(); i++) {
			if(viewState.thumbnailAdapter.isItemChecked(i))
				viewState.shareIds.add(i);
		}
	}
	
	/**
	 * Same scan as above, but it fills moveIds, the list the move methods walk.
	 */
	protected void refreshSelectedItems(){
		viewState.moveIds.clear();
		for (int i = 0; i < viewState.thumbnailAdapter.getCount(); i++) {
			if(viewState.thumbnailAdapter.isItemChecked(i))
				viewState.moveIds.add(i);
		}
	}
	
	
	protected void selectSingleItem(int iItemIndex){
		// moveIds then holds exactly one index, for moving just that item.
		viewState.moveIds.clear();
		viewState.moveIds.add(iItemIndex);
	}
	
	protected void deleteLocalFile(int iItem){
		String photoString=null;
		File photoFilePath;
		// The path is the file's name in the card's project folder, whatever path the item came
		// from.
		photoString=viewState.sdCardPath+"/Android/data/com.fenrotor.mini/DCIM/Madv Mini/"+galleryState.viewState.mediaItems.getFileName(iItem);
		boolean success=false;		
		logMessage("deleteFile:"+photoString,2);
		photoFilePath = new File(photoString);
		success = photoFilePath.delete();
		// The media scanner is told about the removed path.
		FileUtil.scanMediaFile(activity, photoFilePath.getAbsolutePath());
	}
	
	protected boolean moveFileToSdCard(int iItem){
		String photoString=null;
		photoString=viewState.mediaItems.getFilePath(iItem);

		String targetString=null;
		File targetFilePath;
		targetString=viewState.sdCardPath+"/Android/data/com.fenrotor.mini/DCIM/Madv Mini/"+viewState.mediaItems.getFileName(iItem);
				
		try {
			// A copy, not a move; the callers delete the source after success.
			FileUtil.copyFile(photoString, targetString);
			FileUtil.scanMediaFile(activity, targetString);
		} catch (Exception e) {
			logMessage("moveFileToSD fail!",3);
			e.printStackTrace();
			return false;
		}
		targetFilePath = new File(targetString);
		// A missing target is only logged; the method still returns true.
		if(targetFilePath != null && targetFilePath.exists()){
			logMessage("moveFileToSD Done, file size: " + targetFilePath.length(),3);
		}else{
			logMessage("moveFileToSD Done, file not exist!",1);
		}
		int iFrameType=galleryState.viewState.mediaItems.getFileType(iItem);
		// Type 1 also carries its thumbnail; the thumbnail's result does not change the return
		// value.
		if(iFrameType==1){
			//target thm
            moveThumbnailToSdCard(iItem);
		}
		return true;
	}
	
	//move one thumbnail to sdcard  
    protected boolean moveThumbnailToSdCard(int iItem){
        String photoString=null;
        photoString=viewState.mediaItems.getThumbnailPath(iItem);
        
        String targetString=null;
        targetString=viewState.sdCardPath+"/Android/data/com.fenrotor.mini/VideoThumbnail/";
        targetString+=FileUtil.toThumbnailName(viewState.mediaItems.getFileName(iItem));
        //if folder not exists, create folder
        if(!videoThumbnailDirExists()){
        	File newDir=new File(viewState.sdCardPath+"/Android/data/com.fenrotor.mini/VideoThumbnail/");
        	// mkdir makes only the last folder, so its parent must already exist.
        	newDir.mkdir();
        }
        try {
        	FileUtil.copyFile(photoString, targetString);
			// The source thumbnail is deleted right after the copy.
			FileUtil.deleteMediaFile(photoString, context);
			
		} catch (Exception e) {
			logMessage("moveThumbnailToSD fail!",3);
			e.printStackTrace();
			return false;
		}
        return true;
    }
	
	
	
	protected boolean moveFileToPhone(int iItem){
		String photoString=null;
		photoString=viewState.mediaItems.getFilePath(iItem);

		String targetString=null;
		File targetFilePath;
		targetString=StoragePaths.mediaDirSlash+
				viewState.mediaItems.getFileName(iItem);
		try {
			FileUtil.copyFile(photoString, targetString);
			FileUtil.scanMediaFile(activity, targetString);
		} catch (Exception e) {
			logMessage("moveSDFileToPhone fail!",3);
			e.printStackTrace();
			return false;
		}
		
		targetFilePath = new File(targetString);
		if(targetFilePath != null && targetFilePath.exists()){
			logMessage("moveSDFileToPhone Done, file size: " + targetFilePath.length(),3);
		}else{
			logMessage("moveSDFileToPhone Done, file not exist!",1);
		}
		
		int iFrameType=galleryState.viewState.mediaItems.getFileType(iItem);
		if(iFrameType==1){
			//target thm
			moveThumbnailToPhone(iItem);
		}
		return true;
	}
	
	protected boolean moveThumbnailToPhone(int iItem){
		String photoString=null;
		photoString=viewState.mediaItems.getThumbnailPath(iItem);
		
		String targetString=null;
		targetString=StoragePaths.rootDir+"/Android/data/com.fenrotor.mini/VideoThumbnail/";
		targetString+=FileUtil.toThumbnailName(viewState.mediaItems.getFileName(iItem));
		//if folder not exists, create folder
		if(!hasVideoThumbnailDir()){
			File newDir=new File(StoragePaths.rootDir+"/Android/data/com.fenrotor.mini/VideoThumbnail/");
			newDir.mkdir();
		}		        
		try {
			FileUtil.copyFile(photoString, targetString);
			FileUtil.deleteMediaFile(photoString, context);
		} catch (Exception e) {
			logMessage("moveSDThumbnailToPhone fail!",3);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	protected void moveSdFilesToPhone(){
		logMessage("Move SDCard File To Phone",3);

		// Both flags start clear, and moveCancelled can be set while the loop runs, for example by
		// handleSdCardRemoved. The DCIM check tries mkdir only when the folder is missing.
		viewState.moveCancelled=false;
		viewState.filesMoved=false;
		
		//if mobile has folder DCIM (it is made when missing)
		if(hasPhoneDcimFolder() || new File(StoragePaths.rootDir+"/DCIM/").mkdir()){
			//if mobile has folder DCIM/Madv Mini
			if(!hasPhoneProjectFolder()){
				File newDir=new File(StoragePaths.mediaDirSlash);
				newDir.mkdir();
			}

			// Stays true unless an item lacked space; true ends with 20490 or 20496, false with
			// 20491 or 20497.
			boolean missFlag=true;
			//No file Selected
			if(viewState.moveIds.size()==0){
				missFlag=true;
			}
			//Copy all frames
			else{
				for(int i=0;i<viewState.moveIds.size();i++){
					logMessage("Move:"+viewState.mediaItems.getFileName(viewState.moveIds.get(i)),3);
					//5.Exit the process
					if(viewState.moveCancelled){
						logMessage("Move canceled",3);
						//if any frame copied
						if(viewState.filesMoved){
							//Media Scan all the files in the copy-destination directory
							modeMain.scanMediaFiles();
						}
						if(modeMain.getCurrentMode()==1040){
							sendUiMessage(20490, 0);
							return;
						}
						else{
							sendUiMessage(20496, 0);
							return;
						}
					}
					//6.Check space available
					long remainingSpace=0;
					// The space needed is the file plus, for type 1, its thumbnail.
					long frameSize=viewState.mediaItems.getFileSize(viewState.moveIds.get(i));
					logMessage("FileSize: "+frameSize,3);
					//if thumbnail type
					if(galleryState.viewState.mediaItems.getFileType(viewState.moveIds.get(i))==1){
						//plus thumbnail size
						String filepathStr=viewState.mediaItems.getThumbnailPath(viewState.moveIds.get(i));
						try{
							long tempA=new File(filepathStr).length();
							frameSize+=tempA;
							logMessage("FileSize + thm: "+frameSize,3);
						}catch(Exception e){
							e.printStackTrace();
							logMessage("FileSize + thm: Exception",3);
						}
					}

					remainingSpace=Logger.getAvailableSize(StoragePaths.rootDir, -1);
					// A free-space error cancels, and the next iteration takes the cancel path; on
					// the last item the loop just ends.
					if(remainingSpace==-1){
						logMessage("dlAvailableSize error",3);
						viewState.moveCancelled=true;
					}else if(remainingSpace<frameSize || remainingSpace<52428800L){
						// the file must fit and at least 50 MB must be free
						logMessage("Not enough storage space on phone memory: "+remainingSpace,3);
						missFlag=false;
					}else{
						logMessage("Moving file",3);
						boolean reCalculate=false;
						// If currentItem points at the last item, it is moved back one before the item
						// count drops. For example, with 10 items currentItem goes from 9 to 8. A
						// failed move restores it.
						if(viewState.currentItem>=viewState.mediaItems.getItemCount()-1){
							reCalculate=true;
							viewState.currentItem--;
						}
						//move the file to the phone
						boolean copyFlag=moveFileToPhone(viewState.moveIds.get(i));
						if(copyFlag){
							logMessage("Move file success:"+viewState.mediaItems.getFileName(viewState.moveIds.get(i)),3);
							// Delete the file after the move
							deleteLocalFile(viewState.moveIds.get(i));						
							logMessage("Delete file",3);
							// Add new file in Database
							String targetString=StoragePaths.mediaDirSlash;
							// The new record keeps the item's group and index and points at the
							// phone folder.
							galleryState.mediaInfo.addFileRecord(
									viewState.mediaItems.getGroupId(viewState.moveIds.get(i)),
									viewState.mediaItems.getItemIndex(viewState.moveIds.get(i)),
								false,targetString);

							//A file is copied:
							viewState.filesMoved=true;
							logMessage("DB added",3);

						}else{
							logMessage("Move file fail:"+viewState.mediaItems.getFileName(viewState.moveIds.get(i)),3);
							if(reCalculate){
								//Re add the file back to memory
								viewState.currentItem++;
							}
						}
					}
				}// End of copy ALL frames
			}
			//1.call the scanFile
			if(viewState.filesMoved){
				//Media Scan all the files in the copy-destination directory
				modeMain.scanMediaFiles();
			}
			//2.After the process is done,dismiss the popup
			//3.After the process is done,dismiss the busy image
			//4.Display information message
			if(missFlag==false){
				logMessage("All move done, success:"+missFlag,3);
				if(modeMain.getCurrentMode()==1040){
					sendUiMessage(20491, 0);
					return;
				}else{
					sendUiMessage(20497, 0);
					return;
				}
			}else{
				logMessage("All move done, success:"+missFlag,3);
				if(modeMain.getCurrentMode()==1040){
					sendUiMessage(20490, 0);
				}else{
					sendUiMessage(20496, 0);
				}
			}
		}else{
			//create folders
			File newDir=new File(StoragePaths.rootDir+"/DCIM/");
			// Reached only when DCIM was missing and the mkdir in the condition failed; the same
			// mkdir is tried again and no result message is posted.
			newDir.mkdir();
		}
	}
	
	protected void movePhoneFilesToSdCard(){
		logMessage("Move Phone File To SDCard",3);

		// Unlike the phone move, the card folders are created without any check that could stop
		// the move.
		viewState.moveCancelled=false;
		viewState.filesMoved=false;
		boolean missFlag=true;	

		//if SD DCIM not exists, create folder
		if(sdDcimExists()){
			//if project folder not exists, create folder
			if(!sdMadvMiniExists()){
				createFolder(viewState.sdCardPath+"/Android/data/com.fenrotor.mini/DCIM/Madv Mini");  
			}
		}else{
			createFolder(viewState.sdCardPath+"/Android/data/com.fenrotor.mini/DCIM");
			createFolder(viewState.sdCardPath+"/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
		}
		//No frame Selected
		if(viewState.moveIds.size()==0){
			missFlag=true;
		}
		//Copy all frames
		else{
			for(int i=0;i<viewState.moveIds.size();i++){
				logMessage("Move:"+viewState.mediaItems.getFileName(viewState.moveIds.get(i)),3);
				//5.Exit the process
				if(viewState.moveCancelled){
					logMessage("Move canceled.",3);
					//if a frame copied
					if(viewState.filesMoved){
						//Media Scan all the frames in the copy-destination directory
						modeMain.scanMediaFiles();
					}
					if(modeMain.getCurrentMode()==1040){
						sendUiMessage(20487, 0);
						return;
					}
					else{
						sendUiMessage(20493, 0);
						return;
					}
				}
				//6.Check space available
				long remainingSpace=0;
				// Same per-item check as the phone move: file plus thumbnail for type 1, then
				// cancel on a read error or skip when space is short.
				long frameSize=viewState.mediaItems.getFileSize(viewState.moveIds.get(i));
				logMessage("FileSize: "+frameSize,3);
				//if thumbnail copy
				if(galleryState.viewState.mediaItems.getFileType(viewState.moveIds.get(i))==1){
					//plus thumbnail size
					String filepathStr=viewState.mediaItems.getThumbnailPath(viewState.moveIds.get(i));
					try{
						long tempA=new File(filepathStr).length();
						frameSize+=tempA;
						logMessage("FileSize + thm: "+frameSize,3);
					}catch (Exception e){
						e.printStackTrace();
						logMessage("FileSize + thm: Exception",3);
					}
				}
				// Free space is checked on the SD-card path held in sdCardPath, the destination of this
				// move.
				remainingSpace=Logger.getAvailableSize(viewState.sdCardPath, -1);
				if(remainingSpace==-1){
					logMessage("dlAvailableSize error",3);
					viewState.moveCancelled=true;
				}else if(remainingSpace<frameSize || remainingSpace<52428800L){
					// the file must fit and at least 50 MB must be free
					logMessage("Not enough storage space on SDCard memory: "+remainingSpace,3);
					missFlag=false;
				}else{
					logMessage("Moving file",3);
					boolean reCalculate=false;
					// Same last-item adjustment of currentItem as the phone move, undone on a
					// failed copy.
					if(viewState.currentItem>=viewState.mediaItems.getItemCount()-1){						
						reCalculate=true;
						viewState.currentItem--;
					}
					//move the file to the SD card
					boolean copyFlag=moveFileToSdCard(viewState.moveIds.get(i));
					if(copyFlag){
						logMessage("Move file success:"+viewState.mediaItems.getFileName(viewState.moveIds.get(i)),3);
						// The phone source is deleted through the media helper rather than
						// deleteLocalFile.
						FileUtil.deleteMediaFile(
								viewState.mediaItems.getFilePath(viewState.moveIds.get(i)), context);
						logMessage("Delete file", 3);
						// Add new file in Database
			    		String targetString=galleryState.viewState.sdCardPath+
			    				"/Android/data/com.fenrotor.mini/DCIM/Madv Mini/";
						galleryState.mediaInfo.addFileRecord(
								viewState.mediaItems.getGroupId(viewState.moveIds.get(i)),
								viewState.mediaItems.getItemIndex(viewState.moveIds.get(i)),
								true,targetString);
						//A frame is copied
						viewState.filesMoved=true;
						logMessage("DB added", 3);
					}
					else
					{
						logMessage("Move file fail:"+viewState.mediaItems.getFileName(viewState.moveIds.get(i)),3);
						if(reCalculate)
						{
							//Re add the file back to memory calculation
							viewState.currentItem++;
						}
					}
				}
			}// End of copy ALL frames
		}

		//1.call the scanFile
		if(viewState.filesMoved){
			//Media Scan all the files in the copy-destination directory
			modeMain.scanMediaFiles();
		}
		//2.After the process is done,dismiss the popup
		//3.After the process is done,dismiss the busy image
		//4.Display information message
		if(missFlag==false)
		{
			logMessage("All move done, success:"+missFlag,3);
			if(modeMain.getCurrentMode()==1040){
				sendUiMessage(20488, 0);
			}
			else
			{
				sendUiMessage(20494, 0);
			}	
		}
		else{
			logMessage("All move done, success:"+missFlag,3);
			if(modeMain.getCurrentMode()==1040){
				sendUiMessage(20487, 0);
			}
			else{
				sendUiMessage(20493, 0);
			}
		}
	}
	
	protected java.util.List<SortableItem> getShareTargets(int libraryMode){
		java.util.List<SortableItem> msgBoxList=new ArrayList<SortableItem>();
		//get support share apps to list
		List<ApplicationInfo> packages=getPackageManager().getInstalledApplications(0);
		boolean bAddSina=false;
		boolean bAddWechat=false;
		for(ApplicationInfo packageInfo:packages)
		{
			if(packageInfo.packageName.equals("com.sina.weibo"))
			{
				bAddSina=true;
			}
			if(packageInfo.packageName.equals("com.tencent.mm"))
			{		
				bAddWechat=true;
			}
		}	
		//Add menu item for common targets
		
		//only mode 3 can select sina share
		if(libraryMode==3)
		{
			// Weibo is enabled only for libraryMode 3 with the app installed; other modes add it
			// disabled.
			msgBoxList.add(new SortableItem(0,bAddSina));
		}else{
			msgBoxList.add(new SortableItem(0,false));
		}
		msgBoxList.add(new SortableItem(1,bAddWechat));
		msgBoxList.add(new SortableItem(2,bAddWechat));
		msgBoxList.add(new SortableItem(3,true));

		// The order comes from SortableItem's own compareTo, and updateShareIcons assigns icons by
		// slot from it.
		Collections.sort(msgBoxList);
		return msgBoxList;
	}

	//use to retrieve uri. create a cursor with changed
	private Cursor findMediaCursor(String filepath){
		//find file path with cursor
		final String[] projection = new String[]{
				MediaStore.Files.FileColumns._ID};

		Uri images = null;

		images = MediaStore.Files.getContentUri("external");
		logMessage("CURSOR TEST changeCursor: " + images.toString(), 3);

		// The path is a LIKE argument with no wildcards, so it has to match the stored path as a
		// whole; SQLite's LIKE ignores ASCII case.
		Cursor cursor = getContentResolver().query(images,
                projection,
                MediaStore.Files.FileColumns.DATA + " LIKE ?",
                new String[] { filepath },
                null);

		return cursor;
	}
	
	//change the file path into uri
	private Uri getMediaUriFromPath(String filepath){

		Cursor cursor=null;
		final String[] projection = new String[]{
				MediaStore.Files.FileColumns._ID};

		//uriの接頭辞
		Uri images = null;

		// 拡張子からファイルの種類を判定
		String extensionStr= FileUtil.getExtension(filepath);
		// ファイルを検索
		// ファイルの種類に応じたURIを取得
		if (extensionStr != null) {
			// jpg and gif query the images table and any other or missing extension the video
			// table; an empty result retries the generic files table.
			if (extensionStr.equals("jpg") || extensionStr.equals("gif")) {
				//イメージ用URI取得
				images = MediaStore.Images.Media.getContentUri("external");
								
				// The single projection column is swapped to the chosen table's id column.
				projection[0] = MediaStore.Images.ImageColumns._ID;

				cursor = getContentResolver().query(images,
                        projection,
                        MediaStore.Images.ImageColumns.DATA + " LIKE ?",
                        new String[] { filepath },
                        null);
			}else{
				//動画用URI取得
				images = MediaStore.Video.Media.getContentUri("external");

				projection[0] = MediaStore.Video.VideoColumns._ID;
				
				cursor = getContentResolver().query(images,
                        projection,
                        MediaStore.Video.VideoColumns.DATA + " LIKE ?",
                        new String[] { filepath },
                        null);
			}
		}else{
			//動画用URI取得
			images = MediaStore.Video.Media.getContentUri("external");

			projection[0] = MediaStore.Video.VideoColumns._ID;
			
			cursor = getContentResolver().query(images,
                    projection,
                    MediaStore.Video.VideoColumns.DATA + " LIKE ?",
                    new String[] { filepath },
                    null);
		}

		//check if the filepath can be queryed
		if(cursor.getCount()==0){
			images = MediaStore.Files.getContentUri("external");
			cursor.close();
			cursor = findMediaCursor(filepath);
		}
		
		// A file the media store has not indexed yet has no row, and so no URI.
		if(!cursor.moveToFirst()){
			cursor.close();
			return null;
		}
		int dataColumn = cursor.getColumnIndex(projection[0]);
		logMessage("columnIndex: "+dataColumn, 3);
		long imageId = cursor.getLong(dataColumn);

		cursor.close();

		logMessage("CURSOR TEST getUriFromPath: " + images.toString() + "/" + imageId, 3);
		// The URI is the table's content URI with the row id appended; after the retry it is the
		// files URI.
		return Uri.parse(images.toString() + "/" + imageId);
	}
	

	
	//parameter target
	//share source file path to each app
	protected void shareFiles(int target, ArrayList<File> files){
		int buildVersion = Build.VERSION.SDK_INT;

		//share data
		ShareParams params=new ShareParams();		
		params.filePaths=new ArrayList<String>();
		params.uris=new ArrayList<Uri>();

		params.filePaths.clear();
		params.uris.clear();

		//extended data
		params.extraFilePaths=new ArrayList<String>();
		params.extraUris=new ArrayList<Uri>();

		params.extraFilePaths.clear();
		params.extraUris.clear();

		//originatePkg
		params.originType=12288;

		//check the data: path->uri
		if(files.size()>1){
			// Several files share as type 4101 with one path and URI each; API 24 and up use media
			// store URIs, older releases file URIs.
			params.dataType=4101;
			for(int i=0;i<files.size();i++){
				//filepath
				params.filePaths.add(files.get(i).getPath());
				//uri
				if(buildVersion >= Build.VERSION_CODES.N){
					params.uris.add(getMediaUriFromPath(files.get(i).getPath()));
				} else {
					params.uris.add(Uri.fromFile(files.get(i)));
				}
			}
		}else{
			//is video
			if(viewState.mediaItems.isVideo(viewState.shareIds.get(0))){
				// The single-file video check reads shareIds[0], not the file, so shareIds has to
				// point at the same item; shareSelectedFiles fills it to match.
				params.dataType=4098;
				params.videoPath=files.get(0).getPath();
				//uri
				if(buildVersion >= Build.VERSION_CODES.N){
					// Both branches use the media store URI for a single video and put it in
					// extraUris.
					params.extraUris.add(getMediaUriFromPath(files.get(0).getPath()));
				} else {
					params.extraUris.add(getMediaUriFromPath(files.get(0).getPath()));
				}

			}
			//is image
			else{
				params.dataType=4097;
				params.imagePath=files.get(0).getPath();
				//uri
				if(buildVersion >= Build.VERSION_CODES.N){
					params.uris.add(getMediaUriFromPath(files.get(0).getPath()));
				} else {
					params.uris.add(Uri.fromFile(files.get(0)));
				}
			}
		}

		//get the share action by target parameter
		switch(target){
		// The target picks the action; an unlisted target leaves action at its default.
		case 0:
			params.action=8201;
			break;
		case 1:
			params.action=8197;
			break;
		case 2:
			params.action=8198;
			break;
		case 3:
			params.action=8204;
			break;
		case 20:
			params.action=8193;
			break;
		case 21:
			params.action=8192;
			break;
		case 22:
			params.action=8199;
			break;
		case 23:
			params.action=8200;
			break;
		case 24:
			params.action=8194;
			break;
		case 25:
			params.action=8202;
			break;
		case 26:
			params.action=8195;
			break;		
		default:
		break;
		}
		requestSender.share(params,activity);
	}
	
	//parameter target
	//share source file path to each app
	protected void shareFilesSimple(int target, ArrayList<File> files){
		//share data
		int buildVersion = Build.VERSION.SDK_INT;
		// Same as shareFiles except that a single file always goes out as an image (4097) with no
		// video check, and target 20 has no action.
		ShareParams params=new ShareParams();		
		params.filePaths=new ArrayList<String>();
		params.uris=new ArrayList<Uri>();

		params.filePaths.clear();
		params.uris.clear();

		//originatePkg
		params.originType=12288;


		//check the data: path->uri
		if(files.size()>1){
			params.dataType=4101;
			for(int i=0;i<files.size();i++){
				//filepath
				params.filePaths.add(files.get(i).getPath());
				//uri
				if(buildVersion >= Build.VERSION_CODES.N){
					params.uris.add(getMediaUriFromPath(files.get(i).getPath()));
				} else {
					params.uris.add(Uri.fromFile(files.get(i)));
				}
			}

		}else{
				params.dataType=4097;
				params.imagePath=files.get(0).getPath();
				//uri
				if(buildVersion >= Build.VERSION_CODES.N){
					params.uris.add(getMediaUriFromPath(files.get(0).getPath()));
				} else {
					params.uris.add(Uri.fromFile(files.get(0)));
				}

		}

		//get the share action by target parameter
		switch(target){
		case 0:
			params.action=8201;
			break;
		case 1:
			params.action=8197;
			break;
		case 2:
			params.action=8198;
			break;
		case 3:
			params.action=8204;
			break;
		case 21:
			params.action=8192;
			break;
		case 22:
			params.action=8199;
			break;
		case 23:
			params.action=8200;
			break;	
		case 24:
			params.action=8194;
			break;
		case 25:
			params.action=8202;
			break;
		case 26:
			params.action=8195;
			break;	
		default:
		break;
		}
		requestSender.share(params,activity);
	}

    //optimize photo when blending
    protected int optimizePhotoBlending(int iItem){
        int ret = 0;	//0 normal. -1 input file error	-2 blending error -3 copy exif error -4 exiv2 error -5 Database Select Mode error
        long timeTest = System.currentTimeMillis();

        //get resource file path
        String filePath = viewState.mediaItems.getFilePath(iItem);
        String newPath = null;
        // mediaTab picks the storage root: 1 is phone storage, 2 is the SD-card path held in sdCardPath.
        // Any other value returns -5.
        if(viewState.mediaTab==1){
            newPath = StoragePaths.rootDir + "/Android/data/com.fenrotor.mini/files/";
        }else if(viewState.mediaTab==2){
            newPath = viewState.sdCardPath + "/Android/data/com.fenrotor.mini/files/";
        }else{
            logMessage("optimizePhotoBlending Database Select Mode error:" + filePath, 1);
            return -5;
        }

        //get exif destination
        String filePath_Processing = newPath+"optimizedPhoto.jpg";
        // Work files sit in the tab's files folder: the blend output, then the copy with the tag
        // added.
        String filePath_exif = newPath+"optimizedPhoto_exif.jpg";

        // Goes on only when the work folder exists (it is made when missing) and the source file
        // exists.
        if(		!(new File(newPath).isDirectory() || new File(newPath).mkdirs()) ||
                !new File(filePath).exists() 	)//文件存在否
        {
            logMessage("optimizePhotoBlending input file error:" + filePath, 1);
            return -1;
        }

        //blend the whole image
        boolean result = MadvBlender.getInstance().imageBlenderWhole(filePath, filePath_Processing);
        logMessage("blending cost time:" + (System.currentTimeMillis() - timeTest), 3);
        timeTest = System.currentTimeMillis();
        // Nothing in storage is replaced on -1 or -2.
        if (false == result){
            logMessage("optimizePhotoBlending imageBlenderWhole error!", 0);
            return -2;
        }

        //call exiv2 to copy exif data for local gallery
        result = MadvExiv2.getInstance().copyExifDate(filePath,filePath_Processing);
        // EXIF from the original is copied onto the blended file before the tag is written.
        logMessage("Copy Exif cost time:" + (System.currentTimeMillis() - timeTest), 3);
        timeTest = System.currentTimeMillis();
        if(result){
            //2.4 add tag "Blending Optimized" in file
            try {
                // The tag written is the one scanFor360Files looks for to set flag 0 on a new row.
                ImageMetadata.writeMetadataBytes(filePath_Processing, filePath_exif, "BlendingOptimized".getBytes());
            } catch (IOException | org.apache.sanselan.ImageReadException |org.apache.sanselan.ImageWriteException e) {
                //2.4.1 error
                e.printStackTrace();
                return -4;
            }
            // Size is read from the tagged file before it replaces the original, so the database
            // gets the new size.
            long actualSize = new File(filePath_exif).length();
            //2.5 delete the original file
            new File(filePath).delete();
            //2.6 delete the blended file without the tag
            new File(filePath_Processing).delete();
            //2.8 move new file to replace old file in storage
            new File(filePath_exif).renameTo(new File(filePath));

            //2.9 update database
            int groupId = viewState.mediaItems.getGroupId(iItem);
            int itemIndex = viewState.mediaItems.getItemIndex(iItem);
            // The database gets the optimized mark and the new size, then the lists reload.
            galleryState.mediaInfo.updateOptimized(groupId,itemIndex,true);
            galleryState.mediaInfo.updateFileSize(groupId,itemIndex,actualSize);
            refreshStorageState();

        }else{
            logMessage("optimizePhotoBlending copyExifDate error!", 0);
            // A failed EXIF copy returns -3 and leaves the original and the blended file in place.
            ret = -3;
        }

        return ret;
    }
}
