/*
 * Runs the gallery activity in Robolectric on real JPEG files with EXIF dates and on stub videos
 * whose size and duration come from the shadow metadata retriever, and drives the single view and
 * the player through clicks, touch events and lifecycle calls. A Logger shadow reports a
 * free-space figure set by each test, so the checks before snapshot, save and optimize can be
 * tried one byte below and exactly at their limits. start waits until the item count matches; tap
 * goes through the private click listener; waitShown waits until the item is current, drawn and
 * uncovered. The gallery lists items newest first, so index 0 is the latest date.
 */
package ui_Controller.ui_Gallery.ui_PhoneGallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import com.fenrotor.mini.R;
import GeneralFunction.ImageMetadata;
import GeneralFunction.Logger;
import GeneralFunction.Player.player.SphericalVideoPlayer;
import ui_Controller.config.StoragePaths;

/** The gallery's single view (1059) and player (1056) as the app runs them, on real files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewerTest.ShadowFreeSpace.class)
public class ViewerTest {

    private static final int MIB = 1024 * 1024;
    /**
     * Kept so tests can pause and resume the activity through its lifecycle.
     */
    private ActivityController<UI_PhoneGalleryController> controller;
    private UI_PhoneGalleryController gallery;
    private SphericalVideoPlayer player;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String dir : new String[] { StoragePaths.mediaDir, StoragePaths.editDir }) {
            new File(dir).mkdirs();
            for (File f : new File(dir).listFiles()) {
                f.delete();
            }
        }
        // 1 GiB by default, so memory checks pass unless a test lowers the figure.
        freeSpace(1024L * MIB);
    }

    /** The storage's free space, as Logger.getAvailableSize reads it. */
    @Implements(Logger.class)
    public static class ShadowFreeSpace {
        /**
         * Static, so the shadow and the tests share one value; setUp resets it before each test.
         */
        static long free;

        @Implementation
        protected static long getAvailableSize(String path, int errorValue) {
            // A null path gives errorValue; any other path reports the same figure, whatever
            // volume it names.
            return path == null ? errorValue : free;
        }
    }

    private static void freeSpace(long bytes) {
        ShadowFreeSpace.free = bytes;
    }

    /** A 2:1 JPEG named like the camera names them, taken at date (EXIF form). */
    private static File photo(String name, int width, String date) throws Exception {
        File f = new File(StoragePaths.mediaDirSlash + name);
        // Width by width / 2, all black; ImageIO writes the JPEG from the JVM.
        ImageIO.write(new BufferedImage(width, width / 2, BufferedImage.TYPE_INT_RGB), "jpg", f);
        ExifInterface exif = new ExifInterface(f.getPath());
        // The date must be in EXIF form, yyyy:MM:dd HH:mm:ss; saveAttributes rewrites the file
        // with it.
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
        exif.saveAttributes();
        return f;
    }

    private static File video(String name) throws Exception {
        File f = new File(StoragePaths.mediaDirSlash + name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 4096 zero bytes are no real video; only the metadata below gives it a size and a
            // duration.
            out.write(new byte[4096]);
        }
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "128");
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        // 128x64 and 10000 ms, so the end of the clip is at 10 s.
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        return f;
    }

    /** Runs the main looper (and its delayed messages) until done holds; AID work runs meanwhile. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds, 25 s of looper time, with real sleeps so background work can make
        // progress.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void start(Intent intent, int items) throws InterruptedException {
        // The intent is passed on, so extras such as "mode" reach the activity.
        controller = Robolectric.buildActivity(UI_PhoneGalleryController.class, intent).setup();
        gallery = controller.get();
        waitFor(() -> gallery.viewState.thumbnailAdapter != null && !gallery.viewState.locked
                && gallery.viewState.mediaItems.getItemCount() == items);
        // The player view is also where photos are drawn, so its bitmap tells which picture is on
        // screen.
        player = gallery.findViewById(R.id.TV_ui_singleview_VideoPlayer);
    }

    /** A tap on grid item index, through the screen's own listener (it sends 8965). */
    private void tap(int index) throws Exception {
        java.lang.reflect.Field f = UI_PhoneGalleryController.class.getDeclaredField("itemClickListener");
        f.setAccessible(true);
        ((AdapterView.OnItemClickListener) f.get(gallery)).onItemClick(null, null, index, index);
    }

    /** Opens the gallery and taps item index. */
    private void openItem(int items, int index) throws Exception {
        start(new Intent(), items);
        tap(index);
        waitShown(index);
    }

    /** Waits until item index is on screen (its image reported with 9099 and drawn). */
    private void waitShown(int index) throws InterruptedException {
        // All three must hold: current index, a drawn bitmap and no protect layout.
        waitFor(() -> gallery.viewState.currentItem == index && player.getBitmap() != null
                && !gallery.isProtectLayoutShowing());
    }

    private void click(int id) {
        gallery.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int visibility(int id) {
        return gallery.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) gallery.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedPhotoOpensAndPreviousNextAndSwipeMove() throws Exception {
        photo("IMG_20240103_100000.jpg", 64, "2024:01:03 10:00:00");
        photo("IMG_20240102_100000.jpg", 128, "2024:01:02 10:00:00");
        photo("IMG_20240101_100000.jpg", 256, "2024:01:01 10:00:00");
        openItem(3, 0);
        assertEquals(1059, gallery.modeMain.getCurrentMode());
        assertEquals(View.VISIBLE, visibility(R.id.FL_ui_singleview_SingleViewPlayerLayout));
        // The widths 64, 128 and 256 differ, so the bitmap width shows which file is shown.
        assertEquals(64, player.getBitmap().getWidth());
        assertEquals(View.VISIBLE, visibility(R.id.LL_ui_singleview_TopLayout));
        // The information line carries the EXIF date.
        assertTrue(text(R.id.TV_ui_singleview_information).contains("2024"));
        // only "next" at the first item
        assertEquals(View.INVISIBLE, visibility(R.id.IB_ui_singleview_Previous));
        assertEquals(View.VISIBLE, visibility(R.id.IB_ui_singleview_Next));

        click(R.id.IB_ui_singleview_Next);
        waitShown(1);
        assertEquals(128, player.getBitmap().getWidth());
        assertEquals(View.VISIBLE, visibility(R.id.IB_ui_singleview_Previous));
        click(R.id.IB_ui_singleview_Previous);
        waitShown(0);
        assertEquals(64, player.getBitmap().getWidth());

        // a swipe to the left turns to the next picture (9100)
        View scroller = gallery.findViewById(R.id.LHSV_ui_singleview_ImageView);
        long t = SystemClock.uptimeMillis();
        float w = scroller.getWidth();
        // Down at 90% of the width and up at 10%, 50 ms later: a fast leftward swipe of 80% of the
        // width.
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 10, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, w * 0.1f, 10, 0));
        waitShown(1);
        assertEquals(128, player.getBitmap().getWidth());

        // back leaves for the grid
        gallery.onBackPressed();
        // Mode 1040 is the grid that back returns to.
        waitFor(() -> gallery.modeMain.getCurrentMode() == 1040);
        assertEquals(View.INVISIBLE, visibility(R.id.FL_ui_singleview_SingleViewPlayerLayout));
    }

    @Test
    public void videoPlaysPausesResumesAndTapTogglesTheBars() throws Exception {
        photo("IMG_20240101_100000.jpg", 64, "2024:01:01 10:00:00");
        File clip = video("VID_20240102_100000.mp4");
        start(new Intent(), 2);
        tap(0);
        // The video is newer than the photo, so it is index 0 and starts playing when opened.
        waitFor(() -> gallery.modeMain.getCurrentMode() == 1059 && player.isPlaying());
        assertTrue(gallery.viewState.mediaItems.isVideo(0));
        assertEquals(View.VISIBLE, visibility(R.id.LL_ui_singleview_TopLayout));
        // a video has no bottom bar (view type, snapshot, optimize)
        assertEquals(View.INVISIBLE, visibility(R.id.LL_ui_singleview_BottomNormalLayout));

        // a tap on the picture hides the bars, a second one shows them
        long t = SystemClock.uptimeMillis();
        // An up event without a down is enough for a tap; each one flips the bars.
        player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> visibility(R.id.LL_ui_singleview_TopLayout) == View.INVISIBLE);
        player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> visibility(R.id.LL_ui_singleview_TopLayout) == View.VISIBLE);

        // to the background at 3 s: paused there; back: plays on from 3 s (9097)
        player.seekTo(3000);
        // Pausing in the background at 3 s stops playback and sets the prepared flag.
        controller.pause();
        assertFalse(player.isPlaying());
        assertTrue(gallery.viewState.prepared);
        // Seeking to 0 while paused shows that resume goes back to the saved 3 s, not to the
        // player's current position.
        player.seekTo(0);
        controller.resume();
        waitFor(() -> player.isPlaying() && !gallery.viewState.prepared);
        assertTrue(player.getCurrentPosition() >= 3000);

        // played to its end (10 s): back to the start, bars shown (9097)
        player.seekTo(9900);
        waitFor(() -> gallery.viewState.finished);
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        // Reaching the end leaves the file in place.
        assertTrue(clip.exists());
    }

    @Test
    public void viewTypesAndDragGyroAreKeptInTheSphericalParameter() throws Exception {
        photo("IMG_20240102_100000.jpg", 64, "2024:01:02 10:00:00");
        photo("IMG_20240101_100000.jpg", 128, "2024:01:01 10:00:00");
        openItem(2, 0);
        assertEquals("Fisheye", text(R.id.TV_ui_singleview_btnViewType));
        assertEquals(3, player.getSphericalParameter().viewType);
        // the button steps fisheye -> perspective -> crystal ball -> little planet -> fisheye
        String[] labels = { "Perspective", "Crystal ball", "Little planet", "Fisheye" };
        // Runs parallel to labels: the view type that each label stands for.
        int[] types = { 2, 6, 5, 3 };
        for (int i = 0; i < 4; i++) {
            click(R.id.IB_ui_singleview_btnViewType);
            assertEquals(labels[i], text(R.id.TV_ui_singleview_btnViewType));
            assertEquals(types[i], player.getSphericalParameter().viewType);
        }
        // The layout around the button steps too: from Fisheye (3) to Perspective (2).
        click(R.id.LL_ui_singleview_LayoutViewType);
        assertEquals(2, player.getSphericalParameter().viewType);

        // drag -> gyro (9092); the player's parameter holds 3 for gyro, 1 for drag
        assertEquals("Drag", text(R.id.TV_ui_singleview_btnDrag));
        click(R.id.IB_ui_singleview_btnDrag);
        assertEquals("Gyro", text(R.id.TV_ui_singleview_btnDrag));
        // Gyro is interactive mode 3.
        assertEquals(3, player.getSphericalParameter().interactiveMode);

        // the view goes on with the next picture, and is kept when the screen pauses
        click(R.id.IB_ui_singleview_Next);
        waitShown(1);
        // The chosen view type and gyro mode carry over to the next picture.
        assertEquals(2, player.getSphericalParameter().viewType);
        assertEquals(3, player.getSphericalParameter().interactiveMode);
        controller.pause();
        // Pausing stores the player's parameter in viewState.
        assertEquals(2, gallery.viewState.savedSphericalParameter.viewType);
        assertEquals(3, gallery.viewState.savedSphericalParameter.interactiveMode);

        click(R.id.LL_ui_singleview_LayoutDrag);
        // The drag layout toggles back to drag, mode 1.
        assertEquals(1, player.getSphericalParameter().interactiveMode);
        assertEquals("Drag", text(R.id.TV_ui_singleview_btnDrag));
    }

    private void moreSetting(int position) {
        click(R.id.IB_ui_singleview_btnMoreTab);
        assertEquals(View.VISIBLE, visibility(R.id.LL_ui_singleview_MoreSettingTopLayout));
        ListView list = gallery.findViewById(R.id.LV_ui_singleview_MoreSettingListView);
        // The item id comes from the list's own adapter; positions 0, 1 and 2 are save to album,
        // VR and move, as the tests use them.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void vrViewLocksLandscapeAndOneFileMovesToTheSdCard() throws Exception {
        // The app's external files folder stands for a mounted SD card (Logger.getSdCardPath).
        for (File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null)) {
            // Every external files folder is marked removable and mounted, so one is found as the
            // SD card.
            ShadowEnvironment.setExternalStorageRemovable(dir, true);
            ShadowEnvironment.setExternalStorageState(dir, android.os.Environment.MEDIA_MOUNTED);
        }
        File moved = photo("IMG_20240102_100000.jpg", 64, "2024:01:02 10:00:00");
        photo("IMG_20240101_100000.jpg", 128, "2024:01:01 10:00:00");
        openItem(2, 0);

        // VR on (9137): landscape, split view, no bottom bar; off (9138): portrait again
        moreSetting(1);
        // VR locks the landscape orientation, sets view mode 1, hides the bottom bar and switches
        // to gyro.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, gallery.getRequestedOrientation());
        assertEquals(1, gallery.viewState.playerViewMode);
        assertEquals(View.INVISIBLE, visibility(R.id.LL_ui_singleview_BottomNormalLayout));
        assertEquals(3, player.getSphericalParameter().interactiveMode);
        moreSetting(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, gallery.getRequestedOrientation());
        assertEquals(0, gallery.viewState.playerViewMode);
        assertEquals(View.VISIBLE, visibility(R.id.LL_ui_singleview_BottomNormalLayout));

        // move: cancel (9135) keeps the file, OK (9132) moves it and goes back to the grid
        moreSetting(2);
        // The left button cancels: the file stays and the single view stays open.
        ShadowDialog.getLatestDialog().findViewById(R.id.B_DialogLeftButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(moved.exists());
        assertEquals(View.VISIBLE, visibility(R.id.LL_ui_singleview_TopLayout));
        moreSetting(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.B_DialogRightButton).performClick();
        // OK moves the file and returns to the grid, with one item left.
        waitFor(() -> gallery.modeMain.getCurrentMode() == 1040 && gallery.viewState.mediaItems.getItemCount() == 1);
        assertFalse(moved.exists());
        // The file must now be under the SD card path, in the app's folder there.
        assertTrue(new File(gallery.viewState.sdCardPath + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini/" + moved.getName()).exists());
    }

    private File[] album() {
        // Only .jpg names count as album files.
        return new File(StoragePaths.editDir).listFiles((d, n) -> n.endsWith(".jpg"));
    }

    /** The memory-full popup is up: nothing was written; its button closes it. */
    private void assertMemoryFull() {
        assertTrue(gallery.isMemoryFullPopupShowing());
        assertEquals(0, album().length);
        // The popup is closed through its setter so the next step starts uncovered.
        gallery.setMemoryFullPopupShown(false);
        assertFalse(gallery.isMemoryFullPopupShowing());
    }

    @Test
    public void snapshotAndSaveToAlbumNeed51And55MiBFree() throws Exception {
        photo("IMG_20240102_100000.jpg", 64, "2024:01:02 10:00:00");
        openItem(1, 0);
        // One byte below 51 MiB (53477376 bytes) must be refused.
        freeSpace(51L * MIB - 1);
        click(R.id.IB_ui_singleview_btnSnapshot);
        assertMemoryFull();

        // 51 MiB: the view on screen becomes a JPEG in My Album, indexed (20501)
        freeSpace(51L * MIB);
        click(R.id.IB_ui_singleview_btnSnapshot);
        waitFor(() -> album().length == 1 && !gallery.isProtectLayoutShowing());
        File snapshot = album()[0];
        // The snapshot gets a camera-style timestamp name.
        assertTrue(snapshot.getName().matches("IMG_[0-9]{8}_[0-9]{6}\\.jpg"));
        // Width 64 shows it was taken from the photo on screen.
        assertEquals(64, BitmapFactory.decodeFile(snapshot.getPath()).getWidth());
        // The gallery state now counts two items, the original and the indexed snapshot.
        assertEquals(2, gallery.galleryState.mediaInfo.getCount());
        assertTrue(gallery.findViewById(R.id.IB_ui_singleview_btnSnapshot).isEnabled());
        // Deleted so that the album is empty again for the save-to-album checks.
        snapshot.delete();

        // save to album (more settings) needs 55 MiB
        freeSpace(55L * MIB - 1);
        moreSetting(0);
        assertMemoryFull();
        freeSpace(55L * MIB);
        moreSetting(0);
        waitFor(() -> album().length == 1 && !gallery.isBusyShowing());
        // Saving to the album keeps the original name.
        assertEquals("IMG_20240102_100000.jpg", album()[0].getName());
    }

    @Test
    public void optimizeBlendsKeepsTheDateAndTagsThePhoto() throws Exception {
        File plain = photo("IMG_20240102_100000.jpg", 64, "2024:01:02 10:00:00");
        File tagged = photo("IMG_20240101_100000.jpg", 128, "2024:01:01 10:00:00");
        // The tagged copy is made by writing from a renamed source to the original path, after
        // which the intermediate file is deleted.
        File untagged = new File(tagged.getPath() + ".in");
        assertTrue(tagged.renameTo(untagged));
        ImageMetadata.writeMetadataBytes(untagged.getPath(), tagged.getPath(), "BlendingOptimized".getBytes());
        untagged.delete();
        openItem(2, 0);
        assertEquals("Optimize", text(R.id.TV_ui_singleview_btnEdit));

        // needs twice the file plus 50 MiB free
        freeSpace(2 * plain.length() + 50L * MIB - 1);
        click(R.id.IB_ui_singleview_btnEdit);
        assertMemoryFull();
        freeSpace(2 * plain.length() + 50L * MIB);
        click(R.id.IB_ui_singleview_btnEdit);
        waitFor(() -> "Optimized".equals(text(R.id.TV_ui_singleview_btnEdit)) && !gallery.isBusyShowing());
        // The tag is written, the EXIF date survives the blend, and the item's stored size follows
        // the new file length.
        assertArrayEquals("BlendingOptimized".getBytes(), ImageMetadata.readMetadataBytes(plain.getPath()));
        assertEquals("2024:01:02 10:00:00", new ExifInterface(plain.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertTrue(gallery.viewState.mediaItems.isOptimized(0));
        assertEquals(plain.length(), gallery.viewState.mediaItems.getFileSize(0));
        // An optimized photo cannot be optimized again.
        assertFalse(gallery.findViewById(R.id.IB_ui_singleview_btnEdit).isEnabled());

        // a photo tagged before shows as optimized
        click(R.id.IB_ui_singleview_Next);
        waitShown(1);
        assertEquals("Optimized", text(R.id.TV_ui_singleview_btnEdit));
        assertFalse(gallery.findViewById(R.id.IB_ui_singleview_btnEdit).isEnabled());
    }

    @Test
    public void playerModeOpensTheNewestItemStepsWith9124And9126AndReturnsToTheLiveView() throws Exception {
        photo("IMG_20240102_100000.jpg", 64, "2024:01:02 10:00:00");
        photo("IMG_20240101_100000.jpg", 128, "2024:01:01 10:00:00");
        // The mode extra 1056 opens the player straight at the newest item, index 0.
        start(new Intent().putExtra("mode", 1056), 2);
        waitShown(0);
        assertEquals(1056, gallery.modeMain.getCurrentMode());
        assertEquals(64, player.getBitmap().getWidth());
        click(R.id.IB_ui_singleview_Next);
        waitShown(1);
        assertEquals(128, player.getBitmap().getWidth());
        click(R.id.IB_ui_singleview_Previous);
        waitShown(0);
        // back to the live view that opened it
        gallery.findViewById(R.id.IB_ui_singleview_btnReturn).performClick();
        // Return finishes the gallery and starts the live view activity.
        waitFor(() -> gallery.isFinishing());
        assertEquals("ui_Controller.ui_Liveview.UI_LiveViewController",
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }
}
