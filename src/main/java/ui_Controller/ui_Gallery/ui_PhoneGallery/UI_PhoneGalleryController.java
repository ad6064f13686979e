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
import ui_Controller.ui_Gallery.GalleryLifecycleListener;
import ui_Controller.ui_StartMode.UI_ModeMain;

/**
 * Gallery screen for files on the phone. It wires grid clicks, share and upload progress, image
 * loading and player controls into UI messages, and keeps selection and share state in
 * galleryState2.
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

    private static int pageSize = 500;
    private TabLayout tabLayout;

    private ImageButton actionButton;
    private PopupWindow memoryFullPopup;
    private PopupWindow confirmPopup;
    private ArrayList<String>  fileNames;
    private ArrayList<String> fileSizes;
    private ShareHelper requestSender;
    /**
     * Both refer to this activity, so the anonymous listeners can use them directly.
     */
    private Context context = this;
    private Activity activity = this;
    private boolean busy = false;

    private int screenWidth = 0;
    private int screenHeight = 0;
    private int vrOrientation = -1;
    private int lastOrientation = -1;




    protected GalleryAdapter galleryAdapter = null;
    protected UI_ModeMain modeMain = null;
    protected SessionState galleryState = null;
    protected PlayerState galleryState2 = null;
    protected ImageButton backButton2 = null;
    protected ImageButton backButton3 = null;
    protected ImageButton bottomBarButton = null;
    protected TextView titleText = null;
    protected ImageButton cancelButton = null;
    protected ImageButton selectAllButton = null;
    private Space topSpace = null;
    protected LinearLayout headerLayout = null;
    protected LinearLayout bottomBar = null;
    protected ImageView thumbnailView = null;
    private StickyGridHeadersGridView gridView = null;
    private boolean isSelectionMode = false;





    protected boolean canShowPrompt = true;
    protected boolean fullscreen = false;

    protected boolean busyFlag = false;
    protected boolean exitFlag = false;

    protected LinearLayout bottomBar2 = null;
    protected LinearLayout moveBar = null;
    protected ImageView panelIcon = null;


    private LinearLayout bottomLayout = null;
    private ImageButton overlayButton = null;
    private LinearLayout actionBar = null;
    private Button shareButton2 = null;
    private TextView selectionCountView = null;
    private EditText commentInput = null;
    private TextView emptyView = null;
    private ImageView iconView = null;
    private LinearLayout snsLayout = null;
    private TextView hideAppText = null;
    private TextView moveTitleView = null;

    private ArrayList<FrameButtonPair> portraitShareItems = null;
    private LinearLayout deleteBar = null;
    private TextView deleteTitleView = null;
    private ArrayList<FrameButtonPair> landscapeShareItems = null;
    private LinearLayout cancelBar = null;
    private TextView cancelView = null;

    private OrientationEventListener orientationListener = null;

    private LinearLayout blackScreenLayout = null;


    protected Bitmap mainBitmap = null;
    private boolean pendingUpdate = false;
    protected boolean isControlsLocked = false;
    protected boolean isCancelled = false;
    protected ArrayList<Integer> selectedIds = null;
    protected boolean exiting = false;
    protected boolean missingFileHandled = false;

    /**
     * Holds the single storage-write permission this screen asks for.
     */
    private final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };











    private String pendingUploadPath = null;


    public long fileSize = 0;
    public int counter = 0;

    /**
     * Share results only drive the progress UI while busyLayout is shown. If it is hidden, the
     * result is not acted on beyond hiding the protect layer and, in selection mode, ending it.
     */
    protected ShareHelper.ShareCallback shareCallback = new ShareHelper.ShareCallback() {
        @Override
        public void onShareResult(ShareResult result) {
            logMessage("ShareResultCallback result: " + result.code + " " + busyLayout.isShown(), 3);
            if (busyLayout.isShown()) {
                switch (result.code) {
                    // 8977 is queued 500 ms after the percent update, so it arrives after that
                    // update. 9054 is sent straight away, ahead of both queued messages.
                    case 0:
                        MessageBundle messageBundle1 = new MessageBundle(8976);
                        messageBundle1.putInt("percent", result.percent);
                        sendUiMessageEx(messageBundle1, 0);

                        MessageBundle messageBundle2 = new MessageBundle(8977);
                        sendUiMessageEx(messageBundle2, 500);

                        sendUiMessageNow(9054);
                        break;
                    // Codes 1 and 5 both end in 8973.
                    case 1:
                        MessageBundle messageBundle = new MessageBundle(8973);
                        sendUiMessageEx(messageBundle, 0);
                        break;
                    case 5:
                        MessageBundle messageBundle3 = new MessageBundle(8973);
                        sendUiMessageEx(messageBundle3, 0);
                        break;
                    // 8981 goes out before the percent update.
                    case 7:
                        sendUiMessage(8981, 0);

                        MessageBundle messageBundle5 = new MessageBundle(8976);
                        messageBundle5.putInt("percent", result.percent);
                        sendUiMessageEx(messageBundle5, 0);
                        break;
                    case 8:
                        MessageBundle messageBundle6 = new MessageBundle(8978);
                        sendUiMessageEx(messageBundle6, 0);
                        break;
                    // Any other result code is ignored, and the busy layout stays up.
                    default:
                        break;
                }
            } else {
                setProtectLayoutVisible(false);
                // frameIdsA is cleared only when offsetB is positive; otherwise the list is left
                // as it is.
                if (galleryState2.offsetB > 0) {
                    sendUiMessageNow(9054);
                    galleryState2.frameIdsA.clear();
                }
            }
        }
    };


    /**
     * Progress and success only count for the upload whose path equals galleryState2.label. Start,
     * timeout, failure and cancel act for any path.
     */
    private com.zenrinex.sharewx.uploader.ShareCallback uploadListener = new com.zenrinex.sharewx.uploader.ShareCallback() {

        @Override
        public void onStart(String path) {
            logMessage("WxShare onPreExecuteUploader: " + path, 2);
            sendUiMessage(8981, 0);
        }

        @Override
        public void onProgress(String path, int progress) {
            logMessage("WxShare onExecuteProgressUpdate: " + progress + " , " + path, 2);
            // path must not be null, since equals is called on it.
            if (path.equals(galleryState2.label)) {
                MessageBundle messageBundle1 = new MessageBundle(8976);
                messageBundle1.putInt("percent", progress);
                sendUiMessageEx(messageBundle1, 0);
            }
        }

        @Override
        public void onSuccess(String path) {
            logMessage("WxShare onExecuteUploaderSuccess: " + path, 2);

            if (path.equals(galleryState2.label)) {
                // Progress is set to 100 before 8977 is sent.
                updateUploadProgress(true, 100);
                sendUiMessage(8977, 0);
            }
        }

        @Override
        public void onTimeout(String path) {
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

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The share layout is hidden on every click, even for ids not handled below.
            animateShareLayout(false);
            switch (v.getId()) {
                case R.id.IB_ui_Share_More_Button:
                case R.id.IB_ui_Share_More_Button_Landscape:
                    setProtectLayoutVisible(true);
                    shareSelectedFiles();
                    break;
                case R.id.IB_ui_Share_Weibo_Button:
                case R.id.IB_ui_Share_Weibo_Button_Landscape:
                    // In mode 1059 only the current item (countA) is shared. In other modes the
                    // list is rebuilt from the checked grid items.
                    if (modeMain.getMode() == 1059) {
                        galleryState2.frameIdsA.clear();
                        galleryState2.frameIdsA.add(galleryState2.countA);
                    } else {
                        refreshCheckedItems();
                    }
                    loadSharePreview(galleryState2.frameIdsA);
                    // The second argument picks the share target: 0, 1 or 2 for the three buttons.
                    toggleShareLayout(true, 0);
                    break;
                case R.id.IB_ui_Share_Wechat_Button:
                case R.id.IB_ui_Share_Wechat_Button_Landscape:
                    if (modeMain.getMode() == 1059) {
                        galleryState2.frameIdsA.clear();
                        galleryState2.frameIdsA.add(galleryState2.countA);
                    } else {
                        refreshCheckedItems();
                    }
                    loadSharePreview(galleryState2.frameIdsA);
                    toggleShareLayout(true, 1);
                    break;
                case R.id.IB_ui_Share_Moments_Button:
                case R.id.IB_ui_Share_Moments_Button_Landscape:
                    if (modeMain.getMode() == 1059) {
                        galleryState2.frameIdsA.clear();
                        galleryState2.frameIdsA.add(galleryState2.countA);
                    } else {
                        refreshCheckedItems();
                    }
                    loadSharePreview(galleryState2.frameIdsA);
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
            // Header clicks only act when the 1024 bit is allowed and offsetB is nonzero. The long
            // id is cast to int for the bundle.
            if (modeMain.isAllowed(1024L) && galleryState2.offsetB != 0) {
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
            // Selection mode 5 is entered only once. Adapter mode and refresh come before the
            // toggle, so the pressed item is drawn as selected.
            if (galleryState2.offsetB != 5) {
                galleryState2.offsetB = 5;
                galleryState2.thumbAdapterA.setMode(5);
                galleryState2.thumbAdapterA.refresh();
                setNormalTopVisible(true);
                setActionButtonVisible(false);
            }
            toggleItemSelection(position);
            // Returning true consumes the long press, so the plain click listener does not fire
            // for it.
            return true;
        }
    };


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            logMessage("click item " + position, 4);
            if (modeMain.isAllowed(1024L)) {
                // A positive offsetB means selection is active, so a tap toggles the item.
                // Otherwise the item opens only in mode 1040, with the protect layer raised first.
                if (galleryState2.offsetB > 0) {
                    toggleItemSelection(position);
                } else {
                    if (modeMain.getMode() == 1040) {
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
            int index = 0;
            switch (v.getId()) {
                case R.id.IB_ui_multiview_btnCancel:
                    modeMain.sendModeMessage(32768, 0L);
                    break;
                case R.id.IB_ui_multiview_selectAll:
                    toggleSelectAll();
                    break;
                case R.id.IB_ui_multiview_btnMoveTab:
                    // Speed 1 and speed 2 show different move dialogs. The dialog buttons map to 0
                    // (cancel) and 9045 or 9046 (ok). With no item selected, no dialog is shown.
                    if (galleryState2.speed == 1) {
                        String message;
                        if (galleryState2.thumbAdapterA.getSelectedCount() == 1) {
                            message = getResources().getString(R.string.single_move_to_sdcard_dialog);
                        } else {
                            if (galleryState2.thumbAdapterA.getSelectedCount() <= 1) {
                                break;
                            }
                            message = getResources().getString(R.string.multi_move_to_sdcard_dialog);
                        }
                        DialogHelper.showDialog(context, true, true, false,
                                getResources().getString(R.string.move),
                                message,
                                new String[]{getResources().getString(R.string.cancel),
                                        getResources().getString(R.string.ok)},
                                new int[]{0, 9045});
                        break;
                    }
                    if (galleryState2.speed == 2) {
                        String message;
                        if (galleryState2.thumbAdapterA.getSelectedCount() == 1) {
                            message = getResources().getString(R.string.single_move_to_phone_dialog);
                        } else {
                            if (galleryState2.thumbAdapterA.getSelectedCount() <= 1) {
                                break;
                            }
                            message = getResources().getString(R.string.multi_move_to_phone_dialog);
                        }
                        DialogHelper.showDialog(context, true, true, false,
                                getResources().getString(R.string.move),
                                message,
                                new String[]{getResources().getString(R.string.cancel),
                                        getResources().getString(R.string.ok)},
                                new int[]{0, 9046});
                    }
                    // Any other speed value does nothing.
                    break;
                case R.id.IB_ui_multiview_btnShareTab:
                    // At least one item must be selected before the share checks run.
                    if (galleryState2.thumbAdapterA.getSelectedCount() < 1) {
                        showToast(true, "Please choose least 1 Photo to share.");
                        break;
                    }
                    // Without a network connection, the no-internet dialog (id 12039) is shown
                    // instead.
                    if (NetworkUtil.isNetworkAvailable(activity)) {
                        refreshCheckedItems();
                        int photoCount = 0;
                        int videoCount = 0;
                        // photos and videos can't be mixed: up to nine photos or a single video
                        for (; index < galleryState2.frameIdsA.size(); index++) {
                            if (galleryState2.settings.isVideo(galleryState2.frameIdsA.get(index).intValue())) {
                                videoCount++;
                            } else {
                                photoCount++;
                            }
                            // Every rejection clears frameIdsA and returns before the protect
                            // layer is raised. The mixed case waits 2000 ms, the count limits 2500
                            // ms.
                            if (videoCount > 0 && photoCount > 0) {
                                showToast(true, getResources().getString(R.string.cant_show_photo_video_description));
                                DelayUtil.post(4, 2000);
                                galleryState2.frameIdsA.clear();
                                return;
                            }
                            if (photoCount > 9) {
                                showToast(true, getResources().getString(R.string.only_nine_photo_description));
                                DelayUtil.post(4, 2500);
                                galleryState2.frameIdsA.clear();
                                return;
                            }
                            if (videoCount > 1) {
                                showToast(true, getResources().getString(R.string.only_one_video_description));
                                DelayUtil.post(4, 2500);
                                galleryState2.frameIdsA.clear();
                                return;
                            }
                        }
                        // Only reached after every item passes. frameIdsA is emptied before 8975
                        // is sent.
                        setProtectLayoutVisible(true);
                        galleryState2.frameIdsA.clear();
                        sendUiMessageNow(8975);
                        break;
                    }
                    DialogHelper.showMessageDialog(activity, true, true, false,
                            activity.getResources().getString(R.string.gallery_no_internet_title),
                            activity.getResources().getString(R.string.gallery_no_internet_description),
                            activity.getResources().getString(R.string.ok), 12039);
                    break;
                case R.id.IB_ui_multiview_btnDeleteTab:
                    // Delete is passed to modeMain as message 9001.
                    modeMain.sendModeBundle(new MessageBundle(9001));
                    break;
                case R.id.IB_ui_ShootingModeButton:
                    modeMain.sendModeMessage(8448, 0L);
                    break;
                default:
                    logMessage("Error Button", 3);
                    break;
            }
        }
    };

    private LinearLayout backBar = null;
    private GalleryLifecycleListener galleryDisplay = null;
    private LinearLayout folderLayout = null;
    private SingleHorizontalScrollView thumbnailScroller = null;
    private LinearLayout pagerLayout = null;
    private SphericalVideoPlayer videoPlayer = null;
    private LinearLayout busyLayout = null;
    private ImageView busyIcon = null;
    private TextView statusText = null;
    private Button confirmButton = null;


    private LinearLayout selectionBar = null;
    private ImageButton backButton = null;
    private TextView countText = null;
    private ImageButton shareButton = null;
    private ImageButton deleteButton = null;
    private FrameLayout overlayLayout = null;
    private ImageButton previousButton = null;

    private ImageButton moreButton = null;
    private Space spacer = null;
    private LinearLayout bottomNormalLayout = null;
    private ImageButton viewTypeButton = null;
    private ImageButton deleteButton2 = null;
    private ImageButton cropButton = null;
    private ImageButton dragButton = null;
    private TextView emptyText = null;
    private TextView nameText = null;
    private TextView editLabel = null;
    private TextView dateView = null;
    private LinearLayout exifBar = null;
    private LinearLayout mapBar = null;
    private LinearLayout editContainer = null;
    private LinearLayout commentBar = null;
    private LinearLayout footerBar = null;
    private ImageButton closeButton = null;
    private ListView listView = null;
    private TextView emptyText2 = null;
    private HelperState helperState = null;
    private FrameLayout overlayFrame = null;

    protected boolean hasPlayed = false;
    protected boolean isPlayerPrepared = false;

    protected PowerManager.WakeLock wakeLock = null;

    private GalleryLifecycleListener.CurrentImageListener currentImageListener = new GalleryLifecycleListener.CurrentImageListener() {
        @Override
        public void onCurrentImgChanged(int curIdx, Bitmap bgOld) {
            // Only the index is forwarded; bgOld is only logged.
            logMessage("onCurrentImgChanged " + curIdx + " " + bgOld, 4);
            MessageBundle messageBundle = new MessageBundle(9100);
            messageBundle.putInt("update index", curIdx);
            sendUiMessageEx(messageBundle, 0);
        }
    };

    private GalleryLifecycleListener.MainImageLoadListener mainImageLoadListener = new GalleryLifecycleListener.MainImageLoadListener() {
        @Override
        public void onMainImageLoadDone(int imgId, Bitmap bg) {
            logMessage("onMainImageLoadDone " + imgId + " " + galleryState2.countA, 3);
            // With speed 3, the protect layer is dropped only when the current item does not
            // report as loaded.
            if (galleryState2.speed == 3 && !galleryDisplay.isLoaded(galleryState2.countA)) {
                setProtectLayoutVisible(false);
            }
            // This file check applies only in modes 1059 and 1056.
            if (modeMain.getMode() == 1059
                    || modeMain.getMode() == 1056) {
                int countA = galleryState2.countA;
                // the current item's file is not on disk yet
                if (imgId == countA && !new File(galleryState2.settings.getFilePath(countA)).exists()) {
                    setProtectLayoutVisible(true);
                    // missingFileHandled stays set once raised, so 9139 goes out once until
                    // something clears the flag. The protect layer is raised on every such load.
                    if (!missingFileHandled) {
                        missingFileHandled = true;
                        sendUiMessage(9139, 0);
                    }
                }
            }
            // The bitmap is forwarded in every case, even when the file is missing.
            MessageBundle messagea = new MessageBundle(9099);
            messagea.putInt("update index", imgId);
            messagea.putBitmap("update bitmap", new MessageBundle.BitmapValue(bg));
            sendUiMessageEx(messagea, 0);
        }

    };

    private SphericalVideoPlayer.PlayerControlListener playerControlListener = new SphericalVideoPlayer.PlayerControlListener() {
        @Override
        public void onPlayerControl(int type) {
            switch (type) {
                case 0:
                    updateViewType(true);
                    break;
                case 1:
                    // If space is low, the memory-full popup is shown and no request is sent.
                    // Otherwise 20501 is sent only when the protect layer is not already up, so
                    // repeated presses while it shows send nothing more.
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
                    sendUiMessageNow(32768);
                    break;
                }
                default:
                    break;
            }
            // The mode buttons are refreshed after every control type, including unknown ones.
            updateModeButtons();
        }
    };

}
