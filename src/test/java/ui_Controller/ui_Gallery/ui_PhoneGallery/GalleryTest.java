/*
 * End-to-end Robolectric tests of UI_PhoneGalleryController as it runs. Each test writes real
 * files into the StoragePaths folders and builds the activity with open. It waits until the scan
 * has indexed the files and the thumbnail adapter shows the expected count. Then it drives the
 * screen's grid listeners, buttons, UI messages, tabs and lifecycle, and checks the view state,
 * the files on disk and the rows in the media index. setUp grants the storage permission and
 * empties the media and edit folders, so no test sees another's files. waitFor advances the main
 * looper's clock while real threads run, and fails with a state dump on timeout. longPress and tap
 * reach the screen's private listeners through reflection.
 */
package ui_Controller.ui_Gallery.ui_PhoneGallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.GridView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import com.fenrotor.mini.R;
import common.message.MessageBundle;
import ui_Controller.config.StoragePaths;

/** The gallery grid as the app runs it: real files in the phone folders, the real activity. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private UI_PhoneGalleryController gallery;
    private org.robolectric.android.controller.ActivityController<UI_PhoneGalleryController> screen;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting storage before each test lets the scan run on open; one test denies it again
        // afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folders are created first because listFiles returns null for a missing folder, and
        // the loop below would throw.
        new File(StoragePaths.mediaDir).mkdirs();
        new File(StoragePaths.editDir).mkdirs();
        for (String dir : new String[] {StoragePaths.mediaDir, StoragePaths.editDir}) {
            // Deletes only the top-level entries of each folder; a folder that is not empty would
            // not be removed by delete.
            for (File f : new File(dir).listFiles()) {
                f.delete();
            }
        }
    }

    /** A 2:1 (360) JPEG named like the camera names them. */
    private static File photo(String name) throws Exception {
        File f = new File(StoragePaths.mediaDirSlash + name);
        // Always 64×32, so every photo has the same 2:1 shape; the name decides its date and
        // therefore its sort order.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** Runs the main looper (and its delayed messages) until done holds; AID work runs meanwhile. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round advances looper time by 50 ms, which runs delayed messages, and sleeps 10 ms
        // of real time so worker threads can progress. That gives up to 500 rounds: about 25 s of
        // looper time and at least 5 s of real time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // On timeout the message reports gridMode, the adapter count (-1 when there is no adapter)
        // and busyFlag, to show where the screen stopped. It is empty when there is no gallery
        // yet.
        assertTrue(gallery == null ? "" : "gridMode " + gallery.viewState.gridMode + " count "
                + (gallery.viewState.thumbnailAdapter == null ? -1 : gallery.viewState.thumbnailAdapter.getCount())
                + " busy " + gallery.busyFlag, done.getAsBoolean());
    }

    /** Rows in the media index. */
    private long rows() {
        // Counts rows in the "media" table directly, so it checks the index separately from what
        // the adapter shows.
        return android.database.DatabaseUtils.queryNumEntries(gallery.galleryState.mediaInfo.getDatabase(), "media");
    }


    /** Opens the gallery and waits until the phone tab shows its items, indexed by the AID scan. */
    private void open(int items) throws InterruptedException {
        // setup() runs the activity through create, start and resume, which starts the screen's
        // own storage scan.
        screen = Robolectric.buildActivity(UI_PhoneGalleryController.class).setup();
        gallery = screen.get();
        // Waits for an adapter that exists, a screen that is not busy and an exact count, so
        // open(0) also waits for an empty adapter rather than a missing one.
        waitFor(() -> gallery.viewState.thumbnailAdapter != null && !gallery.busyFlag
                && gallery.viewState.thumbnailAdapter.getCount() == items);
    }

    @Test
    public void opensAndShowsThePhoneMediaByDate() throws Exception {
        // Two of the names share a day and the third is earlier, giving two date groups.
        photo("IMG_20240102_030405.jpg");
        photo("IMG_20240102_101010.jpg");
        photo("IMG_20231224_080000.jpg");
        // A non-media file in the same folder must not be indexed, which keeps the count and the
        // rows at 3.
        new File(StoragePaths.mediaDirSlash + "notes.txt").createNewFile();
        open(3);
        assertEquals(1040, gallery.modeMain.getCurrentMode());
        assertEquals(3, rows());
        assertEquals(3, gallery.viewState.thumbnailAdapter.getCount());
        // newest first, two date groups
        assertEquals("IMG_20240102_101010.jpg", gallery.viewState.mediaItems.getFileName(0));
        // Position 2, the photo from the earlier day, falls under header 1, the second group.
        assertEquals(1, gallery.viewState.mediaItems.getHeaderIndex(2));
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.LL_ui_multiview_NoFileLayout).getVisibility());
    }

    private GridView grid() {
        return (GridView) gallery.findViewById(R.id.GV_ui_multiview_HeaderGridView);
    }

    /** The screen's own grid listeners (the grid view hands them list positions, headers left out). */
    private void longPress(int position) throws Exception {
        // The listeners are private fields, so reflection fetches them. The test passes the same
        // number as both position and id, because the grid hands them list positions with headers
        // left out.
        java.lang.reflect.Field f = UI_PhoneGalleryController.class.getDeclaredField("itemLongClickListener");
        f.setAccessible(true);
        ((android.widget.AdapterView.OnItemLongClickListener) f.get(gallery)).onItemLongClick(grid(), null, position, position);
    }

    private void tap(int position) throws Exception {
        java.lang.reflect.Field f = UI_PhoneGalleryController.class.getDeclaredField("itemClickListener");
        f.setAccessible(true);
        ((android.widget.AdapterView.OnItemClickListener) f.get(gallery)).onItemClick(grid(), null, position, position);
    }

    /**
     * Looks up a position by file name, returning -1 if the name is absent. Tests use it because
     * positions depend on date sorting.
     */
    private int indexOf(String name) {
        for (int i = 0; i < gallery.viewState.mediaItems.getItemCount(); i++) {
            if (name.equals(gallery.viewState.mediaItems.getFileName(i))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void anEmptyPhoneShowsTheNoFilesView() throws Exception {
        open(0);
        assertEquals(0, gallery.viewState.thumbnailAdapter.getCount());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.LL_ui_multiview_NoFileLayout).getVisibility());
    }

    @Test
    public void hidingTheKeyboardWithNoViewFocused() throws Exception {
        open(0);
        // Nothing has focus after opening; hideKeyboard must handle a null current focus, and the
        // test passes if it does not throw.
        assertEquals(null, gallery.getCurrentFocus());
        gallery.hideKeyboard();
    }

    @Test
    public void tabsSwitchTheListAndTheLastStoreTabIsKept() throws Exception {
        photo("IMG_20240102_030405.jpg");
        // One file goes in the edit folder, which the third tab lists; mediaTab is one more than
        // the tab index in these tests.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", new File(StoragePaths.editDir + "Mini360_Edit_1.jpg"));
        open(1);
        android.support.design.widget.TabLayout tabs = gallery.findViewById(R.id.TL_ui_multiview_HeaderTabLayout);
        // no SD card: its tab is hidden
        assertEquals(View.GONE, ((android.view.ViewGroup) tabs.getChildAt(0)).getChildAt(1).getVisibility());
        tabs.getTabAt(2).select();
        waitFor(() -> gallery.viewState.mediaTab == 3);
        assertEquals(1, gallery.viewState.thumbnailAdapter.getCount());
        assertEquals("Mini360_Edit_1.jpg", gallery.viewState.mediaItems.getFileName(0));
        tabs.getTabAt(0).select();
        waitFor(() -> gallery.viewState.mediaTab == 1);
        assertEquals("IMG_20240102_030405.jpg", gallery.viewState.mediaItems.getFileName(0));
        // Coming back to the phone tab stores storeLocation 0; choosing the card tab stores 1 in a
        // later test.
        assertEquals(0, GeneralFunction.prefs.PrefsProvider.getPreferences(gallery).getInt("storeLocation", -1));
    }

    @Test
    public void selectionByLongPressTapHeaderAllNoneAndCancel() throws Exception {
        photo("IMG_20240102_030405.jpg");
        photo("IMG_20240102_101010.jpg");
        photo("IMG_20231224_080000.jpg");
        open(3);
        // A long press switches the grid to selection mode (gridMode 5), shows the selection bar
        // and checks the pressed item.
        longPress(0);
        assertEquals(5, gallery.viewState.gridMode);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.LL_ui_multiview_NormalTopLayout).getVisibility());
        assertEquals(1, gallery.viewState.thumbnailAdapter.getSelectedCount());
        // In selection mode a tap toggles the item, so tapping the only checked one brings the
        // count back to 0.
        tap(0);
        assertEquals(0, gallery.viewState.thumbnailAdapter.getSelectedCount());
        // the header of the newer day selects its two files
        MessageBundle header = new MessageBundle(9020);
        header.putInt("header id", (int) gallery.viewState.thumbnailAdapter.getHeaderId(0));
        gallery.sendUiMessageEx(header, 0);
        waitFor(() -> gallery.viewState.thumbnailAdapter.getSelectedCount() == 2);
        assertFalse(gallery.viewState.thumbnailAdapter.isItemChecked(2));
        assertTrue(((android.widget.TextView) gallery.findViewById(R.id.TV_ui_multiview_SelectCount)).getText().toString().contains("2"));
        // The select-all button toggles: the first click checks all 3 items, the second clears
        // them.
        gallery.findViewById(R.id.IB_ui_multiview_selectAll).performClick();
        waitFor(() -> gallery.viewState.thumbnailAdapter.getSelectedCount() == 3);
        gallery.findViewById(R.id.IB_ui_multiview_selectAll).performClick();
        waitFor(() -> gallery.viewState.thumbnailAdapter.getSelectedCount() == 0);
        tap(1);
        // Cancel, with one item checked, leaves selection mode, clears the checks and hides the
        // selection bar.
        gallery.findViewById(R.id.IB_ui_multiview_btnCancel).performClick();
        waitFor(() -> gallery.viewState.gridMode == 0);
        assertEquals(0, gallery.viewState.thumbnailAdapter.getSelectedCount());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.LL_ui_multiview_NormalTopLayout).getVisibility());
    }

    /** A video whose thumbnail can't be made bars sharing (and moving) only while it is checked. */
    @Test
    public void anItemWithoutThumbnailBarsSharingOnlyWhileChecked() throws Exception {
        photo("IMG_20240102_030405.jpg");
        File video = new File(StoragePaths.mediaDirSlash + "VID_20240106_030405.mp4");
        // Four bytes with shadowed size and duration make it indexable as a video. Its name sorts
        // it before the photo, so the video is position 0.
        java.nio.file.Files.write(video.toPath(), new byte[] {0, 0, 0, 24});
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        open(2);
        // the failed thumbnail starts one index again; let it settle
        long start = System.currentTimeMillis();
        // Waits at least a second, since a failed thumbnail starts its load again, and until
        // position 0 is marked restricted.
        waitFor(() -> System.currentTimeMillis() - start > 1000 && gallery.viewState.thumbnailAdapter.isShareRestricted(0));
        View share = gallery.findViewById(R.id.IB_ui_multiview_btnShareTab);
        // Only the photo is checked, so sharing stays enabled; adding the video by tap disables
        // it.
        longPress(1);
        assertTrue(share.isEnabled());
        tap(0);
        assertFalse(share.isEnabled());
        gallery.findViewById(R.id.IB_ui_multiview_btnCancel).performClick();
        waitFor(() -> gallery.viewState.gridMode == 0);
        longPress(1);
        assertTrue(share.isEnabled());
        gallery.findViewById(R.id.IB_ui_multiview_selectAll).performClick();
        waitFor(() -> gallery.viewState.thumbnailAdapter.getSelectedCount() == 2);
        // Select-all includes the video, so sharing is disabled again.
        assertFalse(share.isEnabled());
        gallery.findViewById(R.id.IB_ui_multiview_selectAll).performClick();
        waitFor(() -> gallery.viewState.thumbnailAdapter.getSelectedCount() == 0);
        tap(1);
        // With the selection cleared and only the photo checked, sharing is enabled once more.
        assertTrue(share.isEnabled());
        // the video's date header checks it too
        MessageBundle header = new MessageBundle(9020);
        // The header of position 0 covers the video's day and adds the video to the photo already
        // checked, making 2 and barring sharing.
        header.putInt("header id", (int) gallery.viewState.thumbnailAdapter.getHeaderId(0));
        gallery.sendUiMessageEx(header, 0);
        waitFor(() -> gallery.viewState.thumbnailAdapter.getSelectedCount() == 2);
        assertFalse(share.isEnabled());
    }

    @Test
    public void deleteRemovesFilesThumbnailsAndRows() throws Exception {
        File keep = photo("IMG_20240102_030405.jpg");
        File gone = photo("IMG_20240103_030405.jpg");
        File video = new File(StoragePaths.mediaDirSlash + "VID_20240104_030405.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[] {0, 0, 0, 24});
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // A thumbnail is made ahead of time at the path FileUtil gives, so the test can check that
        // deletion removes it as well.
        File thumbnail = new File(GeneralFunction.file.FileUtil.getThumbnailPath(video.getAbsolutePath()));
        thumbnail.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", thumbnail);
        open(3);
        // Positions come from indexOf because the order depends on the dates in the names.
        longPress(indexOf(video.getName()));
        tap(indexOf(gone.getName()));
        gallery.findViewById(R.id.IB_ui_multiview_btnDeleteTab).performClick();
        // The delete is done once the grid is back in normal mode with only the kept photo.
        waitFor(() -> gallery.viewState.gridMode == 0 && gallery.viewState.thumbnailAdapter != null
                && gallery.viewState.thumbnailAdapter.getCount() == 1);
        assertFalse(video.exists());
        assertFalse(gone.exists());
        assertFalse(thumbnail.exists());
        assertTrue(keep.exists());
        assertEquals(1, rows());
    }

    @Test
    public void moveToTheSdCardAfterTheDialog() throws Exception {
        // The app's external files folder stands for a mounted SD card (Logger.getSdCardPath).
        for (File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageRemovable(dir, true);
            ShadowEnvironment.setExternalStorageState(dir, android.os.Environment.MEDIA_MOUNTED);
        }
        File moved = photo("IMG_20240102_030405.jpg");
        photo("IMG_20240103_030405.jpg");
        open(2);
        longPress(indexOf(moved.getName()));
        gallery.findViewById(R.id.IB_ui_multiview_btnMoveTab).performClick();
        // The right button of the dialog that the move button opens confirms the move.
        ShadowDialog.getLatestDialog().findViewById(R.id.B_DialogRightButton).performClick();
        waitFor(() -> gallery.viewState.gridMode == 0 && gallery.viewState.thumbnailAdapter != null
                && gallery.viewState.thumbnailAdapter.getCount() == 1);
        assertFalse(moved.exists());
        // The moved file must now exist under this folder path on the card and no longer in the
        // phone folder.
        assertTrue(new File(gallery.viewState.sdCardPath + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini/" + moved.getName()).exists());
        // Sets the card tab directly and refreshes, so the card's list is read without clicking a
        // tab.
        gallery.viewState.mediaTab = 2;
        gallery.refreshStorageState();
        assertEquals(moved.getName(), gallery.viewState.mediaItems.getFileName(0));
    }

    @Test
    public void backPressedTwiceQuits() throws Exception {
        open(0);
        // The first back press only shows a toast and keeps the screen open; the second finishes
        // it and kills the process, which ShadowProcess records.
        gallery.onBackPressed();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(gallery.isFinishing());
        gallery.onBackPressed();
        waitFor(() -> gallery.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theShootingButtonOpensTheLiveView() throws Exception {
        open(0);
        gallery.findViewById(R.id.IB_ui_ShootingModeButton).performClick();
        waitFor(() -> gallery.isFinishing());
        // Finishing happens together with starting the live view screen, whose class name is
        // checked here.
        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals("ui_Controller.ui_Liveview.UI_LiveViewController", next.getComponent().getClassName());
    }

    @Test
    public void aMissingFileIsDroppedFromTheViewAndTheIndex() throws Exception {
        photo("IMG_20240102_030405.jpg");
        File missing = photo("IMG_20240103_030405.jpg");
        open(2);
        // The file is deleted after indexing, so its row remains. Pointing currentItem at it and
        // sending message 9139 makes the screen drop it from the grid and the index.
        missing.delete();
        gallery.viewState.currentItem = indexOf(missing.getName());
        gallery.sendUiMessage(9139, 0);
        waitFor(() -> gallery.viewState.thumbnailAdapter != null && gallery.viewState.thumbnailAdapter.getCount() == 1
                && gallery.counter == 0);
        assertEquals(1, rows());
        assertEquals(-1, indexOf(missing.getName()));
    }

    @Test
    public void theMediaIsIndexedOnceStorageIsAllowed() throws Exception {
        // Denying storage before opening makes the screen request it with code 300 and show
        // nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photo("IMG_20240102_030405.jpg");
        open(0);
        assertEquals(300, shadowOf(gallery).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After granting and delivering the result for code 300, the screen indexes the folder and
        // shows the one photo.
        gallery.onRequestPermissionsResult(300, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        waitFor(() -> gallery.viewState.thumbnailAdapter.getCount() == 1);
    }

    /** A card mounted at a folder with a name shorter than a card id. */
    @org.robolectric.annotation.Implements(GeneralFunction.Logger.class)
    public static class ShadowShortCard {
        /**
         * This shadow replaces Logger.getSdCardPath to return a folder named sdcard1 under the
         * cache directory.
         */
        @org.robolectric.annotation.Implementation
        protected static String getSdCardPath(android.content.Context context) {
            return new File(context.getCacheDir(), "sdcard1").getPath();
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowShortCard.class)
    public void aCardWithAShortFolderNameKeepsItsId() throws Exception {
        open(0);
        gallery.viewState.sdCardId = "ABCD-1234";
        gallery.initStoragePaths();
        // After initStoragePaths, the card id preset here is replaced by the folder name sdcard1.
        assertEquals("sdcard1", gallery.viewState.sdCardId);
    }

    @Test
    public void aRemovedCardFallsBackToThePhoneTab() throws Exception {
        for (File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageRemovable(dir, true);
            ShadowEnvironment.setExternalStorageState(dir, android.os.Environment.MEDIA_MOUNTED);
        }
        open(0);
        android.support.design.widget.TabLayout tabs = gallery.findViewById(R.id.TL_ui_multiview_HeaderTabLayout);
        // Tab 1 is the card tab; selecting it stores storeLocation 1.
        tabs.getTabAt(1).select();
        waitFor(() -> gallery.viewState.mediaTab == 2);
        assertEquals(1, GeneralFunction.prefs.PrefsProvider.getPreferences(gallery).getInt("storeLocation", -1));
        for (File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null)) {
            // Marking the volumes removed, broadcasting the removal and pausing then resuming the
            // screen makes it recheck storage. It falls back to storeLocation 0, phone tab 1, a
            // visible grid and a hidden card tab.
            ShadowEnvironment.setExternalStorageState(dir, android.os.Environment.MEDIA_REMOVED);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, android.net.Uri.parse("file:///storage/card")));
        screen.pause().resume();
        waitFor(() -> GeneralFunction.prefs.PrefsProvider.getPreferences(gallery).getInt("storeLocation", -1) == 0);
        waitFor(() -> gallery.viewState.mediaTab == 1);
        assertEquals(View.VISIBLE, grid().getVisibility());
        assertEquals(View.GONE, ((android.view.ViewGroup) tabs.getChildAt(0)).getChildAt(1).getVisibility());
    }
}
