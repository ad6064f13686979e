package ui_Controller.ui_Gallery.ui_PhoneGallery;

import GeneralFunction.DimensionBuilder;
import GeneralFunction.DialogHelper;
import GeneralFunction.DimensionUtil;
import GeneralFunction.ImageUtil;
import GeneralFunction.ToastHelper;
import GeneralFunction.Player.player.SphericalParameter;
import GeneralFunction.Player.player.SphericalVideoPlayer;
import GeneralFunction.base.BaseActivity;
import GeneralFunction.media.MediaList;
import GeneralFunction.permission.PermissionHelper;
import GeneralFunction.prefs.PreferenceUtil;
import GeneralFunction.settings.CameraSettings;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.fenrotor.mini.R;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import ui_Controller.mode.ModeHelper;
import ui_Controller.state.PlayerState;
import ui_Controller.state.SessionState;
import ui_Controller.ui_Gallery.GalleryDisplay;
import ui_Controller.ui_StartMode.UI_ModeMain;

public class UI_PhoneGalleryController extends BaseActivity {

    private static int pageSize = 500;

    private TabLayout tabLayout;
    private PopupWindow popupWindow;
    private PermissionHelper permissionHelper;

    private Activity activity = this;

    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * vrOrientation holds a Configuration orientation. lastOrientation holds an ActivityInfo
     * screen orientation. -1 means none recorded yet.
     */
    private int vrOrientation = -1;
    private int lastOrientation = -1;

    protected GalleryAdapter galleryAdapter = null;

    protected UI_ModeMain modeMain = null;

    protected SessionState galleryState = null;
    protected PlayerState galleryState2 = null;

    protected ImageButton bottomBarButton = null;
    protected LinearLayout bottomBar = null;
    protected ImageView thumbnailView = null;
    protected boolean canShowPrompt = true;
    protected boolean fullscreen = false;
    protected ImageView panelIcon = null;

    private LinearLayout inputLayout = null;
    private Button inputConfirmButton = null;
    private TextView inputTitleText = null;
    private EditText inputEditText = null;
    private TextView inputHintText = null;
    private ImageView infoImage = null;
    private LinearLayout snsLayout = null;
    private TextView snsTitleText = null;
    private TextView snsSubtitleText = null;
    private ArrayList<ShareItem> snsItems = null;
    private LinearLayout deleteBar = null;
    private TextView deleteBarText = null;
    private ArrayList<ShareItem> deleteBarItems = null;
    private LinearLayout infoLayout = null;
    private TextView infoText = null;
    private LinearLayout toolbarLayout = null;
    protected Bitmap mainBitmap = null;
    private boolean initialized = false;

    protected boolean isCancelled = false;
    protected boolean exiting = false;
    protected boolean flagA = false;

    private final String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    private String currentPath = null;
    public int currentIndex = 0;
    private GalleryDisplay galleryDisplay = null;
    private LinearLayout pagerLayout = null;
    private SphericalVideoPlayer videoPlayer = null;
    private ImageButton backButton = null;
    private TextView captureTimeText = null;
    private ImageButton downloadButton = null;
    private ImageButton viewTypeButton = null;
    private ImageButton cropButton = null;
    private ImageButton dragButton = null;
    private TextView emptyText = null;
    private TextView editLabel = null;
    private TextView dateView = null;
    private LinearLayout optimizeLayout = null;
    private LinearLayout bottomMenuLayout = null;
    private ImageButton menuButton = null;
    private OrientationLock helperState = null;
    protected boolean stateChanged = false;
    protected boolean needRefresh = false;
    protected PowerManager.WakeLock wakeLock = null;

    /**
     * fileType and enable appear only in the log line. The date, back button and download button
     * depend solely on the current index countA.
     */
    public void updateTopLayoutButtons(int fileType, boolean enable) {
        logMessage("GallerySingle_UpdateTopLayoutButtons " + fileType + " " + enable, 4);
        int index = this.galleryState2.countA;
        MediaList mediaList = this.galleryState2.settings;
        long time = mediaList.getDate(index);
        // A date of 0 marks an item with no capture time. It shows the official sample label
        // instead of a date.
        if (time == 0L) {
            this.captureTimeText.setText(R.string.official_sample);
        } else {
            // Language 0 uses Simplified Chinese, 1 uses Traditional Chinese, and any other value
            // uses English. The pattern is the same in all three.
            int language = PreferenceUtil.getPreferences(this.modeMain).getInt("language", 0);
            SimpleDateFormat format = language == 0 ? new SimpleDateFormat("MMM dd, yyyy, h:mm a", Locale.SIMPLIFIED_CHINESE)
                    : language == 1 ? new SimpleDateFormat("MMM dd, yyyy, h:mm a", Locale.TRADITIONAL_CHINESE)
                    : new SimpleDateFormat("MMM dd, yyyy, h:mm a", Locale.ENGLISH);
            Date date = new Date(time);
            this.captureTimeText.setText("" + format.format(date));
        }
        this.backButton.setVisibility(View.VISIBLE);
        // The download button shows only for a camera file that has not been downloaded yet. With
        // no download task list it stays hidden.
        if (this.galleryState2.downloadTasks != null && mediaList.isCameraFile(index)) {
            if (this.galleryState2.downloadTasks.isDownloaded(index)) {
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
        this.pagerLayout = (LinearLayout) findViewById(R.id.LL_ui_singleview_VideoPlayer);
        this.videoPlayer = (SphericalVideoPlayer) findViewById(R.id.TV_ui_singleview_VideoPlayer);
        this.videoPlayer.setPlayerStatusListener(this.playerStatusListener);
        this.videoPlayer.setAdditionalButtonCallback(this.additionalButtonCallback);
        // A tap is not handled here. It is forwarded as a message for the activity's message
        // handling.
        this.videoPlayer.setOnClickListener(new SphericalVideoPlayer.OnTapListener() {
            @Override
            public void onTap(MotionEvent event) {
                UI_PhoneGalleryController.this.logMessage("TV_ui_singleview_VideoPlayer onClick", 4);
                UI_PhoneGalleryController.this.postMessage(8962);
            }
        });
    }

    /**
     * Reads maxCount as the view type and speedIndex in its own numbering (1 drag, 3 gyro). Values
     * not listed leave that button as it is.
     */
    private void updateModeButtons() {
        {
            int depth = this.galleryState2.maxCount;
            int strategy = this.galleryState2.speedIndex;

            switch (depth) {
                case 2:
                {
                    this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_perspective_white);
                    this.emptyText.setText(R.string.perspective);
                    break;
                }
                case 3:
                {
                    this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_fisheye_white);
                    this.emptyText.setText(R.string.fisheye);
                    break;
                }
                case 5:
                {
                    this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_littleplanet_white);
                    this.emptyText.setText(R.string.little_planet);
                    break;
                }
                case 6:
                {
                    this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_crystalball_white);
                    this.emptyText.setText(R.string.crystal_ball);
                    break;
                }
            }
            this.updateViewTypeTextSize(depth);

            switch (strategy) {
                case 1:
                {
                    this.dragButton.setImageResource(R.drawable.gallery_bottom_drag_white);
                    this.dateView.setText(R.string.drag);
                    break;
                }
                case 3:
                {
                    this.dragButton.setImageResource(R.drawable.gallery_bottom_gyro_white);
                    this.dateView.setText(R.string.gyro);
                    break;
                }
            }
            this.updateInteractiveTextSize(strategy);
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
        this.videoPlayer.setPlayerMode(3);
        this.videoPlayer.setViewMode(this.galleryState2.errorCode);
        // A saved parameter overrides the stored view type and interactive mode before they are
        // pushed to the player. The full parameter is applied after the two setters.
        if(this.galleryState2.player != null) {
            //setParameter
            this.galleryState2.maxCount = this.galleryState2.player.viewType;
            this.galleryState2.speedIndex = this.galleryState2.player.interactiveMode;
        }
        this.videoPlayer.setInteractiveMode(this.galleryState2.speedIndex);
        this.videoPlayer.setViewType(this.galleryState2.maxCount);
        if(this.galleryState2.player != null) {
            this.videoPlayer.setSphericalParameter(this.galleryState2.player);
        }

        // The view type and interactive buttons are refreshed even when play fails and the player
        // has been destroyed.
        if(this.videoPlayer.play() == -1) {
            logMessage("Play fail", 2);
            this.destroyVideoPlayer();
        }

        this.updateViewType(false);
        this.refreshInteractiveMode();
    }

    /**
     * Only player mode 2 accepts a frame, and the bitmap is rotated by the file's stored rotation.
     * For file type 0 each call toggles the overlay. In other modes the frame is dropped and false
     * is returned.
     */
    protected boolean updateFrame(Bitmap bitmap, int width, int height) {
        boolean result = true;
        logMessage("GallerySingle_VideoPlayer_UpdateFrame " + bitmap, 4);
        int mode = this.videoPlayer.getMode();
        int fileType = this.galleryState2.settings.getFileType(this.galleryState2.countA);
        String path = this.galleryState2.settings.getFilePath(this.galleryState2.countA);
        if (mode == 2) {
            int rotation = ImageUtil.getRotation(path);
            this.videoPlayer.updateFrame(bitmap, rotation, true);
            if (fileType == 0) {
                if (!this.isOverlayShown()) {
                    this.showOverlay(true);
                } else {
                    this.showOverlay(false);
                }
            }
        } else {
            logMessage("360 Player Can't Update Frame " + mode, 4);
            result = false;
        }
        return result;
    }

    /**
     * Same sequence as playPhoto, but in player mode 1 and with the file path set before play.
     */
    protected void playVideo(String videoPath) {
        logMessage("GallerySingle_VideoPlayer_PlayVideo:" + videoPath, 2);
        this.videoPlayer.initSpherical();
        this.videoPlayer.setPlayerMode(1);
        this.videoPlayer.setViewMode(this.galleryState2.errorCode);
        this.videoPlayer.setVideoFilePath(videoPath);
        if(this.galleryState2.player != null) {
            //setParameter
            this.galleryState2.maxCount = this.galleryState2.player.viewType;
            this.galleryState2.speedIndex = this.galleryState2.player.interactiveMode;
        }
        this.videoPlayer.setInteractiveMode(this.galleryState2.speedIndex);
        this.videoPlayer.setViewType(this.galleryState2.maxCount);
        if(this.galleryState2.player != null) {
            this.videoPlayer.setSphericalParameter(this.galleryState2.player);
        }
        if(this.videoPlayer.play() == -1) {
            logMessage("Play fail", 2);
            this.destroyVideoPlayer();
        }

        this.updateViewType(false);
        this.refreshInteractiveMode();
    }

    /**
     * Takes a snapshot only when the player reports a non-zero interactive mode. Otherwise any
     * earlier snapshot is kept. Fields are copied into a new object, so later changes in the
     * player do not alter the saved one.
     */
    protected void syncSphericalParameter() {
        if(this.videoPlayer.getSphericalParameter().interactiveMode != 0){
            //GetParameter
            this.galleryState2.player = new SphericalParameter();
            this.galleryState2.player.angleX = this.videoPlayer.getSphericalParameter().angleX;
            this.galleryState2.player.angleY = this.videoPlayer.getSphericalParameter().angleY;
            this.galleryState2.player.viewType = this.videoPlayer.getSphericalParameter().viewType;
            this.galleryState2.player.fieldOfView = this.videoPlayer.getSphericalParameter().fieldOfView;
            this.galleryState2.player.zoom = this.videoPlayer.getSphericalParameter().zoom;
            this.galleryState2.player.interactiveMode = this.videoPlayer.getSphericalParameter().interactiveMode;
            // A view type of 0 is not kept. The next playPhoto or playVideo then falls back to
            // maxCount and speedIndex.
            if(this.galleryState2.player.viewType == 0) {
                this.galleryState2.player = null;
            }
        }
    }

    protected void setVideoControlsVisible(boolean visible) {
        if(this.videoPlayer != null) {
            this.videoPlayer.showControls(visible);
        }
    }

    /**
     * Integer division comes first: a 1080 px wide screen gives 1080 / 30 = 36, which is then
     * converted from dip to px.
     */
    protected void setOptimizeButtonEnable(boolean enable) {
        logMessage("GallerySingle_setOptimizeButtonEnable: " + enable, 3);

        int bottomHeight = DimensionUtil.dipToPx(this, this.screenWidth / 30);
        int textSize_XML = CameraSettings.getTextSize();

        if(enable){
            this.optimizeLayout.setEnabled(true);
            this.cropButton.setEnabled(true);
            this.cropButton.setImageResource(R.drawable.gallery_bottom_optimize);
            this.editLabel.setText(R.string.optimize);
            this.editLabel.setAlpha(1.0f);

            DimensionBuilder db = new DimensionBuilder(bottomHeight);
            int textSize = db.getDimension(textSize_XML);
            this.editLabel.setTextSize(textSize);

        }else{
            this.optimizeLayout.setEnabled(false);
            this.cropButton.setEnabled(false);
            this.cropButton.setImageResource(R.drawable.gallery_bottom_optimized);
            this.editLabel.setText(R.string.optimized);
            this.editLabel.setAlpha(0.4f);

            // The disabled label gets a right margin of 85% of bottomHeight, for example 30 for a
            // height of 36, before the text size is derived.
            DimensionBuilder db = new DimensionBuilder(bottomHeight).setRightMargin((int)(bottomHeight * 0.85));
            int textSize = db.getDimension(textSize_XML);
            this.editLabel.setTextSize(textSize);
        }
    }

    /**
     * Converts the speedIndex numbering to the quality numbering: 1 (drag) becomes 2, 3 (gyro)
     * becomes 1. Any other value gives 0, which refreshInteractiveButton does not handle.
     */
    protected int toInteractiveMode(int mode) {
        int tmp = 0;
        switch(mode) {
            case 1:
            {
                tmp = 2;
                break;
            }
            case 3:
            {
                tmp = 1;
                break;
            }
        }
        return tmp;
    }

    protected void setInteractiveMode(int action) {
        this.videoPlayer.setInteractiveMode(action);
    }

    /**
     * Only modes 2 to 5 may be stopped and destroyed. Any other mode is only logged, and the
     * player is left running.
     */
    protected void destroyVideoPlayer() {
        if(this.canDestroyVideoPlayer()) {
            this.setMediaControllerHidden(true);
            this.videoPlayer.stop();
            this.videoPlayer.destroy();
        }else{
            logMessage("Can Not Destroy:" + this.videoPlayer.getMode(), 0);
        }
    }

    /**
     * Player modes 5 and 1 count as panorama, modes 2 and 3 as spherical. Mode 4 is in neither
     * group.
     */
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

    /**
     * Hides the player and its container, then releases the player.
     */
    protected void disableVideoPlayer() {
        logMessage("[Video Player]GallerySingle_VideoPlayer_Disable", 4);
        this.pagerLayout.setVisibility(View.INVISIBLE);
        this.videoPlayer.setVisibility(View.INVISIBLE);
        this.releaseVideoPlayer();
    }

    protected void setDisplayMode(int mode) {
        this.applyDisplayMode(mode, false);
    }

    /**
     * quality and speedIndex hold the same choice in two numberings. Mode 1 gives gyro (quality 1,
     * speedIndex 3). Any other mode gives drag (quality 2, speedIndex 1). Both fields must be set
     * together, because refreshInteractiveButton reads quality while playback and
     * updateModeButtons read speedIndex.
     */
    protected void applyDisplayMode(int mode, boolean onDraw) {
        logMessage("GallerySingle_SetDisplayMode " + mode + " " + this.getVideoPlayerMode(), 4);
        if(mode == 1) {
            this.galleryState2.quality = 1;
            this.galleryState2.speedIndex = 3;
        }else{
            this.galleryState2.quality = 2;
            this.galleryState2.speedIndex = 1;
        }
        this.setInteractiveMode(this.galleryState2.speedIndex);
        this.updateTopLayoutButtons(this.galleryState2.settings.getFileType(this.galleryState2.countA), false);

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

    /**
     * Returns -1 when the player view has not been looked up yet, so logging stays usable before
     * initVideoPlayer.
     */
    protected int getVideoPlayerMode() {
        return this.videoPlayer != null ? this.videoPlayer.getMode() : -1;
    }

    protected void notifyGalleryPosition(int position) {
        this.galleryDisplay.setPosition(position);
    }

    /**
     * Must list the same modes that destroyVideoPlayer is allowed to tear down.
     */
    protected boolean canDestroyVideoPlayer() {
        return this.videoPlayer.getMode() == 2 || this.videoPlayer.getMode() == 3 || this.videoPlayer.getMode() == 4 || this.videoPlayer.getMode() == 5;
    }

    protected void setTopButtonEnabled(boolean enable) {
        this.backButton.setEnabled(enable);
    }

    /**
     * Recycles the previous bitmap before replacing it, so at most one copy is held in mainBitmap
     * at a time.
     */
    protected void recreateBitmap() {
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

    /**
     * A null bitmap or an unwritable path is caught and returns false. True means compress
     * returned without throwing. The stream is always closed, and a close failure does not change
     * the result.
     */
    protected boolean saveBitmapToFile(String path, Bitmap bitmap) {
        FileOutputStream os = null;
        boolean ret = false;
        try {
            os = new FileOutputStream(path);
            // JPEG at quality 100, the highest setting of the lossy encoder.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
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
     * prepared is set even when the position is negative. In that case retryCount keeps its
     * previous value.
     */
    protected void saveVideoPosition() {
        this.galleryState2.prepared = true;
        int position = this.getCurrentPosition();
        if (position >= 0) {
            this.galleryState2.retryCount = position;
        }
    }

    protected int getCurrentPosition() {
        return this.videoPlayer.getCurrentPosition();
    }

    protected boolean isPlaying() {
        return this.videoPlayer.isPlaying();
    }

    /**
     * inSampleSize 4 decodes at a quarter of the width and height: a 4000x2000 file becomes
     * 1000x500, a sixteenth of the pixels. decodeFile returns null when the file cannot be
     * decoded.
     */
    protected void showImageToast(String path, String title) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Only one toast or loading view is held in galleryState2.cache. The current one is
        // dismissed before it is replaced.
        this.dismissLoading();
        this.galleryState2.cache = new ToastHelper(this, bitmap, title, 2000);
    }

    protected void showToast(String msg) {
        this.dismissLoading();
        this.galleryState2.cache = new ToastHelper(this, msg, 2000);
    }

    protected void showShortToast(String msg) {
        boolean longDuration = false;
        this.showToastWithDuration(msg, longDuration);
    }

    protected void showToastWithDuration(String msg, boolean longDuration) {
        this.dismissLoading();
        this.galleryState2.cache = new ToastHelper(this, msg, 2000, longDuration);
    }

    protected void showLongToast(String msg) {
        this.dismissLoading();
        this.galleryState2.cache = new ToastHelper(this, true, msg, 2000);
    }

    /**
     * Safe to call when no toast has been shown yet.
     */
    protected void dismissLoading() {
        if(this.galleryState2.cache != null) {
            this.galleryState2.cache.dismiss();
        }
    }

    /**
     * Unlike dismissLoading, this assumes a toast has already been created.
     */
    protected int getProgressState() {
        return this.galleryState2.cache.getState();
    }

    /**
     * Steps the view type one place backwards through the cycle 2, 3, 5, 6 when reversed is true
     * (2 to 6, 3 to 2, 5 to 3, 6 to 5). When it is false the current type is only re-applied. Any
     * other stored value becomes 0, which setViewTypeButtons ignores, so buttons, label and player
     * stay as they were.
     */
    protected void updateViewType(boolean reversed) {
        int viewType = this.galleryState2.maxCount;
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
        // The reversed flag is passed on as onDraw, so only a reversed step calls setViewType on
        // the player before changeViewType.
        this.setViewTypeButtons(viewType, reversed);
    }

    /**
     * Writes the chosen type back into galleryState2.maxCount, which keeps that field and the
     * player in step. Types other than 2, 3, 5 and 6 change nothing.
     */
    private void setViewTypeButtons(int viewType, boolean onDraw) {
        switch (viewType) {
            case 2:
            {
                this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_perspective_white);
                this.emptyText.setText(R.string.perspective);
                this.galleryState2.maxCount = 2;
                if(onDraw) {
                    this.videoPlayer.setViewType(2);
                }
                this.videoPlayer.changeViewType(2, onDraw);
                break;
            }
            case 3:
            {
                this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_fisheye_white);
                this.emptyText.setText(R.string.fisheye);
                this.galleryState2.maxCount = 3;
                if(onDraw) {
                    this.videoPlayer.setViewType(3);
                }
                this.videoPlayer.changeViewType(3, onDraw);
                break;
            }
            case 5:
            {
                this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_littleplanet_white);
                this.emptyText.setText(R.string.little_planet);
                this.galleryState2.maxCount = 5;
                if(onDraw) {
                    this.videoPlayer.setViewType(5);
                }
                this.videoPlayer.changeViewType(5, onDraw);
                break;
            }
            case 6:
            {
                this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_crystalball_white);
                this.emptyText.setText(R.string.crystal_ball);
                this.galleryState2.maxCount = 6;
                if(onDraw) {
                    this.videoPlayer.setViewType(6);
                }
                this.videoPlayer.changeViewType(6, onDraw);
                break;
            }
        }
        this.updateViewTypeTextSize(viewType);
    }

    /**
     * Each view type label is sized from base with its own margins. For a base of 100: perspective
     * maxWidth 80, fisheye left 50, little planet right 60 and bottom 80, crystal ball right 75
     * and left 80. The casts truncate, so 0.8 of 36 gives 28.
     */
    private void updateViewTypeTextSize(int viewType) {
        int base = DimensionUtil.dipToPx(this, this.screenWidth / 30);
        int textSize_XML = CameraSettings.getTextSize();

        switch (viewType) {
            case 2:
            {
                DimensionBuilder db = new DimensionBuilder(base);
                int margin = (int)(base * 0.8);
                db = db.setMaxWidth(margin);

                int textSize = db.getDimension(textSize_XML);
                this.emptyText.setTextSize(textSize);
                break;
            }
            case 3:
            {
                DimensionBuilder db = new DimensionBuilder(base);
                int margin = (int)(base * 0.5);
                db = db.setLeftMargin(margin);

                int textSize = db.getDimension(textSize_XML);
                this.emptyText.setTextSize(textSize);
                break;
            }
            case 5:
            {
                DimensionBuilder db = new DimensionBuilder(base);
                int margin_R = (int)(base * 0.6);
                int margin_B = (int)(base * 0.8);
                db = db.setRightMargin(margin_R).setBottomMargin(margin_B);

                int textSize = db.getDimension(textSize_XML);
                this.emptyText.setTextSize(textSize);
                break;
            }
            case 6:
            {
                DimensionBuilder db = new DimensionBuilder(base);
                int margin_R = (int)(base * 0.75);
                int margin_L = (int)(base * 0.8);
                db = db.setRightMargin(margin_R).setLeftMargin(margin_L);

                int textSize = db.getDimension(textSize_XML);
                this.emptyText.setTextSize(textSize);
                break;
            }
        }
    }

    /**
     * Keyed in the quality numbering: 1 limits the width, 2 adds a right margin. Other values
     * leave the size unchanged.
     */
    private void updateInteractiveTextSize(int action) {
        int base = DimensionUtil.dipToPx(this, this.screenWidth / 30);
        int textSize_XML = CameraSettings.getTextSize();

        switch (action) {
            case 1:
            {
                DimensionBuilder db = new DimensionBuilder(base);
                int margin = (int)(base * 0.8);
                db = db.setMaxWidth(margin);

                int textSize = db.getDimension(textSize_XML);
                this.dateView.setTextSize(textSize);
                break;
            }
            case 2:
            {
                DimensionBuilder db = new DimensionBuilder(base);
                int margin = (int)(base * 0.8);
                db = db.setRightMargin(margin);

                int textSize = db.getDimension(textSize_XML);
                this.dateView.setTextSize(textSize);
                break;
            }
        }
    }

    protected void refreshInteractiveMode() {
        this.refreshInteractiveButton(false);
    }

    /**
     * Reads the quality numbering: 1 is gyro, 2 is drag. Any other value changes neither icon nor
     * label, but the text colour is still set. The green icon and the icon colour mark the pressed
     * (onDraw) state. White marks the resting state.
     */
    protected void refreshInteractiveButton(boolean onDraw) {
        int quality = this.galleryState2.quality;

        switch (quality) {
            case 1:
            {
                this.dateView.setText(R.string.gyro);
                if (onDraw) {
                    this.dragButton.setImageResource(R.drawable.gallery_bottom_gyro_green);
                } else {
                    this.dragButton.setImageResource(R.drawable.gallery_bottom_gyro_white);
                }
                this.videoPlayer.changeInteractiveMode(this.galleryState2.quality, onDraw);
                break;
            }
            case 2:
            {
                this.dateView.setText(R.string.drag);
                if (onDraw) {
                    this.dragButton.setImageResource(R.drawable.gallery_bottom_drag_green);
                } else {
                    this.dragButton.setImageResource(R.drawable.gallery_bottom_drag_white);
                }
                this.videoPlayer.changeInteractiveMode(this.galleryState2.quality, onDraw);
                break;
            }
        }
        this.updateInteractiveTextSize(quality);

        if (onDraw) {
            this.dateView.setTextColor(this.getResources().getColor(R.color.iconcolor));
        } else {
            this.dateView.setTextColor(this.getResources().getColor(R.color.white));
        }
    }

    /**
     * Defaults are drag (quality 2, speedIndex 1), view mode 0 and fisheye (view type 3). The
     * saved parameter is cleared, so the next play does not restore the old angle or zoom. The
     * screen size is re-applied after reset from the stored dimensions.
     */
    protected void resetSphericalState() {
        this.galleryState2.quality = 2;
        this.galleryState2.speedIndex = 1;
        this.galleryState2.errorCode = 0;
        this.galleryState2.maxCount = 3;
        this.videoPlayer.reset();
        this.videoPlayer.setScreenSize(this.screenWidth, this.screenHeight);
        this.galleryState2.player = null;
        this.videoPlayer.setLocked(false);
    }

    protected void setFisheyeDragMode() {
        this.viewTypeButton.setImageResource(R.drawable.gallery_bottom_fisheye_white);
        this.emptyText.setText(R.string.fisheye);
        this.updateViewTypeTextSize(3);

        this.dragButton.setImageResource(R.drawable.gallery_bottom_drag_white);
        this.dateView.setText(R.string.drag);
        // The drag label is sized with 2, the quality numbering for drag.
        this.updateInteractiveTextSize(2);

        this.setBottomControlsEnabled(false);
    }

    /**
     * Landscape shows the delete bar and hides the share layout, and portrait does the reverse.
     * Any other orientation leaves both as they are.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        this.vrOrientation = config.orientation;

        this.modeMain.refreshLayout();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        if(this.snsLayout != null && this.deleteBar != null) {
            if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.snsLayout.setVisibility(View.INVISIBLE);
                this.deleteBar.setVisibility(View.VISIBLE);
            }else if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
                this.snsLayout.setVisibility(View.VISIBLE);
                this.deleteBar.setVisibility(View.INVISIBLE);
            }
        }

        if(this.videoPlayer != null) {
            // The player's screen size is not updated while quality is 3.
            if(this.galleryState2.quality != 3){
                this.videoPlayer.setScreenSize(dm.widthPixels, dm.heightPixels);
            }
        }

        if(this.galleryDisplay != null) {
            if(ModeHelper.isGalleryMode(this.modeMain.getMode())) {
                // The gallery display receives new dimensions only in landscape. In portrait only
                // its orientation is updated.
                if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    this.galleryDisplay.setScreenSize(dm.widthPixels, dm.heightPixels);
                    this.galleryDisplay.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
                }else if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
                    this.galleryDisplay.setOrientation(Configuration.ORIENTATION_PORTRAIT);
                }
            }
        }

        DialogHelper.refresh();
    }

    private OrientationEventListener orientationListener = null;
    /**
     * Portrait and reverse portrait are skipped while helperState is locked. Both landscape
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
                if (this.helperState != null && this.helperState.isLocked()) {
                    break;
                }
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                this.lastOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            }

            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: {
                if (this.helperState != null && this.helperState.isLocked()) {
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

    /**
     * orientationListener starts as null and must be assigned before this is called.
     */
    protected void setOrientationListenerEnabled(boolean isEnable) {
        if (isEnable) {
            this.orientationListener.enable();
        } else {
            this.orientationListener.disable();
        }
    }

}
