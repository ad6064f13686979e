package ui_Controller.ui_Gallery.ui_PhoneGallery;

import android.graphics.Bitmap;
import android.os.Message;
import android.widget.GridView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.fenrotor.mini.R;

import GeneralFunction.Logger;
import GeneralFunction.Player.player.SphericalVideoPlayer;
import GeneralFunction.file.FileUtil;
import GeneralFunction.prefs.PrefsProvider;
import GeneralFunction.settings.CameraSettings;
import common.message.MessageBundle;
import ui_Controller.common.ModeUtil;
import ui_Controller.config.StoragePaths;

/**
 * The gallery screen's message handler. UI_PhoneGalleryController hands it every UI message (main
 * thread) and AID message (AID thread) it or its dialogs post, and this class answers each with the
 * controller's own methods. Work on files runs on the AID thread and reports back with a UI
 * message.
 */
public class GalleryAdapter {

    /** The live view screen, where the shooting-mode button leads. */
    private static final String LIVE_VIEW_CLASS = "ui_Controller.ui_Liveview.UI_LiveViewController";

    private final UI_PhoneGalleryController activity;

    public GalleryAdapter(UI_PhoneGalleryController activity) {
        this.activity = activity;
    }

    private void logMessage(String message, int level) {
        Logger.log("GalleryAdapter", message, level);
    }

    public void handleMessage(Message msg) {
        logMessage("UI 0x" + Integer.toHexString(msg.what) + " mode " + activity.modeMain.getCurrentMode(), 4);
        switch (msg.what) {
            case 12033:
                // The screen is laid out: build the views, then show the stored tab, or in the
                // player mode (1056) the current item of the stored tab.
                activity.initUi();
                if (msg.getData().getInt("mode") == 1056) {
                    activity.loadStoreLocation();
                    activity.setBlackScreenVisible(false);
                    activity.loadItem(activity.galleryState2.countA);
                    activity.setInfoVisible(true, true, true);
                    break;
                }
                activity.restoreStoreLocation();
                activity.setBlackScreenVisible(false);
                // Grid taps and header taps check key 1024.
                activity.modeMain.unlockKeys(1024L);
                break;
            case 12034:
                activity.checkSdCardState();
                break;
            case 20499:
                // The AID scan has indexed the folders. Before 12033 has built the views there is
                // nothing to refresh (12033 shows the indexed tab itself), and a selection being
                // made or moved keeps its grid.
                if (!activity.fullscreen || activity.galleryState2.offsetB != 0) {
                    break;
                }
                activity.setScanningProgress(false);
                activity.setProtectLayoutVisible(false);
                if (activity.modeMain.getCurrentMode() == 1056) {
                    activity.refreshStorageState();
                    activity.loadItem(activity.galleryState2.countA);
                    break;
                }
                reloadTab(activity.galleryState2.speed);
                break;
            case 9239:
                // The SD card folders exist now: index the card too.
                activity.sendAidMessage(9239, 0);
                break;
            case 9040:
            case 9041:
            case 9042:
                reloadTab(msg.what - 9039);
                break;
            case 9017:
            case 9018:
                // Select all / select none.
                setAllChecked(msg.what == 9017);
                break;
            case 9020:
                selectGroup(msg.getData().getInt("header id"));
                break;
            case 9001:
                activity.refreshSelectedItems();
                if (activity.galleryState2.frameIdsC.size() > 0) {
                    activity.modeMain.lockKeys(1024L);
                    activity.setProtectLayoutVisible(true);
                    activity.sendAidMessage(9001, 0);
                }
                break;
            case 9045:
            case 9046:
                // The move dialog's OK: phone to SD card (9045) or back (9046).
                activity.refreshSelectedItems();
                activity.galleryState2.offsetB = 6;
                activity.modeMain.lockKeys(1024L);
                activity.setBusyVisible(true);
                activity.sendAidMessage(msg.what, 0);
                break;
            case 20487:
            case 20490:
                finishMove(false);
                break;
            case 20488:
            case 20491:
                // Some files did not fit.
                finishMove(true);
                break;
            case 9054:
                // The selection's work is done: leave selection mode and show what is left.
                activity.setProtectLayoutVisible(false);
                activity.modeMain.unlockKeys(1024L);
                if (activity.galleryState2.offsetB == 5) {
                    activity.exitSelectionMode(true);
                }
                reloadTab(activity.galleryState2.speed);
                break;
            case 9053:
                // A thumbnail failed to load: index again, which drops rows whose file is gone.
                activity.sendAidMessage(20499, 0);
                break;
            case 9139:
                activity.handleMissingFile();
                break;
            case 8965:
                openSingleView(msg.getData().getInt("SelectIndex"));
                break;
            case 9099:
                MessageBundle loaded = new MessageBundle(msg);
                showItem(loaded.getInt("update index"), (Bitmap) loaded.getObject("update bitmap").getValue());
                break;
            case 9100:
                // Swiped to another item: its image load (9099) starts its playback.
                activity.saveVideoPosition();
                activity.destroyVideoPlayer();
                activity.galleryState2.countA = msg.getData().getInt("update index");
                activity.missingFileHandled = false;
                activity.updatePrevNextArrows();
                break;
            case 9093:
            case 9094:
            case 9124:
            case 9126:
                // Previous / next in the single view (9093/9094) and the player (9124/9126).
                int next = activity.galleryState2.countA + (msg.what == 9093 || msg.what == 9124 ? -1 : 1);
                if (next >= 0 && next < activity.galleryState2.settings.getItemCount()) {
                    activity.destroyVideoPlayer();
                    activity.galleryState2.countA = next;
                    activity.missingFileHandled = false;
                    activity.notifyGalleryPosition(next);
                }
                break;
            case 9097:
                // The 360 player's status: a video that has played to its end goes back to its
                // start, with the bars shown.
                activity.galleryState2.finished = msg.getData().getInt("360PlayerStatus") == SphericalVideoPlayer.PLAY_COMPLETE;
                if (activity.galleryState2.finished) {
                    activity.seekToStart();
                    activity.showAllWidgets(true);
                }
                break;
            case 8962:
                // A tap on the 360 view shows or hides the bars.
                boolean show = !activity.galleryState2.autoStart;
                activity.setInfoVisible(show, show, show);
                break;
            case 9092:
                // Drag and gyro take turns (1 gyro, 2 drag).
                activity.galleryState2.quality = activity.galleryState2.quality == 2 ? 1 : 2;
                activity.refreshInteractiveButton(true);
                break;
            case 20501:
                // The snapshot is saved.
                activity.setProtectLayoutVisible(false);
                activity.setBottomControlsEnabled(false);
                activity.showShortToast(activity.getResources().getString(com.fenrotor.mini.R.string.saving_files));
                break;
            case 9137:
                activity.enterVrViewMode();
                break;
            case 9138:
                activity.exitVrViewMode();
                activity.unlockOrientation(true);
                break;
            case 9132:
            case 9133:
                // The more-settings move of the file on show: to the SD card (9132) or the phone.
                activity.selectSingleItem(activity.galleryState2.countA);
                activity.galleryState2.offsetB = 6;
                activity.setBusyVisible(true);
                activity.sendAidMessage(msg.what == 9132 ? 9045 : 9046, 0);
                break;
            case 9135:
                activity.showAllWidgets(true);
                break;
            case 20493:
            case 20496:
            case 20494:
            case 20497:
                // The single view's move is done; the file has left this tab.
                activity.setBusyVisible(false);
                activity.galleryState2.offsetB = 0;
                closeSingleView();
                if (msg.what == 20494 || msg.what == 20497) {
                    activity.setMemoryFullPopupShown(true);
                }
                break;
            case 20511:
                // The photo is optimized (or the optimizing failed): show the file as it is now.
                activity.setOptimizingProgress(false);
                activity.setProtectLayoutVisible(false);
                activity.refreshGalleryItem(activity.galleryState2.countA);
                activity.setOptimizeButtonEnable(!activity.galleryState2.settings.isOptimized(activity.galleryState2.countA));
                break;
            case 32768:
                if (activity.modeMain.getCurrentMode() == 1059) {
                    closeSingleView();
                } else if (activity.modeMain.getCurrentMode() == 1056) {
                    // The player goes back to the live view screen that opened it.
                    activity.destroyVideoPlayer();
                    activity.modeMain.switchActivity(256, activity, LIVE_VIEW_CLASS);
                } else {
                    onBack();
                }
                break;
            case 12032:
                activity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case 8448:
                // Shooting-mode button: back to the live view screen.
                activity.modeMain.switchActivity(256, activity, LIVE_VIEW_CLASS);
                break;
            default:
                logMessage("UI message not handled: " + msg.what, 4);
                break;
        }
    }

    public void handleAidMessage(Message msg) {
        switch (msg.what) {
            case 20499:
                scanFolders();
                activity.sendUiMessage(20499, 0);
                break;
            case 9239:
                if (activity.getStoragePath() != null) {
                    activity.exitFlag = true;
                    activity.scanFor360Files(activity.getStoragePath() + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini", true, true);
                    activity.deleteNotExistFiles();
                    activity.exitFlag = false;
                    activity.sendUiMessage(20499, 0);
                }
                break;
            case 20501:
                saveSnapshot();
                break;
            case 20511:
                logMessage("optimize " + activity.optimizePhotoBlending(activity.galleryState2.countA), 3);
                activity.sendUiMessage(20511, 0);
                break;
            case 9001:
                deleteSelected();
                activity.sendUiMessage(9054, 0);
                break;
            case 9045:
                activity.movePhoneFilesToSdCard();
                break;
            case 9046:
                activity.moveSdFilesToPhone();
                break;
            default:
                logMessage("AID message not handled: " + msg.what, 4);
                break;
        }
    }

    /** Indexes the phone's folders (and the SD card's when there is one) into the media database. */
    private void scanFolders() {
        activity.busyFlag = true;
        // Rows of phone files that are gone are dropped right after the phone scan, whose
        // leftovers they are.
        if (activity.scanFor360Files(StoragePaths.mediaDirSlash, false, true) == 0) {
            activity.deleteNotExistFiles();
        }
        activity.scanPhoneFolderForEditFiles(StoragePaths.editDir, true);
        activity.busyFlag = false;
        activity.refreshStorageState();
        activity.ensureVideoThumbnails(activity.galleryState2.settings.getItemCount(), false);
        String sdPath = activity.getStoragePath();
        if (sdPath != null) {
            activity.galleryState2.title = sdPath;
            activity.exitFlag = true;
            if (activity.scanFor360Files(sdPath + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini", true, true) == 0) {
                activity.deleteNotExistFiles();
            }
            activity.exitFlag = false;
        }
    }

    /** Shows tab 1 (phone), 2 (SD card) or 3 (album) with its list, grid and scroll position. */
    private void reloadTab(int speed) {
        // The adapter may be an earlier gallery screen's; only this screen's grid has a position.
        if (((GridView) activity.findViewById(R.id.GV_ui_multiview_HeaderGridView)).getAdapter() != null) {
            activity.saveScrollPosition(activity.getFirstVisiblePosition());
        }
        if (activity.galleryState2.offsetB == 5 && speed != activity.galleryState2.speed) {
            activity.exitSelectionMode(true);
        }
        activity.galleryState2.speed = speed;
        if (speed != 3) {
            // The phone and SD tabs are the store location that the next opening restores.
            CameraSettings.setStoreLocation(speed - 1);
            PrefsProvider.getEditor(activity).putInt("storeLocation", speed - 1).apply();
        }
        activity.refreshStorageState();
        activity.releaseGridView();
        activity.initGridView();
        activity.setGridVisible(true);
        activity.updateNoFileView();
        activity.setOverlayVisible(activity.getStoragePath() != null);
        if (activity.galleryState2.speed == 3) {
            activity.setBottomBarVisible(false);
        }
    }

    private void setAllChecked(boolean checked) {
        if (activity.galleryState2.thumbAdapterA == null) {
            return;
        }
        for (int i = 0; i < activity.galleryState2.thumbAdapterA.getCount(); i++) {
            activity.galleryState2.thumbAdapterA.setChecked(i, checked);
        }
        activity.galleryState2.thumbAdapterA.notifyDataSetChanged();
        activity.updateSelectedCount(-1);
    }

    /** A date header selects its whole group, or clears it when all of it is selected. */
    private void selectGroup(int headerId) {
        int count = activity.galleryState2.thumbAdapterA.getCount();
        boolean allChecked = true;
        for (int i = 0; i < count; i++) {
            if (activity.galleryState2.thumbAdapterA.getHeaderId(i) == headerId
                    && !activity.galleryState2.thumbAdapterA.isItemChecked(i)) {
                allChecked = false;
            }
        }
        for (int i = 0; i < count; i++) {
            if (activity.galleryState2.thumbAdapterA.getHeaderId(i) == headerId) {
                activity.galleryState2.thumbAdapterA.setChecked(i, !allChecked);
            }
        }
        activity.galleryState2.thumbAdapterA.notifyDataSetChanged();
        activity.updateSelectedCount(-1);
    }

    /** Deletes the selected files, their video thumbnails and their database rows. */
    private void deleteSelected() {
        for (int i = 0; i < activity.galleryState2.frameIdsC.size(); i++) {
            int item = activity.galleryState2.frameIdsC.get(i);
            String path = activity.galleryState2.settings.getFilePath(item);
            logMessage("delete " + path, 3);
            if (activity.galleryState2.settings.getFileType(item) == 1) {
                String thumbnail = activity.galleryState2.settings.getThumbnailPath(item);
                if (thumbnail != null && new File(thumbnail).exists()) {
                    FileUtil.deleteMediaFile(thumbnail, activity);
                }
            }
            FileUtil.deleteMediaFile(path, activity);
            activity.galleryState.displayInfo.deleteFile(activity.galleryState2.settings.getFileName(item),
                    String.valueOf(activity.galleryState2.settings.getFileSize(item)));
        }
        activity.galleryState2.frameIdsC.clear();
    }

    private void finishMove(boolean notAllMoved) {
        activity.setBusyVisible(false);
        activity.galleryState2.offsetB = 5;
        activity.modeMain.unlockKeys(1024L);
        activity.exitSelectionMode(true);
        if (notAllMoved) {
            activity.setMemoryFullPopupShown(true);
        }
        reloadTab(activity.galleryState2.speed);
    }

    /** A tap on a grid item: the single view (mode 1059) of that item. */
    private void openSingleView(int index) {
        activity.galleryState2.countA = index;
        activity.missingFileHandled = false;
        activity.modeMain.setMode(1059, activity);
        activity.setPlayerLayoutVisible(true);
        activity.loadItem(index);
        activity.setInfoVisible(true, true, true);
    }

    /** The current item's image is loaded: a photo is shown through the 360 player, a video played. */
    private void showItem(int index, Bitmap bitmap) {
        if (index != activity.galleryState2.countA || bitmap == null
                || !ModeUtil.supportsLandscape(activity.modeMain.getCurrentMode())) {
            return;
        }
        activity.setProtectLayoutVisible(false);
        if (activity.galleryState2.settings.getFileType(index) == 1) {
            activity.playVideo(activity.galleryState2.settings.getFilePath(index));
        } else {
            activity.playPhoto();
            activity.updateFrame(bitmap, bitmap.getWidth(), bitmap.getHeight());
            activity.setOptimizeButtonEnable(!activity.galleryState2.settings.isOptimized(index));
        }
        activity.setTopLayoutVisible(true);
        activity.setBottomLayoutVisible(true);
    }

    /** Back from the single view to the grid. */
    private void closeSingleView() {
        // A missing file's own back (handleMissingFile) ends here too.
        activity.counter = 0;
        activity.setBlackScreenVisible(false);
        activity.saveVideoPosition();
        activity.destroyVideoPlayer();
        activity.cancelGalleryTasks();
        activity.setPlayerLayoutVisible(false);
        activity.modeMain.setMode(1040, activity);
        activity.modeMain.setKeyMask(1L | 1024L);
        activity.setProtectLayoutVisible(false);
        reloadTab(activity.galleryState2.speed);
    }

    /** Saves the 360 view on screen as a JPEG in the phone's media folder and indexes it. */
    private void saveSnapshot() {
        String path = StoragePaths.mediaDirSlash + "IMG_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        activity.recreateBitmap();
        if (activity.saveBitmap(path)) {
            FileUtil.scanMediaFile(activity, path);
            activity.scanFor360Files(StoragePaths.mediaDirSlash, false, true);
        }
        activity.sendUiMessage(20501, 0);
    }

    /** Back: leaves the share panel or the selection first; on the bare grid, press twice to quit. */
    private void onBack() {
        if (activity.counter == 1) {
            // A missing file was dropped (handleMissingFile): show the list without it.
            activity.counter = 0;
            activity.setBlackScreenVisible(false);
            reloadTab(activity.galleryState2.speed);
        } else if (activity.isShareLayoutVisible()) {
            activity.animateShareLayout(false);
        } else if (activity.galleryState2.offsetB == 5) {
            activity.exitSelectionMode(true);
        } else {
            activity.handleQuitPress();
        }
    }
}
