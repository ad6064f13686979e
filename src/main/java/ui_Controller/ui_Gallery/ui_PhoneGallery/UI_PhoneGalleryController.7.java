package ui_Controller.ui_Gallery.ui_PhoneGallery;

import GeneralFunction.Player.player.SphericalVideoPlayer;
import GeneralFunction.Logger;
import GeneralFunction.DialogHelper;
import GeneralFunction.activity.BaseActivity;
import GeneralFunction.entries.EntryList;
import GeneralFunction.file.FileUtil;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.PowerManager;
import android.view.OrientationEventListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotor.mini.R;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ui_Controller.CustomWidget.SingleHorizontalScrollView.SingleHorizontalScrollView;
import ui_Controller.common.ModeUtil;
import ui_Controller.config.StoragePaths;
import ui_Controller.model.GalleryData;
import ui_Controller.model.GalleryStatus;
import ui_Controller.ui_Gallery.GalleryIndex;
import ui_Controller.ui_Gallery.GalleryLifecycleListener;
import ui_Controller.ui_StartMode.UI_ModeMain;

/*
 * Phone gallery screen: the gallery's wake lock, storage paths and SD card state,
 * and scanning folders for media files.
 */
public class UI_PhoneGalleryController extends BaseActivity {

    private boolean busy = false;
    private Context context = this;

    private int lastOrientation = -1;

    protected GalleryAdapter galleryAdapter = null;
    protected UI_ModeMain modeMain = null;
    protected GalleryData galleryState = null;
    protected GalleryStatus galleryState2 = null;
    protected ImageButton backButton3 = null;
    protected ImageButton bottomBarButton = null;
    protected TextView titleText = null;
    protected ImageButton cancelButton = null;
    protected ImageButton selectAllButton = null;
    protected LinearLayout bottomBar = null;
    protected boolean canShowPrompt = true;
    protected boolean fullscreen = false;
    protected boolean busyFlag = false;
    protected boolean exitFlag = false;

    protected LinearLayout bottomBar2 = null;
    private OrientationEventListener orientationListener = null;
    protected boolean isControlsLocked = false;
    protected boolean isCancelled = false;
    public int counter = 0;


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
    private ImageButton closeButton = null;
    private ListView listView = null;
    private TextView emptyText2 = null;

    private HelperState helperState = null;

    private FrameLayout overlayFrame = null;

    protected PowerManager.WakeLock wakeLock = null;


    /**
     * This handles rotation changes, it changes UI orientation whenever hands rotates enough.
     */
    private void setupOrientationListener() {
        // Device angles map to screen orientations only inside bands of about ±10° around 0, 90,
        // 180 and 270. Angles between bands change nothing, which keeps the screen from flipping
        // back and forth near a boundary. The listener is created here but not enabled.
        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int deviceOrientation) {
                // -1 is the unknown angle reported while the device lies flat. In
                // landscape-capable modes it re-applies the current orientation instead of
                // choosing a new one.
                if (deviceOrientation == -1) {
                    if (ModeUtil.supportsLandscape(modeMain.getModeIndex())) {
                        applyOrientation();
                    }
                    return; //Unknown orientation
                } else if (deviceOrientation > 350 || deviceOrientation < 10) {     //Portrait
                    if (lastOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        // Portrait is held back while the helper is active. lastOrientation stays
                        // unchanged, so the next event tries again.
                        if (helperState != null && helperState.isActive()) {
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            lastOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        }
                    }
                } else if (deviceOrientation > 80 && deviceOrientation < 100) {     //Reverse Landscape
                    // A device angle of 90 maps to reverse landscape. It is allowed only in
                    // landscape-capable modes, and lastOrientation changes only when the request
                    // is made.
                    if (lastOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        if (ModeUtil.supportsLandscape(modeMain.getModeIndex())) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            lastOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        }
                    }
                } else if (deviceOrientation > 170 && deviceOrientation < 190) {     //Reverse Portrait
                    if (lastOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                        if (helperState != null && helperState.isActive()) {
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            lastOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        }

                    }
                } else if (deviceOrientation > 260 && deviceOrientation < 280) {     //Landscape
                    if (lastOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        // Plain landscape is refused only for mode 1040, a different condition
                        // from the reverse-landscape band.
                        if (modeMain.getModeIndex() != 1040) {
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
        // Can be called repeatedly, because the field is cleared after release.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Any previous lock is released first, so at most one is held and the old one is not left
     * acquired. ON_AFTER_RELEASE keeps the screen on briefly after release. acquire has no
     * timeout, so the lock stays until releaseWakeLock.
     */
    protected void acquireWakeLock() {
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (wakeLock != null) {
            releaseWakeLock();
        }
        wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ON_AFTER_RELEASE,
                "Quillmoor");
        wakeLock.acquire();
    }

    protected boolean hasValidEditEntry() {
        // True only when an edit entry exists for the current item, the mode is not 3, and the
        // entry is both valid and supported. A lookup result of -1 means no entry.
        boolean has_valid_entry = false;
        boolean flagI = false;
        boolean flagK = false;

        int index = GalleryIndex.findEditIndex(galleryState2.settings, galleryState2.countA);
        if (index != -1) {
            if (galleryState2.modeIndex == 3) {
            } else {
                flagI = galleryState2.settings.isValid(index);
                flagK = galleryState2.settings.isSupported(index);
                if (flagI && flagK) {
                    has_valid_entry = true;
                } else {
                    has_valid_entry = false;
                }
            }
        } else {
            has_valid_entry = false;
        }
        return has_valid_entry;
    }

    protected boolean hasValidSampleEntry() {
        // Same rules as hasValidEditEntry, applied to the sample entry.
        boolean has_valid_entry = false;
        boolean flagI = false;
        boolean flagK = false;

        int index = GalleryIndex.findSampleIndex(galleryState2.settings, galleryState2.countA);
        if (index != -1) {
            if (galleryState2.modeIndex == 3) {
            } else {
                flagI = galleryState2.settings.isValid(index);
                flagK = galleryState2.settings.isSupported(index);
                if (flagI && flagK) {
                    has_valid_entry = true;
                } else {
                    has_valid_entry = false;
                }
            }
        } else {
            has_valid_entry = false;
        }
        return has_valid_entry;
    }


    protected void handleMissingFile() {
        // The database row is removed by the current item's name and size, then storage and view
        // are rebuilt. The message posted one second later follows counter being set to 1.
        logMessage("deleteErrorFile", 3);
        setBlackScreenVisible(true);
        String tempStr = getResources().getString(R.string.file_not_exist);
        showMessage(tempStr);

        String filePath = galleryState2.settings.getFileName(galleryState2.countA);
        String fileSize = String.valueOf(galleryState2.settings.getFileSize(galleryState2.countA));
        galleryState.displayInfo.deleteFile(filePath, fileSize);

        refreshStorageState();
        refreshGalleryView();
        counter = 1;
        sendUiMessage(32768, 1000L);

    }

    protected void loadStoreLocation() {
        // A missing preference defaults to location 0. Location 0 sets speed 1 and location 1 sets
        // speed 2; any other value leaves speed as it was.
        int tempStorLoca = GeneralFunction.prefs.PrefsProvider.getPreferences(modeMain).getInt("storeLocation", 0);
        GeneralFunction.settings.CameraSettings.setStoreLocation(tempStorLoca);
        switch (GeneralFunction.settings.CameraSettings.getStoreLocation()) {
            case 0:
                galleryState2.speed = 1;
                break;
            case 1:
                galleryState2.speed = 2;
                break;
            default:
                break;
        }
        // usageType 1, 2 and 3 load from bufferA, bufferB and bufferC. Any other type leaves the
        // settings unloaded.
        switch (galleryState.options.usageType) {
            case 1:
                galleryState2.settings.load(galleryState.displayInfo.getDatabase(), galleryState.bufferA);
                break;
            case 2:
                galleryState2.settings.load(galleryState.displayInfo.getDatabase(), galleryState.bufferB);
                break;
            case 3:
                galleryState2.settings.load(galleryState.displayInfo.getDatabase(), galleryState.bufferC);
                break;
            default:
                break;
        }
    }

    protected void refreshStorageState() {
        // Speed 2 falls back to 1 when there is no SD card path, so the reload does not target
        // absent storage.
        if (galleryState2.speed == 2) {
            if (getStoragePath() == null) {
                galleryState2.speed = 1;
            }
        }
        modeMain.reloadStorage();
        switch (galleryState.options.usageType) {
            case 1:
                galleryState2.settings.load(galleryState.displayInfo.getDatabase(), galleryState.bufferA);
                break;
            case 2:
                galleryState2.settings.load(galleryState.displayInfo.getDatabase(), galleryState.bufferB);
                break;
            case 3:
                galleryState2.settings.load(galleryState.displayInfo.getDatabase(), galleryState.bufferC);
                break;
            default:
                break;
        }
    }

    protected void initProjectFolders() {
        if (ModeUtil.supportsLandscape(modeMain.getModeIndex())) {
            isControlsLocked = true;
        }
        // Creates the project folder under the SD card path, adding DCIM first when it is missing.
        // Without a card path nothing is created or posted.
        if (getStoragePath() != null) {
            galleryState2.title = getStoragePath();

            //SD card
            if (sdDcimExists()) {
                if (!sdMadvMiniExists()) {
                    createFolder(galleryState2.title + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
                }
            } else {
                createFolder(galleryState2.title + "/Android/data/com.fenrotor.mini/DCIM");
                createFolder(galleryState2.title + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
            }
            sendEmptyUiMessage(9239);
        }
    }

    protected void checkSdCardState() {
        if (GeneralFunction.settings.CameraSettings.hasSdEvent()) {
            if (GeneralFunction.settings.CameraSettings.isSdRemoved()) {
                handleSdCardRemoved();
            }
        }
        // The event is cleared even when it was not a removal, so each event is handled once.
        GeneralFunction.settings.CameraSettings.resetSdEvent();
    }

    protected void handleSdCardRemoved() {
        logMessage("SdIsRemoved", 3);
        // offsetB 6 is logged as a file move in progress. The removal is only recorded here, and
        // prompts are suppressed.
        if (galleryState2.offsetB == 6) {
            galleryState2.recording = true;
            canShowPrompt = false;
            logMessage("SdIsRemoved when moving file", 3);
        } else {
            if (galleryState2.offsetB == 1) {
                modeMain.stopCurrentTask();
            }
            // Falls back to store location 0 and persists it, so the next loadStoreLocation does
            // not point at the removed card.
            GeneralFunction.settings.CameraSettings.setStoreLocation(0);
            GeneralFunction.prefs.PrefsProvider.getEditor(modeMain).putInt("storeLocation", GeneralFunction.settings.CameraSettings.getStoreLocation()).apply();
            if (getViewState() == 0) {
                showToastMessage(getResources().getString(R.string.sdcard_removed));
            }

            DialogHelper.dismissFor(this);

            setTabLayoutVisible(false);
            setOverlayVisible(false);

            // The grid is hidden only when SD storage (speed 2) was in use. Landscape-capable
            // modes also blank the screen and mark the view cancelled.
            if (galleryState2.speed == 2) {
                setGridVisible(false);
                if (ModeUtil.supportsLandscape(modeMain.getModeIndex())) {
                    setBlackScreenVisible(true);
                    sendUiMessage(8966, 0L);
                    isCancelled = true;
                }
            }
            if (galleryState2.offsetB == 5) {
                dismissShareOrSelection(true);
            }
            galleryState2.showHints = true;
        }
    }

    /**
     * Rows read per database query when building the name and size lists.
     */
    private static int pageSize = 500;
    private ArrayList<String> fileNames;
    private ArrayList<String> fileSizes;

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
        int dbCount = galleryState.displayInfo.getCount();
        fileNames = new ArrayList<String>();
        fileSizes = new ArrayList<String>();
        // Reads the FileName and FileSize columns in pages of 500 rows; 1200 rows are read as
        // 0-499, 500-999 and 1000-1499. The loop runs count/500+1 times, so an empty table still
        // asks for one page, and a count of exactly 1000 asks for a third.
        for (int i = 0; i <= dbCount / pageSize; i++) {
            ArrayList<String> temp1 = galleryState.displayInfo.getColumnRange("FileName", i * pageSize, (i + 1) * pageSize - 1);
            fileNames.addAll(temp1);
            ArrayList<String> temp2 = galleryState.displayInfo.getColumnRange("FileSize", i * pageSize, (i + 1) * pageSize - 1);
            fileSizes.addAll(temp2);
        }

        /* Skip the scan if the DCIM or edit folder is missing */
        if (!hasPhoneDcimFolder()) {
            logMessage("no Phone Dcim Folder", 3);
        } else if (!hasPhoneEditFolder()) {
            logMessage("no Phone Edit Folder", 3);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            File[] fileDir = new File(folderPath).listFiles();
            if (fileDir != null) {
                logMessage("scan scanForEditFiles:" + folderPath + "," + fileDir.length, 3);

                for (File file : fileDir) {
                    // Per-file logging happens only while busy is set.
                    if (busy)
                        logMessage("scan File:" + file.getAbsolutePath(), 3);
                    // Runs before updateDb is checked, so a pass with updateDb false still
                    // consumes matching rows from the lists.
                    if (!isAlreadyIndexed(file)) {
                        if (updateDb) {
                            if (busy)
                                logMessage("scan File not added:" + file.getAbsolutePath(), 3);
                            int folderIndex = 0;

                            if (isMini360EditFile(file.getName())) {
                                // Zero-length files are skipped without being indexed.
                                if (file.length() > 0) {
                                    if (file.getName().toLowerCase().endsWith("jpg")) {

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

                                        boolean is360 = true;

                                        dbCount++;
                                        if (busy)
                                            logMessage("scan My Album Sample File add:" + file.getAbsolutePath(), 3);
                                        // Edit samples are inserted with zero dates, so they carry
                                        // no capture time.
                                        galleryState.displayInfo.insertFile(file.getName(), file.getParent() + "/", file.length(), 0, 1, imageWidth, imageHeigh, 0L, 0L, 0L, dbCount, folderIndex, false, false, false, false, false, false, false, false, is360);
                                    }
                                }
                            } else if (isGalleryFileName(file.getName())) {
                                if (file.length() > 0) {
                                    // Temp files with gallery naming are deleted only when
                                    // non-empty, since the length check comes first.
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
                                        // Same prefix strip as in the 360 scan. On a parse
                                        // failure, the taken time is the file's last-modified time
                                        // and the modified time is now.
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
                                        galleryState.displayInfo.insertFile(file.getName(), file.getParent() + "/", file.length(), 0, 1, imageWidth, imageHeigh, 0L, date_taken, last_modified, dbCount, folderIndex, false, false, false, false, false, false, false, false, is360);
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
                                        galleryState.displayInfo.insertFile(file.getName(), file.getParent() + "/", file.length(), 6, 1, width, height, 0L, date_taken, last_modified, dbCount, folderIndex, false, false, false, false, false, false, false, false, is360);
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
        // Width, height and exif live outside the loop. Each jpg and mp4 branch overwrites or
        // resets them before use, so one file's values do not carry into the next.
        int imageWidth = 0;
        int imageHeigh = 1;
        int r = 0;
        int dbCount = galleryState.displayInfo.getCount();
        fileNames = new ArrayList<String>();
        fileSizes = new ArrayList<String>();
        for (int i = 0; i <= dbCount / pageSize; i++) {
            ArrayList<String> temp1 = galleryState.displayInfo.getColumnRangeForStorage("FileName", isSDCard, i * pageSize, (i + 1) * pageSize - 1);
            fileNames.addAll(temp1);
            ArrayList<String> temp2 = galleryState.displayInfo.getColumnRangeForStorage("FileSize", isSDCard, i * pageSize, (i + 1) * pageSize - 1);
            fileSizes.addAll(temp2);
        }

        /* Skip the scan if the DCIM or project folder is missing */
        if (isSDCard) {
            // The lists are filled before these checks, so after an early return they still hold
            // every row of that storage. On SD the missing-folder exits clear exitFlag; on the
            // phone they clear busyFlag.
            if (!sdDcimExists()) {
                exitFlag = false;
                logMessage("no SD Dcim Folder", 3);
                r = -1;
                return r;
            } else if (!sdMadvMiniExists()) {
                exitFlag = false;
                logMessage("no SD Project Folder", 3);
                r = -1;
                return r;
            }
        } else {
            if (!hasPhoneDcimFolder()) {
                busyFlag = false;
                logMessage("no Phone Dcim Folder", 3);
                r = -1;
                return r;
            } else if (!hasPhoneProjectFolder()) {
                busyFlag = false;
                logMessage("no Phone Project Folder", 3);
                r = -1;
                return r;
            }
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

        {
            File[] fileDir = new File(folderPath).listFiles();
            // listFiles returns null when the path is not a readable directory; the method then
            // returns -1 even though the folder checks passed.
            if (fileDir == null) {
                r = -1;
            } else {
                logMessage("scanFor360Files:" + folderPath + ",SD Card:" + isSDCard + ", file number:" + fileDir.length, 3);
                MediaMetadataRetriever retriever = null;
                long startTime = System.currentTimeMillis();

                ExifInterface exif = null;
                for (File file : fileDir) {
                    if (busy)
                        logMessage("scan File:" + file.getAbsolutePath(), 3);
                    // isAlreadyIndexed runs before clear is tested. With clear false nothing is
                    // inserted, but matched rows are still struck from the lists, so such a pass
                    // only marks which rows still have a file.
                    if (!isAlreadyIndexed(file) && clear) {
                        if (busy) {
                            logMessage("scan File not added:" + file.getAbsolutePath(), 3);
                        }
                        boolean galleryFile = isGalleryFileName(file.getName());

                        // Only temp files with gallery naming are deleted. Other tmp files match
                        // no branch and are left alone.
                        if (galleryFile && file.getName().toLowerCase().endsWith("tmp")) {
                            file.delete();
                        } else if (file.getName().toLowerCase().endsWith("jpg")) {

                            // Reset so a failed read cannot hand the previous file's EXIF to the
                            // orientation fallback below.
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
                            byte[] payload = null;
                            try {
                                payload = GeneralFunction.ImageMetadata.readMetadataBytes(file.getAbsolutePath());
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (org.apache.a.d_2 e) {
                                e.printStackTrace();
                            }
                            // A height of 1 instead of 0 keeps the ratio test below from dividing
                            // by zero. A width of 0 makes the ratio 0, so the file is not added.
                            if (imageWidth == 0 || imageHeigh == 0) {
                                imageWidth = 0;
                                imageHeigh = 1;
                            }
                            // Integer division. 5760x2880 and 3840x1920 give 2, and so does
                            // 5760x2800 (2.05 truncated). Any ratio from 2 up to but not including
                            // 3 counts as a 360 frame. A failed read leaves 0x1, which gives 0 and
                            // skips the file.
                            if (imageWidth / imageHeigh == 2) {

                                if (isMini360Media(file.getName())) {
                                    if (busy)
                                        logMessage("scan File add:" + file.getAbsolutePath(), 3);
                                    int folderIndex = 0;
                                    // The row index is the count plus one; with 10 rows, the first
                                    // new file gets 11. setFlag below addresses the just-inserted
                                    // row through this same value.
                                    dbCount++;
                                    galleryState.displayInfo.insertFile(file.getName(), file.getParent() + "/", file.length(),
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
                                            // Drops the four-character prefix:
                                            // "IMG_20141013_190108.jpg" becomes
                                            // "20141013_190108.jpg". parse(String) stops after the
                                            // seconds and ignores ".jpg", giving 13 Oct 2014
                                            // 19:01:08 in the default time zone. Any failure keeps
                                            // both times at the file's last-modified time.
                                            String sUnixTime = file.getName().substring(4);
                                            Date date = sdf.parse(sUnixTime);
                                            // Runs after the date parse, so a name that fails to
                                            // parse also leaves the orientation at 1.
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
                                        galleryState.displayInfo.insertFile(file.getName(), file.getParent() + "/", file.length(),
                                                0, mOrientation, imageWidth, imageHeigh, 0L, date_taken, last_modified,
                                                dbCount, folderIndex, false, false, false, false, false, true, true, isSDCard, false);

                                        if (payload != null) {
                                            // Decoded with the platform default charset; only the
                                            // marker text is searched for. A file with no readable
                                            // metadata gets no flag.
                                            String xml = new String(payload);
                                            if (xml.contains("BlendingOptimized")) {
                                                galleryState.displayInfo.setFlag(dbCount, 0, true);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (file.getName().toLowerCase().endsWith("mp4")) {
                            retriever = new MediaMetadataRetriever();
                            imageWidth = 0;
                            imageHeigh = 1;
                            long videoLength = 0;
                            try {
                                retriever.setDataSource(file.getAbsolutePath());
                                // A missing key yields null and parseInt throws. The catch then
                                // falls back to 0x1 and a zero length, so the video is skipped.
                                imageWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                imageHeigh = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                videoLength = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                            } catch (Exception e) {
                                logMessage("scanFor360Files Exception:" + e, 3);
                                imageWidth = 0;
                                imageHeigh = 1;
                                videoLength = 0;
                            }
                            retriever.release();

                            if (imageWidth == 0 || imageHeigh == 0) {
                                imageWidth = 0;
                                imageHeigh = 1;
                            } else {
                                // A zero duration, including one from a failed read, leaves the
                                // video out of the database entirely.
                                if (0 == videoLength) {

                                } else {
                                    if (imageWidth / imageHeigh == 2) {
                                        if (isMini360Media(file.getName())) {
                                            if (busy)
                                                logMessage("scan File add:" + file.getAbsolutePath(), 3);
                                            dbCount++;
                                            // The fixed Mini360 video is stored with duration 10
                                            // and zero dates rather than its measured values.
                                            galleryState.displayInfo.insertFile(file.getName(), file.getParent() + "/", file.length(),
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

                                            // The duration is stored in whole seconds: 65432 ms
                                            // becomes 65.
                                            galleryState.displayInfo.insertFile(file.getName(), file.getParent() + "/", file.length(),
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
        return r;
    }

    protected void ensureVideoThumbnails(int countA, boolean sample) {
        EntryList mEntryList = new EntryList();

        if (sample) {
            // sample selects bufferB; otherwise bufferA is used.
            mEntryList.loadEntries(galleryState.displayInfo.getDatabase(), galleryState.bufferB, 1);
        } else {
            mEntryList.loadEntries(galleryState.displayInfo.getDatabase(), galleryState.bufferA, 1);
        }

        for (int i = 0; i < countA; i++) {
            // Bounded by both countA and the loaded list, so a countA larger than the list stops
            // at the list's end.
            if (i < mEntryList.size()) {
                String fileNamePath = mEntryList.getFullPath(i);
                if (fileNamePath != null) {
                    // Matches "mp4" anywhere in the path, not only the extension. A thumbnail is
                    // made only when nothing exists at its path.
                    if (fileNamePath.contains("mp4")) {
                        String thumbnailFolder = FileUtil.getThumbnailPath(fileNamePath);
                        File file = new File(thumbnailFolder);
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
        // The extension itself is not tested here; callers check it with endsWith.
        if (filename.matches("IMG_[0-9]{8}_[0-9]{6}.[a-zA-z0-9]{3}")) {
            is360 = true;
        } else if (filename.matches("VID_[0-9]{8}_[0-9]{6}.[a-zA-z0-9]{3}")) {
            is360 = true;
        }
        return is360;
    }

    private boolean isMini360Media(String filename) {
        boolean is360 = false;
        // Exact, case-sensitive names for the fixed Mini360 files.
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
        // Matches a file to a database row by name and size together, so a file with a known name
        // but a different size counts as not indexed. A matched pair is removed from both lists.
        // Each row can therefore vouch for at most one file, and whatever is left after a scan is
        // a row whose file is gone. One of the scan methods must have filled fileNames and
        // fileSizes first.
        boolean isEdited = false;
        for (int i = 0; i < fileNames.size(); i++) {
            if (busy) {
                logMessage("dbNameList:" + fileNames.get(i), 3);
                logMessage("file:" + file.getName(), 3);
            }
            if (file.getName().equals(fileNames.get(i))) {
                String fileSize = String.valueOf(file.length());
                if (busy) {
                    logMessage("dbSizeList:" + fileSizes.get(i), 3);
                    logMessage("file size:" + file.length(), 3);
                }
                if (fileSize.equals(fileSizes.get(i))) {
                    // Removing inside the loop works only because the break follows at once and
                    // the index is not used again.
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
        // Works on the leftovers of the most recent scan. It must run after a scan of the same
        // storage and before the next scan replaces the lists. Before any scan the lists are null.
        logMessage("deleteNotExistFile:" + fileNames.size(), 3);
        for (int i = 0; i < fileNames.size(); i++) {
            logMessage("delete:" + fileNames.get(i) + " " + i, 3);
            galleryState.displayInfo.deleteFile(fileNames.get(i), fileSizes.get(i));
        }
    }

    protected String getStoragePath() {
        return Logger.getSdCardPath(context);
    }

    protected void initStoragePaths() {
        // With no card id yet, both folders are created unconditionally; when no card path exists,
        // the tab and overlay are hidden instead. With an id, the id is refreshed from the current
        // path and folders are created only where missing.
        if (galleryState2.artist == null) {
            if (getStoragePath() != null) {
                galleryState2.title = getStoragePath();

                //SD card
                createFolder(galleryState2.title + "/Android/data/com.fenrotor.mini/DCIM");
                createFolder(galleryState2.title + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
                sendEmptyUiMessage(9239);
            } else {
                setTabLayoutVisible(false);
                setOverlayVisible(false);
            }
        } else {
            if (getStoragePath() != null) {
                galleryState2.title = getStoragePath();
                // Takes the nine characters after the last slash: "/storage/ABCD-1234" gives
                // "ABCD-1234". A last segment shorter than nine characters makes substring throw.
                galleryState2.artist = galleryState2.title.substring(galleryState2.title.lastIndexOf("/") + 1, galleryState2.title.lastIndexOf("/") + 10);
                //SD card
                if (sdDcimExists()) {
                    if (!sdMadvMiniExists()) {
                        createFolder(galleryState2.title + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
                    }
                } else {
                    createFolder(galleryState2.title + "/Android/data/com.fenrotor.mini/DCIM");
                    createFolder(galleryState2.title + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
                }
                sendEmptyUiMessage(9239);
            }
        }
    }

}
