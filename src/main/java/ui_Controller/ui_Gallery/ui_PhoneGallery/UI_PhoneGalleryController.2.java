package ui_Controller.ui_Gallery.ui_PhoneGallery;

import GeneralFunction.Player.player.SphericalVideoPlayer;
import GeneralFunction.Logger;
import GeneralFunction.DialogHelper;
import GeneralFunction.prefs.PrefsProvider;
import GeneralFunction.settings.CameraSettings;
import GeneralFunction.share.ShareHelper;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import com.fenrotor.mini.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import common.message.MessageBundle;
import common.net.util.NetworkUtils;
import java.util.ArrayList;
import ui_Controller.mode.ModeUtils;
import ui_Controller.ui_StartMode.UI_ModeMain;

/**
 * Phone gallery activity: the grid view with tabs for the phone, SD card and album
 * sources, and the single view with its player controls.
 */
public class UI_PhoneGalleryController extends GeneralFunction.base.BaseActivity {
    private static int pageSize = 500;

    /**
     * Both fields refer to this activity.
     */
    private Context context = this;
    private Activity activity = this;
    private boolean busy = false;
    private int screenWidth=0;
    private int screenHeight =0;
    /**
     * Stays -1 until onCreate runs, so isLandscape returns false before that.
     */
    private int vrOrientation = -1;

    protected GalleryAdapter galleryAdapter = null;
    //The mode controller that coordinates message routing between UI and AID modes.
    protected UI_ModeMain modeMain = null;
    protected ui_Controller.state.SessionState galleryState = null;
    protected ui_Controller.state.PlayerState galleryState2 = null;

    protected ImageButton backButton2 = null;

    protected ImageButton backButton3 = null;


    protected ImageButton bottomBarButton = null;

    protected TextView titleText = null;

    protected ImageButton cancelButton = null;

    protected ImageButton selectAllButton = null;

    private Space moveAndShareSpace = null;

    protected LinearLayout headerLayout = null;



    private StickyGridHeadersGridView gridView = null;
    protected boolean canShowPrompt = true;
    protected boolean fullscreen = false;
    protected boolean busyFlag = false;
    protected boolean exitFlag = false;
    protected LinearLayout bottomBar2 = null;
    protected LinearLayout moveBar = null;


    private ImageButton overlayButton = null;


    private TextView emptyView = null;

    private LinearLayout blackScreenLayout = null;

    protected ArrayList<Integer> selectedIds = null;

    //Storage permission requested at start-up.
    private final String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ui_Controller.ui_Gallery.GalleryLifecycleListener galleryDisplay = null;

    private SphericalVideoPlayer videoPlayer = null;

    private TextView statusText = null;

    private Button confirmButton = null;

    private FrameLayout overlayLayout = null;


    private ImageButton previousButton = null;

    private ImageButton moreButton = null;

    private Space spacer = null;

    private ImageButton viewTypeButton = null;

    private ImageButton deleteButton2 = null;

    private ImageButton cropButton = null;

    private ImageButton dragButton = null;

    private TextView emptyText = null;

    private LinearLayout exifBar = null;

    private LinearLayout footerBar = null;

    private ListView listView = null;

    private HelperState helperState = null;

    private FrameLayout overlayFrame = null;

    protected boolean isPlayerPrepared = false;

    private PopupWindow memoryFullPopup;

    private ImageButton actionButton;

    private TabLayout tabLayout;

    private ShareHelper shareHelper;

    //Pairs a frame layout with the image button shown inside it.
    private class FrameButton {
        FrameLayout frame = null;
        ImageButton button = null;

        FrameButton(FrameLayout frame, ImageButton button) {
            this.frame = frame;
            this.button = button;
        }
    }

    //Forwards the 360 player's status to the UI mode.
    private SphericalVideoPlayer.StatusListener videoStatusListener = new SphericalVideoPlayer.StatusListener() {
        @Override
        public void onStatusChanged(int status) {
            logMessage("ReturnVideoStatus " + status, 0);
            // Forwarded at once under key "360PlayerStatus" with message 9097.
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
                    // Every action here is ignored while the protect layout is showing, so a
                    // second request cannot start while one is pending.
                    if (!isProtectLayoutShowing()) {
                        toggleViewTypeMenu(true);
                    }
                    break;
                case R.id.LL_ui_singleview_LayoutSnapshot:
                    if (!isProtectLayoutShowing()) {
                        // When storage is full, only the memory-full popup appears, and the
                        // controls and protect layout stay as they were.
                        if (isStorageFullForSnapshot()) {
                            setMemoryFullVisible(true);
                            break;
                        }
                        // Controls are disabled and the protect layout shown before the AID
                        // request goes out, so further taps are blocked while the snapshot is
                        // pending.
                        setControlsEnabled(false);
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
                        if (isStorageFullForEdit()) {
                            setMemoryFullVisible(true);
                            break;
                        }
                        // Unlike snapshot, edit does not disable the controls; only the protect
                        // layout and the editing flag guard it.
                        setProtectLayoutVisible(true);
                        setEditing(true);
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
                    setMemoryFullVisible(false);
                    break;
                case R.id.IB_ui_singleview_btnReturn:
                    logMessage("MSG_KEY_BACK", 3);
                    setProtectLayoutVisible(true);
                    // The mask becomes 0x0FFFFFFF, the low 28 bits. The protect layout is shown
                    // first, so onBackPressed ignores system back until it is hidden.
                    modeMain.setKeyMask(268435455L);
                    sendUiMessage(32768, 0L);
                    break;
                case R.id.IB_ui_singleview_btnShareTab:
                    // Without a network, a dialog with id 12039 is shown instead, and the protect
                    // layout stays hidden.
                    if (NetworkUtils.isNetworkAvailable(activity)) {
                        setProtectLayoutVisible(true);
                        postUiMessage(8975);
                        break;
                    }
                    DialogHelper.showDialog(activity, true, true, false,
                            activity.getResources()
                            .getString(R.string.gallery_no_internet_title),
                            activity.getResources()
                            .getString(R.string.gallery_no_internet_description),
                            activity.getResources().getString(R.string.ok), 12039);
                    break;
                case R.id.IB_ui_singleview_btnMoreTab:
                    if (!isProtectLayoutShowing()) {
                        setMoreSettingVisible(true);
                        setSingleViewBarsVisible(false);
                    }
                    break;
                case R.id.IB_ui_singleview_MoreSettingReturn:
                    setSingleViewBarsVisible(true);
                    // INVISIBLE keeps the footer's space in the layout, unlike GONE.
                    footerBar.setVisibility(View.INVISIBLE);
                    break;
                case R.id.IB_ui_singleview_Previous:
                    // Previous and next send a message only in modes 1059 and 1056. In any other
                    // mode the more-settings panel is still hidden and nothing else happens.
                    if (!isLoadingFile() && !isProtectLayoutShowing()) {
                        int mode = modeMain.getMode();
                        if (mode == 1059) {
                            sendUiMessage(9093, 0L);
                        } else if (mode == 1056) {
                            sendUiMessage(9124, 0L);
                        }
                        setMoreSettingVisible(false);
                    }
                    break;
                case R.id.IB_ui_singleview_Next:
                    if (!isLoadingFile() && !isProtectLayoutShowing()) {
                        int mode = modeMain.getMode();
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
                        toggleViewTypeMenu(true);
                    }
                    break;
                case R.id.IB_ui_singleview_btnSnapshot:
                    if (!isProtectLayoutShowing()) {
                        if (isStorageFullForSnapshot()) {
                            setMemoryFullVisible(true);
                            break;
                        }
                        setControlsEnabled(false);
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
                        if (isStorageFullForEdit()) {
                            setMemoryFullVisible(true);
                            break;
                        }
                        setProtectLayoutVisible(true);
                        setEditing(true);
                        sendAidMessage(20511, 0L);
                    }
                    break;
                default:
                    logMessage("error press", 3);
                    break;
            }
        }
    };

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
            // msgEx must not be null, because its message id is read for the log.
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
        // Fixed at creation from the display metrics and not updated on rotation.
        return vrOrientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * System back is forwarded as 32768 only when key mask bit 1L passes and the protect layout is
     * hidden. modeMain must already be set, which onCreate does.
     */
    @Override
    public void onBackPressed() {
        if(modeMain.checkKeyMask(1L) && !isProtectLayoutShowing())
            sendUiMessage(32768, 0);
    }

    //Quits the app when pressed twice within two seconds; shows a hint on the first press.
    public void handleQuitPress() {
        // Two presses count as a quit only when they are at most 2000 ms apart. For example, a
        // press at t+1500 after one at t quits; a press at t+2500 shows the hint again and
        // restarts the window from that time.
        if (System.currentTimeMillis() - modeMain.appState.exitState.lastBackPressTime > 2000L) {
            Toast.makeText(this, R.string.press_again_to_quit, Toast.LENGTH_SHORT).show();
            modeMain.appState.exitState.lastBackPressTime = System.currentTimeMillis();
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            sendUiMessage(12032, 0L);
        }
    }

    /**
     * Messages from the AID mode are forwarded to {@link GalleryAdapter}.
     */
    @Override
    public void handleAidMessage(Message msg) {
        logMessage("AidServer_Handler:"+ "0x" + Integer.toHexString(msg.what),3);
        // galleryAdapter is created in onCreate and must exist before any AID message arrives.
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
        // The application object must be a UI_ModeMain, or this cast throws.
        modeMain = ((UI_ModeMain) getApplication());
        modeMain.init();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        defaultDisplay.getMetrics(metrics);
        screenWidth =metrics.widthPixels;
        screenHeight =metrics.heightPixels;
        logMessage("ulScreenWidth: "+ screenWidth +" ,ulScreenHeight: " + screenHeight,3);
        // Both branches load the same layout and differ only in the orientation flag. Equal width
        // and height counts as landscape.
        if(screenHeight>screenWidth){
            vrOrientation = Configuration.ORIENTATION_PORTRAIT;
            setContentView(R.layout.ui_gallery_mode);
        }else{
            vrOrientation = Configuration.ORIENTATION_LANDSCAPE;
            setContentView(R.layout.ui_gallery_mode);
        }

        galleryAdapter = new GalleryAdapter(this);
        galleryState = modeMain.appState.galleryState;
        // The shared count is reset on every creation of this activity.
        galleryState.count = 0;
        galleryState2 = modeMain.appState.galleryState.playerState;

        int mode = getIntent().getIntExtra("mode",-1);
        logMessage("mode 111 "+mode,3);
        if(mode==1056){
            // The swap makes screenWidth the shorter side in both branches, so 1920x1080 becomes
            // width 1080, height 1920. vrOrientation was already taken from the unswapped values,
            // so it still reflects the shape at creation.
            if(screenWidth>screenHeight){
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
            modeMain.setMode(1056,this);
            overlayFrame = (FrameLayout) findViewById(R.id.FL_ui_singleview_SingleViewPlayerLayout);
            overlayFrame.setVisibility(View.VISIBLE);
        }else{
            if(screenWidth>screenHeight){
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
            // Only the gallery path locks the screen to sensor portrait; mode 1056 keeps the
            // current orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            modeMain.setMode(1040,this);
            // The prepared flag is reset only when entering 1040, not for the 1056 player path.
            galleryState2.prepared = false;
        }


        shareHelper = new ShareHelper();
        shareHelper.attach(this);
        shareHelper.setCallback(shareCallback);

        setupOrientationListener();
        initBlackScreenLayout();
        setBlackScreenVisible(true);
        // With the permission already granted, 20499 is posted at once; otherwise the request goes
        // out with code 300 first.
        if (galleryState2.showControls) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, storagePermissions,300);
            } else {
                postAidMessage(20499);
            }
        }
        galleryState2.finished = false;
        // Mask 1L is the bit onBackPressed checks, so back works once creation is done.
        modeMain.setKeyMask(1L);
        MessageBundle msgEx = new MessageBundle(12033);
        msgEx.putInt("mode",mode);
        // Sent after 200 ms and carries the raw "mode" extra, which is -1 when the intent has
        // none.
        sendUiMessageEx(msgEx, 200);
    }

    /**
     * Resumes the gallery display, sends 12034 with mode 1024 and turns the orientation listener
     * back on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The file check runs only in mode 1059 with an existing player.
        if(videoPlayer != null && modeMain.getMode() == 1059) {
            checkVideoFileExists();
        }
        if(galleryDisplay != null) {
            galleryDisplay.onActivityResume();
        }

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
        if(videoPlayer != null && modeMain.getMode() == 1059) {
            // The position and spherical parameters are saved only while playback has not
            // finished.
            if (!galleryState2.finished){
                saveVideoPosition();
                syncSphericalParameter();
            }
            if(videoPlayer.isPlaying()){
                pauseVideo();
                resumeVideo();
            }
        }
        // The mode controller is told about the pause only when offsetB is exactly 1.
        if(galleryState2.offsetB == 1)
            modeMain.onGalleryPaused();
        if(galleryDisplay != null) {
            galleryDisplay.onActivityPause();
        }
        MessageBundle msgEx = new MessageBundle(12035);
        msgEx.putInt("mode",1024);
        sendUiMessageEx(msgEx, 0);
        setOrientationListenerEnabled(false);
    }

    /**
     * Sends 12036 with mode 1024 after the platform stop.
     */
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

        // The destroyed flag lets the release steps run only once per app state. It is set here
        // and never cleared in this class, so any later onDestroy only logs.
        if(!modeMain.appState.destroyed) {
            releaseGridView();
            // Gallery tasks and the wake lock are released only for modes ModeUtils reports as
            // active. The grid view is released in every mode.
            if (ModeUtils.isActiveMode(modeMain.getMode())) {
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

    /**
     * Handles results by request code, then always calls super last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logMessage("onActivityResult requestCode:"+requestCode,3);

        switch (requestCode) {
            case 1:
                logMessage("START_ACTIVITY_FOR_RESULT_SHARE_BACK:"+requestCode,3);
                // When offsetB is above zero, 32768 is posted twice in total.
                if(galleryState2.offsetB >0)
                    postUiMessage(32768);
                galleryState2.frameIdsA.clear();
                postUiMessage(32768);
                sendUiMessage(8979,0);
                break;
            // Request code 2 is consumed without any action. Codes other than 1 and 2 are
            // forwarded to the share helper after 8979 is sent.
            case 2:
                break;
            default:
                sendUiMessage(8979,0);
                shareHelper.onActivityResult(requestCode, resultCode, data, context);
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
        // fullscreen acts as a one-time guard, so the views are built on the first call only.
        // Later calls only refresh the tabs and flags.
        if (fullscreen == false) {
            // init all the views first
            initAllViews();
            initSingleView();
            fullscreen = true;
        }
        // A null storage path hides the SD card tab and turns off prompts.
        if (getStoragePath()==null){
            canShowPrompt = false;
            setTabLayoutVisible(false);
        }
        else{
            canShowPrompt = true;
            setTabLayoutVisible(true);

        }
        // showControls is consumed by the first initUi after it is set. The scanning and protect
        // layouts are shown only if busyFlag or exitFlag is set at that moment.
        if (galleryState2.showControls) {
            if (busyFlag || exitFlag) {
                setScanningProgress(true);
                setProtectLayoutVisible(true);
            }
            // reset flags
            galleryState2.showControls = false;
        }


        if (galleryState2.showHints) {
            initStoragePaths();
        }
    }

    /**
     * Adds the phone, SD card and album tabs in that order; the tab positions used by the listener
     * and by setTabLayoutVisible depend on it.
     */
    private void initTabLayout(){
        tabLayout = (TabLayout) findViewById(R.id.TL_ui_multiview_HeaderTabLayout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);


        tabLayout.addTab(tabLayout.newTab().setText(R.string.phone));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.sdcard));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.my_album));

        // Tab 0 leaves the helper mode unchanged, while tabs 1 and 2 set modes 1 and 2. All three
        // messages go out after 50 ms.
        tabLayout.a(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(gridView != null)
                    gridView.fling(0);
                switch (tab.getPosition()){
                    case 0:
                        modeMain.sendUiMessage(9040,50);
                        break;
                    case 1:
                        helperState.setMode(1);
                        helperState.refresh();
                        modeMain.sendUiMessage(9041,50);
                        break;
                    case 2:
                        helperState.setMode(2);
                        helperState.refresh();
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


    //Hides the soft keyboard of the focused view.
    protected void hideKeyboard() {

        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);

    }

    /**
     * canShowPrompt always follows the argument. With speed 3, the helper stays in mode 2 and the
     * bottom bar is left as it is.
     */
    protected void setOverlayVisible(boolean visible){
        canShowPrompt = visible;
        if (galleryState2.speed != 3){
            if (visible){
                helperState.setMode(0);
                helperState.refresh();
            }else{
                helperState.setMode(3);
                helperState.refresh();
            }
            setBottomBarVisible(visible);
        }else{
            helperState.setMode(2);
            helperState.refresh();
        }
    }

    protected void setTabLayoutVisible(boolean visible){
        if(tabLayout != null) {
            // This expects the tab strip to be the first child of the TabLayout, with the SD card
            // tab at index 1. Hiding uses GONE, so the other tabs fill the width.
            View tab = ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(1);
            if (visible) {
                tab.setVisibility(View.VISIBLE);
            } else {
                tab.setVisibility(View.GONE);
            }
            if (!visible) {
                if (modeMain.getMode() == 1040) {
                    // Hiding the SD card tab in mode 1040 while the SD card or album source is
                    // active falls back to the phone tab.
                    if (galleryState2.speed == 2 || galleryState2.speed == 3) {
                        tabLayout.getTabAt(0).select();
                    }
                }
            }
        }
    }

    /**
     * Speed 1, 2 and 3 select tabs 0, 1 and 2 and post the matching message; speed 3 also hides
     * the bottom bar. Any other speed selects tab 0 and posts nothing.
     */
    protected void restoreTabSelection(){
        int tabIndex = 0;
        switch (galleryState2.speed) {
            case 1:
                postUiMessage(9040);
                break;
            case 2:
                tabIndex = 1;
                postUiMessage(9041);
                break;
            case 3:
                setBottomBarVisible(false);
                postUiMessage(9042);
                tabIndex = 2;
                break;
        }
        tabLayout.getTabAt(tabIndex).select();

    }

    /**
     * The stored location defaults to 0 when unset. Location 0 maps to speed 1 and 1 to speed 2;
     * other values leave speed unchanged before the tab is restored.
     */
    protected void restoreStoreLocation(){
        CameraSettings.setStoreLocation(PrefsProvider.getPreferences(modeMain).getInt("storeLocation", 0));
        switch (CameraSettings.getStoreLocation()) {
            case 0:
                galleryState2.speed = 1;
                break;
            case 1:
                galleryState2.speed = 2;
                break;
        }
        restoreTabSelection();
    }

    /**
     * The button and its spacer are always shown or hidden together, so the bar keeps its spacing.
     */
    protected void setBottomBarVisible(boolean visible){
        if (visible){
            bottomBarButton.setVisibility(View.VISIBLE);
            moveAndShareSpace.setVisibility(View.VISIBLE);
        }else{
            bottomBarButton.setVisibility(View.GONE);
            moveAndShareSpace.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the shooting-mode button's background and routes its clicks to the toolbar listener.
     */
    private void initShootingButton(){
        actionButton = (ImageButton) findViewById(R.id.IB_ui_ShootingModeButton);
        actionButton.setBackgroundResource(R.drawable.gallery_nxn_shootingmode);

        actionButton.setOnClickListener(toolbarClickListener);
    }



    /**
     * initialize the ui layout of gallery
     */
    private void initAllViews() {
        logMessage("InitAllUiWidget",4);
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
        // Does nothing when no view has focus, since there is no window token to use.
        if(activity.getCurrentFocus() !=null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm !=null)
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

}
