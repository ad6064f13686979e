package ui_Controller.ui_Gallery.ui_PhoneGallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.AdapterView;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import com.fenrotor.mini.R;
import GeneralFunction.Player.player.SphericalVideoPlayer;
import ui_Controller.config.StoragePaths;

/** The single view opened from the gallery grid, with the 360 player. */
@RunWith(RobolectricTestRunner.class)
public class GalleryViewerTest {

    private UI_PhoneGalleryController gallery;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String dir : new String[] {StoragePaths.mediaDir, StoragePaths.editDir}) {
            new File(dir).mkdirs();
            for (File f : new File(dir).listFiles()) {
                f.delete();
            }
        }
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", new File(StoragePaths.mediaDirSlash + "IMG_20240102_030405.jpg"));
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", new File(StoragePaths.mediaDirSlash + "IMG_20240103_030405.jpg"));
        File video = new File(StoragePaths.mediaDirSlash + "VID_20240104_030405.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[] {0, 0, 0, 24});
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        File thumbnail = new File(GeneralFunction.file.FileUtil.getThumbnailPath(video.getAbsolutePath()));
        thumbnail.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", thumbnail);
        // The app's external files folder stands for a mounted SD card.
        for (File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null)) {
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageRemovable(dir, true);
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(dir, android.os.Environment.MEDIA_MOUNTED);
        }
        gallery = Robolectric.buildActivity(UI_PhoneGalleryController.class).setup().get();
        waitFor(() -> gallery.galleryState2.thumbAdapterA != null && !gallery.busyFlag
                && gallery.galleryState2.thumbAdapterA.getCount() == 3);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private SphericalVideoPlayer player() {
        return gallery.findViewById(R.id.TV_ui_singleview_VideoPlayer);
    }

    /** A tap on a grid item, through the screen's own listener (list positions). */
    private void open(int position) throws Exception {
        java.lang.reflect.Field f = UI_PhoneGalleryController.class.getDeclaredField("itemClickListener");
        f.setAccessible(true);
        ((AdapterView.OnItemClickListener) f.get(gallery)).onItemClick(null, null, position, position);
        waitFor(() -> gallery.modeMain.getCurrentMode() == 1059 && player().isPlaying());
    }

    @Test
    public void aTappedPhotoOpensThenNextAndBackToTheGrid() throws Exception {
        open(1);
        assertEquals("IMG_20240103_030405.jpg", gallery.galleryState2.settings.getFileName(gallery.galleryState2.countA));
        assertEquals(64, player().getBitmap().getWidth());
        gallery.sendUiMessage(9094, 0);
        waitFor(() -> gallery.galleryState2.countA == 2 && player().isPlaying());
        gallery.findViewById(R.id.IB_ui_singleview_btnReturn).performClick();
        waitFor(() -> gallery.modeMain.getCurrentMode() == 1040);
        assertEquals(android.view.View.INVISIBLE, gallery.findViewById(R.id.FL_ui_singleview_SingleViewPlayerLayout).getVisibility());
    }

    @Test
    public void aVideoPlaysRewindsAtItsEndAndATapTogglesTheBars() throws Exception {
        open(0);
        assertTrue(gallery.galleryState2.settings.isVideo(0));
        assertTrue(player().isPlaying());
        // played to its end: back to the start
        player().seekTo(3000);
        common.message.MessageBundle status = new common.message.MessageBundle(9097);
        status.putInt("360PlayerStatus", SphericalVideoPlayer.PLAY_COMPLETE);
        gallery.sendUiMessageEx(status, 0);
        waitFor(() -> gallery.galleryState2.finished && player().getCurrentPosition() < 3000);
        boolean shown = gallery.galleryState2.autoStart;
        player().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> gallery.galleryState2.autoStart != shown);
    }

    @Test
    public void viewTypeAndInteractiveModeChange() throws Exception {
        open(1);
        int viewType = gallery.galleryState2.maxCount;
        gallery.findViewById(R.id.LL_ui_singleview_LayoutViewType).performClick();
        assertNotEquals(viewType, gallery.galleryState2.maxCount);
        assertEquals(gallery.galleryState2.maxCount, player().getSphericalParameter().viewType);
        int interactive = gallery.galleryState2.quality;
        gallery.findViewById(R.id.LL_ui_singleview_LayoutDrag).performClick();
        waitFor(() -> gallery.galleryState2.quality != interactive);
    }

    @Test
    public void aSnapshotIsSavedAsAJpegAndIndexed() throws Exception {
        open(1);
        gallery.findViewById(R.id.LL_ui_singleview_LayoutSnapshot).performClick();
        waitFor(() -> new File(StoragePaths.mediaDir).listFiles().length == 4 && !gallery.isProtectLayoutShowing());
        assertNotNull(android.graphics.BitmapFactory.decodeFile(gallery.galleryState2.settings.getFilePath(1)));
        assertEquals(4, android.database.DatabaseUtils.queryNumEntries(gallery.galleryState.displayInfo.getDatabase(), "media"));
    }

    @Test
    public void aPhotoIsOptimizedKeepsItsDateAndShowsAsOptimized() throws Exception {
        String path = StoragePaths.mediaDirSlash + "IMG_20240103_030405.jpg";
        android.media.ExifInterface exif = new android.media.ExifInterface(path);
        exif.setAttribute(android.media.ExifInterface.TAG_DATETIME_ORIGINAL, "2024:01:03 03:04:05");
        exif.saveAttributes();
        open(1);
        gallery.findViewById(R.id.LL_ui_singleview_LayoutEdit).performClick();
        waitFor(() -> gallery.galleryState2.settings.isOptimized(1) && !gallery.isProtectLayoutShowing());
        assertTrue(new String(GeneralFunction.ImageMetadata.readMetadataBytes(path)).contains("BlendingOptimized"));
        assertEquals("2024:01:03 03:04:05", new android.media.ExifInterface(path).getAttribute(android.media.ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals(gallery.getString(R.string.optimized),
                ((android.widget.TextView) gallery.findViewById(R.id.TV_ui_singleview_btnEdit)).getText().toString());
    }

    /** Taps the more-settings item with this id (0 save, 1 VR, 2 move). */
    private void moreSetting(long id) {
        android.widget.ListView list = gallery.findViewById(R.id.LV_ui_singleview_MoreSettingListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                list.performItemClick(null, i, id);
                return;
            }
        }
        throw new AssertionError("no item " + id);
    }

    @Test
    public void vrViewOnAndOffFromTheMoreSettings() throws Exception {
        open(1);
        moreSetting(1);
        waitFor(() -> gallery.galleryState2.errorCode == 1);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, gallery.getRequestedOrientation());
        moreSetting(1);
        waitFor(() -> gallery.galleryState2.errorCode == 0);
    }

    @Test
    public void theFileOnShowMovesToTheSdCardAfterTheDialog() throws Exception {
        open(1);
        moreSetting(2);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.B_DialogRightButton).performClick();
        waitFor(() -> gallery.modeMain.getCurrentMode() == 1040 && gallery.galleryState2.thumbAdapterA != null
                && gallery.galleryState2.thumbAdapterA.getCount() == 2);
        assertTrue(new File(GeneralFunction.Logger.getSdCardPath(gallery)
                + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini/IMG_20240103_030405.jpg").exists());
    }

    @Test
    public void thePlayerModeShowsTheCurrentItemAndGoesBackToTheLiveView() throws Exception {
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), UI_PhoneGalleryController.class);
        intent.putExtra("mode", 1056);
        gallery = Robolectric.buildActivity(UI_PhoneGalleryController.class, intent).setup().get();
        waitFor(() -> gallery.modeMain.getCurrentMode() == 1056 && player().isPlaying());
        assertEquals("VID_20240104_030405.mp4", gallery.galleryState2.settings.getFileName(gallery.galleryState2.countA));
        gallery.sendUiMessage(9126, 0);
        waitFor(() -> gallery.galleryState2.countA == 1 && player().getBitmap() != null);
        gallery.onBackPressed();
        waitFor(() -> gallery.isFinishing());
        assertEquals("ui_Controller.ui_Liveview.UI_LiveViewController",
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }
}
