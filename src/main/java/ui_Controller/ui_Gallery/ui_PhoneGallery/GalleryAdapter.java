/*
 * Routes the gallery screen's message codes to the controller. handleMessage runs on the main
 * thread and drives views, selection, the viewer and sharing. handleAidMessage does file work on
 * the AID thread: scanning, deleting, moving, snapshots, optimizing and album copies. When that
 * work finishes, it posts a UI code with the result, and handleMessage handles that code. Both
 * methods act only through the controller instance they are given, reading and writing its
 * viewState, selectedIds, flags and modeMain. Key 1024 is locked while a long file job runs and is
 * unlocked when its result message arrives. viewerOpen is kept in step by openViewer and
 * closeViewer.
 */
package ui_Controller.ui_Gallery.ui_PhoneGallery;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.content.Intent;
import android.os.Message;
import android.widget.GridView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.fenrotor.mini.R;
import common.message.MessageBundle;
import GeneralFunction.media.MediaList;

import GeneralFunction.Logger;
import GeneralFunction.file.FileUtil;
import GeneralFunction.prefs.PrefsProvider;
import GeneralFunction.settings.CameraSettings;
import ui_Controller.CustomWidget.grid.adapter.ThumbnailGridAdapter;
import ui_Controller.config.StoragePaths;
import ui_Controller.ui_Liveview.UI_LiveViewController;

/**
 * The gallery screen's message handler. UI_PhoneGalleryController hands it every UI message (main
 * thread) and AID message (AID thread) it or its dialogs post, and this class answers each with the
 * controller's own methods. Work on files runs on the AID thread and reports back with a UI
 * message.
 */
public class GalleryAdapter {

    /**
     * The controller that every handler works through; it is set once in the constructor.
     */
    private final UI_PhoneGalleryController activity;
    /** The single view / player (mode 1059 or 1056) shows an item. */
    private boolean viewerOpen = false;
    /** The screen was opened as the player ("mode" 1056), not from the grid. */
    private boolean playerOnly = false;

    public GalleryAdapter(UI_PhoneGalleryController activity) {
        this.activity = activity;
    }

    /**
     * Every log line is tagged with the class name; this class uses level 4 for routine traces and
     * level 1 for failures.
     */
    private void logMessage(String message, int level) {
        Logger.log("GalleryAdapter", message, level);
    }

    /**
     * Switches on msg.what. Each case either updates views directly or hands work to the AID
     * thread with sendAidMessage, and that work's answer comes back as another code handled here.
     * Codes with no case are only logged.
     */
    public void handleMessage(Message msg) {
        // Traces each code in hex together with the current mode, so the log shows which screen
        // state received it.
        logMessage("UI 0x" + Integer.toHexString(msg.what) + " mode " + activity.modeMain.getCurrentMode(), 4);
        switch (msg.what) {
            case 12033:
                // The screen is laid out: build the views, then show the stored tab.
                activity.initUi();
                activity.restoreStoreLocation();
                activity.setBlackScreenVisible(false);
                // Grid taps and header taps check key 1024.
                activity.modeMain.unlockKeys(1024L);
                break;
            // The SD card state is checked again each time this code arrives. A video resumes only
            // when the viewer is open on a video item, so photos and the grid are left as they
            // are.
            case 12034:
                activity.checkSdCardState();
                if (viewerOpen && activity.viewState.mediaItems.isVideo(activity.viewState.currentItem)) {
                    // Back from the background: the video goes on where onPause left it (9097).
                    activity.startVideoIfAvailable();
                }
                break;
            case 20499:
                // The AID scan has indexed the folders. Before 12033 has built the views there is
                // nothing to refresh (12033 shows the indexed tab itself), and a selection being
                // made or moved keeps its grid.
                if (!activity.fullscreen || activity.viewState.gridMode != 0) {
                    break;
                }
                // Clears the scan indicator and the protect layer before the grid is rebuilt for
                // the tab that is already shown.
                activity.setScanningProgress(false);
                activity.setProtectLayoutVisible(false);
                reloadTab(activity.viewState.mediaTab);
                break;
            case 9239:
                // The SD card folders exist now: index the card too.
                activity.sendAidMessage(9239, 0);
                break;
            case 9040:
            case 9041:
            case 9042:
                // Codes 9040 to 9042 map to tabs 1 to 3 by subtracting 9039; for example, 9041 -
                // 9039 = 2, the SD tab.
                reloadTab(msg.what - 9039);
                break;
            case 9017:
            case 9018:
                // Select all / select none.
                setAllChecked(msg.what == 9017);
                break;
            case 9020:
                // The tapped header's id arrives under the bundle key "header id", and selectGroup
                // toggles every item under it.
                selectGroup(msg.getData().getInt("header id"));
                break;
            case 9001:
                // moveIds is read right after refreshSelectedItems, and the AID delete walks that
                // same list. When it is empty, nothing is sent and no keys are locked.
                activity.refreshSelectedItems();
                if (activity.viewState.moveIds.size() > 0) {
                    // Grid taps stay blocked by key 1024 and the protect layer until the 9054
                    // answer to the delete unlocks them.
                    activity.modeMain.lockKeys(1024L);
                    activity.setProtectLayoutVisible(true);
                    activity.sendAidMessage(9001, 0);
                }
                break;
            case 9045:
            case 9046:
                // The move dialog's OK: phone to SD card (9045) or back (9046).
                activity.refreshSelectedItems();
                // Grid mode 6 marks the move in progress, and it makes the 20499 handler skip its
                // refresh until finishMove sets MODE_SELECT again.
                activity.viewState.gridMode = 6;
                activity.modeMain.lockKeys(1024L);
                activity.setBusyVisible(true);
                // The same code is forwarded, so the AID side picks movePhoneFilesToSdCard for
                // 9045 or moveSdFilesToPhone for 9046.
                activity.sendAidMessage(msg.what, 0);
                break;
            // finishMove(false) rebuilds the grid without the memory-full popup.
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
                // Selection mode is left only when the grid is actually in MODE_SELECT; the tab is
                // reloaded either way.
                if (activity.viewState.gridMode == ThumbnailGridAdapter.MODE_SELECT) {
                    activity.exitSelectionMode(true);
                }
                reloadTab(activity.viewState.mediaTab);
                break;
            case 9053:
                // A thumbnail failed to load: index again, which drops rows whose file is gone.
                activity.sendAidMessage(20499, 0);
                break;
            case 9139:
                activity.handleMissingFile();
                break;
            case 32768:
                // onBack closes the innermost open layer, checking them in a fixed order.
                onBack();
                break;
            case 8965:
                // A grid item was tapped: the album tab opens it in the player mode (1056), the
                // phone and SD tabs in the single view (1059).
                openViewer(msg.getData().getInt("SelectIndex"), activity.viewState.mediaTab == 3 ? 1056 : 1059);
                break;
            case 9093:
            case 9124:
                // Both codes step by one; stepViewer ignores them when the viewer is closed or the
                // step would leave the list.
                stepViewer(-1);
                break;
            case 9094:
            case 9126:
                stepViewer(1);
                break;
            case 9100:
                // Swiped to another item: the scroller already shows it; its image reports again
                // (9099) now that the player is set for it.
                activity.viewState.currentItem = msg.getData().getInt("update index");
                showItem();
                activity.notifyGalleryPosition(activity.viewState.currentItem);
                break;
            case 9099:
                onImageLoaded(msg);
                break;
            case 9097:
                // The status arrives under the key "360PlayerStatus"; onPlayerStatus drops it
                // while no viewer is open.
                onPlayerStatus(msg.getData().getInt("360PlayerStatus"));
                break;
            case 8962:
                // A tap on the picture shows or hides the bars.
                if (viewerOpen && !activity.isMoreSettingVisible()) {
                    activity.showAllWidgets(!activity.viewState.barsVisible);
                }
                break;
            case 9092:
                // Drag <-> gyro (setDisplayMode: 1 gyro, else drag).
                activity.setDisplayMode(activity.viewState.displayMode == 1 ? 2 : 1);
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
                // Move the viewed file (more settings): phone to SD card (9132) or back (9133).
                activity.selectSingleItem(activity.viewState.currentItem);
                activity.modeMain.lockKeys(1024L);
                activity.setBusyVisible(true);
                // Maps 9132 to 9045 and 9133 to 9046.
                activity.sendAidMessage(msg.what == 9132 ? 9045 : 9046, 0);
                break;
            case 9135:
                activity.showAllWidgets(true);
                break;
            case 20493:
            case 20496:
                // finishSingleMove(false) closes the viewer and reloads the tab.
                finishSingleMove(false);
                break;
            case 20494:
            case 20497:
                finishSingleMove(true);
                break;
            case 20501:
                // A null path here means saveSnapshot did not write the file.
                onSnapshotSaved(msg.getData().getString("path"));
                break;
            case 20511:
                // onOptimized treats 0 as success and logs any other value.
                onOptimized(msg.getData().getInt("result"));
                break;
            case 20512:
                // Answer from saveToAlbum: the busy indicator is hidden and a toast reports the
                // "saved" flag.
                activity.setSavingFilesBusy(false);
                activity.showToast(activity.getString(msg.getData().getBoolean("saved")
                        ? R.string.viewer_saved_to_album : R.string.viewer_save_failed));
                break;
            case 12032:
                // The activity finishes and then the whole process is killed, so nothing after
                // this case runs in this process.
                activity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case 8975:
                // The share button (selection or single view) passed its checks: the share
                // targets of this tab (getShareTargets), or the chooser when "More" is the only one.
                activity.showSharePanel(activity.viewState.mediaTab);
                break;
            case 8972:
                // The comment panel's post button: Weibo (0), WeChat friend (1) or Moments (2).
                activity.hideKeyboardIfShown();
                activity.toggleShareLayout(false, -1);
                activity.setProtectLayoutVisible(true);
                activity.updateUploadProgress(true, 0);
                // selectedIndex 0 goes through sendShareRequest. Indexes 1 and 2 go through
                // shareToWechat, whose second argument is true only for index 1.
                if (activity.viewState.selectedIndex == 0) {
                    activity.sendShareRequest(true);
                } else {
                    activity.shareToWechat(true, activity.viewState.selectedIndex == 1);
                }
                break;
            case 8976:
                // The percentage arrives under the bundle key "percent", and the progress stays
                // visible.
                activity.updateUploadProgress(true, msg.getData().getInt("percent"));
                break;
            case 8981:
                // An upload starts (its percentage follows in 8976).
                activity.updateUploadProgress(true, 0);
                break;
            case 8977:
                endUpload(R.string.share_upload_done);
                break;
            case 8973:
                endUpload(R.string.share_upload_failed);
                break;
            case 8978:
                endUpload(R.string.share_upload_cancelled);
                break;
            case 8980:
                // Cancel on the upload progress: the running share's own cancel (its result is 8978).
                if (activity.viewState.selectedIndex == 0) {
                    activity.sendShareRequest(false);
                } else {
                    activity.shareToWechat(false, false);
                }
                break;
            case 8979:
                // Back from the share chooser or the Weibo sign-in.
                activity.setProtectLayoutVisible(false);
                break;
            case 0xF004:
                // Timer 4 of the share checks runs out.
                activity.dismissWarning();
                break;
            case 8448:
                // Shooting-mode button: back to the live view screen.
                activity.modeMain.switchActivity(256, activity, new Intent(activity, UI_LiveViewController.class));
                break;
            default:
                logMessage("UI message not handled: " + msg.what, 4);
                break;
        }
    }

    /**
     * Each case here does blocking file work on the AID thread. Most cases then post a UI code
     * (20499, 9054, 20501, 20511 or 20512) so the main thread can update views. 9045 and 9046 post
     * nothing from here.
     */
    public void handleAidMessage(Message msg) {
        switch (msg.what) {
            case 20499:
                scanFolders();
                // After a full scan, the UI side refreshes the shown tab, unless its views are not
                // built yet or the grid is in a selection or move mode.
                activity.sendUiMessage(20499, 0);
                break;
            case 9239:
                // Without an SD card path, nothing is scanned and no refresh is posted.
                if (activity.getStoragePath() != null) {
                    // exitFlag is raised only around an SD card scan and cleanup, both here and in
                    // scanFolders; the phone scan runs with it false.
                    activity.exitFlag = true;
                    activity.scanFor360Files(activity.getStoragePath() + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini", true, true);
                    // Here deleteNotExistFiles runs whatever the scan returns, unlike scanFolders,
                    // where it runs only after a 0 result.
                    activity.deleteNotExistFiles();
                    activity.exitFlag = false;
                    activity.sendUiMessage(20499, 0);
                }
                break;
            case 9001:
                deleteSelected();
                // 9054 follows the delete so the main thread unlocks key 1024, leaves selection
                // mode and rebuilds the tab.
                activity.sendUiMessage(9054, 0);
                break;
            case 9045:
                activity.movePhoneFilesToSdCard();
                break;
            case 9046:
                activity.moveSdFilesToPhone();
                break;
            case 20501:
                saveSnapshot();
                break;
            case 20511: {
                MessageBundle result = new MessageBundle(20511);
                // Optimizes whichever item is current when the AID thread reaches this line; the
                // int result travels under the key "result".
                result.putInt("result", activity.optimizePhotoBlending(activity.viewState.currentItem));
                activity.sendUiMessageEx(result, 0);
                break;
            }
            case 20512:
                saveToAlbum();
                break;
            default:
                logMessage("AID message not handled: " + msg.what, 4);
                break;
        }
    }

    /** Indexes the phone's folders (and the SD card's when there is one) into the media database. */
    private void scanFolders() {
        // busyFlag is held only during the two phone folder scans and is dropped before the
        // storage state and thumbnails are refreshed.
        activity.busyFlag = true;
        // Rows of phone files that are gone are dropped right after the phone scan, whose
        // leftovers they are.
        if (activity.scanFor360Files(StoragePaths.mediaDirSlash, false, true) == 0) {
            activity.deleteNotExistFiles();
        }
        activity.scanPhoneFolderForEditFiles(StoragePaths.editDir, true);
        activity.busyFlag = false;
        activity.refreshStorageState();
        // Video thumbnails are ensured for the list's current item count after the phone scans and
        // before any SD card scan.
        activity.ensureVideoThumbnails(activity.viewState.mediaItems.getItemCount(), false);
        String sdPath = activity.getStoragePath();
        if (sdPath != null) {
            // sdCardPath changes only when a card path is found, so without a card the last stored
            // path stays.
            activity.viewState.sdCardPath = sdPath;
            activity.exitFlag = true;
            if (activity.scanFor360Files(sdPath + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini", true, true) == 0) {
                activity.deleteNotExistFiles();
            }
            activity.exitFlag = false;
        }
    }

    /** Shows tab 1 (phone), 2 (SD card) or 3 (album) with its list, grid and scroll position. */
    private void reloadTab(int tab) {
        // The adapter may be an earlier gallery screen's; only this screen's grid has a position.
        if (((GridView) activity.findViewById(R.id.GV_ui_multiview_HeaderGridView)).getAdapter() != null) {
            activity.saveScrollPosition(activity.getFirstVisiblePosition());
        }
        // Switching to a different tab leaves selection mode; reloading the same tab keeps the
        // selection.
        if (activity.viewState.gridMode == ThumbnailGridAdapter.MODE_SELECT && tab != activity.viewState.mediaTab) {
            activity.exitSelectionMode(true);
        }
        // The tab is recorded before the storage state and grid below are rebuilt.
        activity.viewState.mediaTab = tab;
        if (tab != 3) {
            // The phone and SD tabs are the store location that the next opening restores.
            CameraSettings.setStoreLocation(tab - 1);
            // The phone tab (1) is saved as 0 and the SD tab (2) as 1, both in CameraSettings and
            // in preferences under "storeLocation".
            PrefsProvider.getEditor(activity).putInt("storeLocation", tab - 1).apply();
        }
        activity.refreshStorageState();
        // The old grid is released before initGridView builds a new one for the tab.
        activity.releaseGridView();
        activity.initGridView();
        activity.setGridVisible(true);
        activity.updateNoFileView();
        // The overlay is shown only while an SD card path exists.
        activity.setOverlayVisible(activity.getStoragePath() != null);
        if (activity.viewState.mediaTab == 3) {
            // The album tab hides the bottom bar; the other tabs leave it as it was.
            activity.setBottomBarVisible(false);
        }
        // In mode 1056, with the viewer closed and at least one item, item 0 is opened. Nothing in
        // this class sets playerOnly back to false, so it stays true for this adapter.
        if (activity.modeMain.getCurrentMode() == 1056 && !viewerOpen
                && activity.viewState.mediaItems.getItemCount() > 0) {
            // Opened as the player ("mode" 1056): it shows the newest item of the tab.
            playerOnly = true;
            openViewer(0, 1056);
        }
    }

    /**
     * Checks or unchecks every grid item and rebuilds selectedIds from empty; with no adapter yet,
     * it does nothing. For example, select all on 4 items where only item 2 is share restricted
     * leaves selectedIds as [2]; select none leaves it empty.
     */
    private void setAllChecked(boolean checked) {
        if (activity.viewState.thumbnailAdapter == null) {
            return;
        }
        activity.selectedIds.clear();
        for (int i = 0; i < activity.viewState.thumbnailAdapter.getCount(); i++) {
            activity.viewState.thumbnailAdapter.setChecked(i, checked);
            if (checked && activity.viewState.thumbnailAdapter.isShareRestricted(i)) {
                activity.selectedIds.add(i);
            }
        }
        activity.viewState.thumbnailAdapter.notifyDataSetChanged();
        activity.updateSelectedCount(-1);
    }

    /** A date header selects its whole group, or clears it when all of it is selected. */
    private void selectGroup(int headerId) {
        // The first pass decides whether every item under the header is checked, and the second
        // sets them all to the opposite. For example, a header over items 3, 4 and 5 with item 4
        // unchecked gives allChecked false, so all three become checked.
        int count = activity.viewState.thumbnailAdapter.getCount();
        boolean allChecked = true;
        for (int i = 0; i < count; i++) {
            if (activity.viewState.thumbnailAdapter.getHeaderId(i) == headerId
                    && !activity.viewState.thumbnailAdapter.isItemChecked(i)) {
                allChecked = false;
            }
        }
        for (int i = 0; i < count; i++) {
            if (activity.viewState.thumbnailAdapter.getHeaderId(i) == headerId) {
                activity.viewState.thumbnailAdapter.setChecked(i, !allChecked);
                // Each group index is removed before it may be added back, so it never appears
                // twice. Integer.valueOf makes remove take the value, not a list position.
                activity.selectedIds.remove(Integer.valueOf(i));
                if (!allChecked && activity.viewState.thumbnailAdapter.isShareRestricted(i)) {
                    activity.selectedIds.add(i);
                }
            }
        }
        activity.viewState.thumbnailAdapter.notifyDataSetChanged();
        activity.updateSelectedCount(-1);
    }

    /** Deletes the selected files, their video thumbnails and their database rows. */
    private void deleteSelected() {
        // Walks moveIds, which refreshSelectedItems filled on the main thread before 9001 was
        // sent, and empties it at the end.
        for (int i = 0; i < activity.viewState.moveIds.size(); i++) {
            int item = activity.viewState.moveIds.get(i);
            String path = activity.viewState.mediaItems.getFilePath(item);
            logMessage("delete " + path, 3);
            // Items of file type 1 also have their thumbnail file deleted, when a path is given
            // and the file exists.
            if (activity.viewState.mediaItems.getFileType(item) == 1) {
                String thumbnail = activity.viewState.mediaItems.getThumbnailPath(item);
                if (thumbnail != null && new File(thumbnail).exists()) {
                    FileUtil.deleteMediaFile(thumbnail, activity);
                }
            }
            FileUtil.deleteMediaFile(path, activity);
            // The database row is matched by file name together with the file size as a string.
            activity.galleryState.mediaInfo.deleteFile(activity.viewState.mediaItems.getFileName(item),
                    String.valueOf(activity.viewState.mediaItems.getFileSize(item)));
        }
        activity.viewState.moveIds.clear();
    }

    /**
     * Puts the grid back to MODE_SELECT so that exitSelectionMode leaves selection, then unlocks
     * key 1024 and rebuilds the tab. notAllMoved also raises the memory-full popup before the
     * rebuild.
     */
    private void finishMove(boolean notAllMoved) {
        activity.setBusyVisible(false);
        activity.viewState.gridMode = ThumbnailGridAdapter.MODE_SELECT;
        activity.modeMain.unlockKeys(1024L);
        activity.exitSelectionMode(true);
        if (notAllMoved) {
            activity.setMemoryFullPopupShown(true);
        }
        reloadTab(activity.viewState.mediaTab);
    }

    /** Back: leaves the share panel or the selection first; on the bare grid, press twice to quit. */
    private void onBack() {
        // The order of the branches sets what back closes first: the more-settings panel, then the
        // viewer, then the missing-file screen, share layout and selection. The quit press is
        // reached only on the bare grid.
        if (viewerOpen && activity.isMoreSettingVisible()) {
            activity.setMoreSettingVisible(false);
            activity.showAllWidgets(true);
            activity.setProtectLayoutVisible(false);
            // The key mask becomes 1 | 1024 = 1025, the same mask closeViewer sets.
            activity.modeMain.setKeyMask(1L | 1024L);
        } else if (viewerOpen && playerOnly) {
            // The player goes back to the live view screen that opened it.
            activity.destroyVideoPlayer();
            activity.modeMain.switchActivity(256, activity, new Intent(activity, UI_LiveViewController.class));
        } else if (viewerOpen) {
            closeViewer();
            // counter 1 is the same missing-file state as the branch below; it is cleared here as
            // the viewer closes.
            if (activity.counter == 1) {
                activity.counter = 0;
                activity.setBlackScreenVisible(false);
            }
            reloadTab(activity.viewState.mediaTab);
        } else if (activity.counter == 1) {
            // A missing file was dropped (handleMissingFile): show the list without it.
            activity.counter = 0;
            activity.setBlackScreenVisible(false);
            reloadTab(activity.viewState.mediaTab);
        } else if (activity.isShareLayoutVisible()) {
            activity.animateShareLayout(false);
        } else if (activity.viewState.gridMode == ThumbnailGridAdapter.MODE_SELECT) {
            activity.exitSelectionMode(true);
        } else {
            activity.handleQuitPress();
        }
    }

    /** The upload is over: its progress goes, the outcome is shown. */
    private void endUpload(int outcome) {
        // Hides the progress and the protect layer, then shows the string resource given as
        // outcome.
        activity.updateUploadProgress(false, 0);
        activity.setProtectLayoutVisible(false);
        activity.showToast(activity.getString(outcome));
    }

    /** Opens item index full screen in the 360 viewer, in mode 1059 (single view) or 1056 (player). */
    private void openViewer(int index, int mode) {
        // The mode is set before anything loads. viewerOpen must be true before showItem, because
        // image (9099) and player (9097) messages are ignored while it is false.
        activity.modeMain.setMode(mode, activity);
        activity.viewState.currentItem = index;
        viewerOpen = true;
        activity.missingFileHandled = false;
        activity.setPlayerLayoutVisible(true);
        activity.enableVideoPlayer();
        // loadItem gets the index, and showItem then plays whatever currentItem holds, which was
        // set just above.
        activity.loadItem(index);
        showItem();
    }

    /** Previous (-1) or next (1) item, when there is one. */
    private void stepViewer(int step) {
        // For example, with 5 items and currentItem 4, step 1 gives 5, which is out of range, so
        // nothing changes.
        int index = activity.viewState.currentItem + step;
        if (!viewerOpen || index < 0 || index >= activity.viewState.mediaItems.getItemCount()) {
            return;
        }
        activity.viewState.currentItem = index;
        showItem();
        activity.notifyGalleryPosition(index);
    }

    /** Plays the current item: a photo waits for its image (9099), a video plays its file. */
    private void showItem() {
        int index = activity.viewState.currentItem;
        MediaList list = activity.viewState.mediaItems;
        activity.setMoreSettingVisible(false);
        // The previous item's player is torn down before the new item starts, when the controller
        // reports it can be.
        if (activity.canDestroyVideoPlayer()) {
            activity.destroyVideoPlayer();
        }
        // finished is cleared for the new item; onPlayerStatus sets it again on status 3.
        activity.viewState.finished = false;
        if (list.isVideo(index)) {
            activity.playVideo(list.getFilePath(index));
            activity.showAllWidgets(true);
        } else {
            // The optimize button is enabled only for photos not yet optimized.
            activity.setOptimizeButtonEnable(!list.isOptimized(index));
            // The bars come up with the image (updateFrame shows them when hidden).
            activity.viewState.barsVisible = false;
            activity.playPhoto();
        }
        // The top buttons follow the item's file type and whether it is a local file, for photos
        // and videos alike.
        activity.updateTopLayoutButtons(list.getFileType(index), list.isLocalFile(index));
    }

    /** The current item's image is decoded: it becomes the player's frame. */
    private void onImageLoaded(Message msg) {
        int index = msg.getData().getInt("update index");
        MessageBundle bundle = new MessageBundle(msg);
        MessageBundle.BitmapValue value = bundle.getObject("update bitmap");
        // The bundle is read before this check. An image for an item the viewer has already left,
        // or one arriving after it closed, is dropped by comparing its index to currentItem.
        if (!viewerOpen || index != activity.viewState.currentItem) {
            return;
        }
        // Only a Bitmap value is used; null or any other type leaves the frame as it was.
        if (value != null && value.getValue() instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) value.getValue();
            activity.updateFrame(bitmap, bitmap.getWidth(), bitmap.getHeight());
        }
        // The protect layer stays up when the item's file no longer exists on disk.
        if (new File(activity.viewState.mediaItems.getFilePath(index)).exists()) {
            activity.setProtectLayoutVisible(false);
        }
    }

    /** The 360 player's state (SphericalVideoPlayer: 2 playing, 3 played to the end). */
    private void onPlayerStatus(int status) {
        if (!viewerOpen) {
            return;
        }
        // prepared marks a pending resume. It is cleared before the seek, so a later status 2
        // plays on without seeking again.
        if (status == 2 && activity.viewState.prepared) {
            // Playing again after a pause: back to where it was (saveVideoPosition).
            activity.viewState.prepared = false;
            activity.seekToPosition(activity.viewState.videoPosition);
        } else if (status == 3) {
            activity.viewState.finished = true;
            // On status 3 the video is rewound and the bars are shown; other statuses do nothing.
            activity.seekToStart();
            activity.showAllWidgets(true);
        }
    }

    /** Back to the grid (mode 1040) from the viewer. */
    private void closeViewer() {
        // viewerOpen is cleared first, so image and player messages that arrive during the
        // teardown are ignored.
        viewerOpen = false;
        if (activity.viewState.playerViewMode == 1) {
            // Leaving in VR view: VR goes off with it.
            activity.setMoreSettingVrSwitch(false);
            activity.exitVrViewMode();
        }
        activity.destroyVideoPlayer();
        activity.cancelGalleryTasks();
        activity.setMoreSettingVisible(false);
        activity.showAllWidgets(false);
        activity.setPlayerLayoutVisible(false);
        activity.setProtectLayoutVisible(false);
        // The grid is forced back to sensor portrait, then mode 1040 and the 1 | 1024 key mask are
        // restored.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        activity.modeMain.setMode(1040, activity);
        activity.modeMain.setKeyMask(1L | 1024L);
    }

    /** The viewed file was moved to the other storage: it leaves this tab, so back to the grid. */
    private void finishSingleMove(boolean notMoved) {
        activity.setBusyVisible(false);
        activity.modeMain.unlockKeys(1024L);
        // When the file was not moved, the viewer stays open on it with its bars and the
        // memory-full popup. Otherwise it closes and the tab reloads without the file.
        if (notMoved) {
            activity.showAllWidgets(true);
            activity.setMemoryFullPopupShown(true);
            return;
        }
        closeViewer();
        reloadTab(activity.viewState.mediaTab);
    }

    /** AID: the view on screen saved as a JPEG in the album folder, indexed; its path goes back in 20501. */
    private void saveSnapshot() {
        // The name has one-second resolution in Locale.US digits, so two snapshots within the same
        // second get the same name.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String path = StoragePaths.editDir + name + ".jpg";
        boolean saved = false;
        // Without a video bitmap, nothing is written and saved stays false, so the UI receives a
        // null path.
        if (activity.getVideoBitmap() != null) {
            new File(StoragePaths.editDir).mkdirs();
            activity.recreateBitmap();
            // Written under a temporary name first: the scan drops gallery-named .tmp files.
            saved = activity.saveBitmap(StoragePaths.editDir + name + ".tmp")
                    && new File(StoragePaths.editDir + name + ".tmp").renameTo(new File(path));
        }
        // Only on success is the new file scanned into the media store and the album folder
        // re-indexed.
        if (saved) {
            FileUtil.scanMediaFile(activity, path);
            activity.scanPhoneFolderForEditFiles(StoragePaths.editDir, true);
            activity.refreshStorageState();
        }
        MessageBundle result = new MessageBundle(20501);
        // A null path tells onSnapshotSaved the snapshot failed.
        result.putString("path", saved ? path : null);
        activity.sendUiMessageEx(result, 0);
    }

    private void onSnapshotSaved(String path) {
        // Main-thread side of 20501: the protect layer goes and the bottom controls are disabled
        // before either toast.
        activity.setProtectLayoutVisible(false);
        activity.setBottomControlsEnabled(false);
        if (path != null) {
            activity.showImageToast(path, activity.getString(R.string.viewer_snapshot_saved));
        } else {
            activity.showToast(activity.getString(R.string.viewer_snapshot_failed));
        }
    }

    private void onOptimized(int result) {
        // On 0 the item is refreshed and the optimize button is read from its new state. Any other
        // code is logged at level 1 and shown as a toast.
        activity.setOptimizingProgress(false);
        activity.setProtectLayoutVisible(false);
        if (result == 0) {
            activity.refreshGalleryItem(activity.viewState.currentItem);
            activity.setOptimizeButtonEnable(!activity.viewState.mediaItems.isOptimized(activity.viewState.currentItem));
        } else {
            logMessage("optimize failed: " + result, 1);
            activity.showToast(activity.getString(R.string.viewer_optimize_failed));
        }
    }

    /** AID: a copy of the viewed file into the album folder (My Album tab). */
    private void saveToAlbum() {
        // The target keeps the source's file name inside the album folder. The path is read from
        // currentItem at the moment the AID thread gets here.
        String path = activity.viewState.mediaItems.getFilePath(activity.viewState.currentItem);
        boolean saved = false;
        // Any exception from mkdirs through re-indexing leaves saved false; steps already done are
        // not undone.
        try {
            new File(StoragePaths.editDir).mkdirs();
            String target = StoragePaths.editDir + new File(path).getName();
            FileUtil.copyFile(path, target);
            FileUtil.scanMediaFile(activity, target);
            activity.scanPhoneFolderForEditFiles(StoragePaths.editDir, true);
            activity.refreshStorageState();
            saved = true;
        } catch (Exception e) {
            logMessage("save to album: " + e, 1);
        }
        MessageBundle result = new MessageBundle(20512);
        // 20512 carries only the flag; the main thread turns it into a toast.
        result.putBoolean("saved", saved);
        activity.sendUiMessageEx(result, 0);
    }
}
