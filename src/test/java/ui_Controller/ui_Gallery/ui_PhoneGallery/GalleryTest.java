package ui_Controller.ui_Gallery.ui_PhoneGallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;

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

import com.fenrotor.mini.R;
import ui_Controller.config.StoragePaths;

/** The gallery grid as the app runs it: real files in the phone folders, the real activity. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private UI_PhoneGalleryController gallery;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(StoragePaths.mediaDir).mkdirs();
        new File(StoragePaths.editDir).mkdirs();
        for (File f : new File(StoragePaths.mediaDir).listFiles()) {
            f.delete();
        }
    }

    /** A 2:1 (360) JPEG named like the camera names them. */
    private static File photo(String name) throws Exception {
        File f = new File(StoragePaths.mediaDirSlash + name);
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** Runs the main looper (and its delayed messages) until done holds; AID work runs meanwhile. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void open() throws InterruptedException {
        gallery = Robolectric.buildActivity(UI_PhoneGalleryController.class).setup().get();
        waitFor(() -> gallery.galleryState2.thumbAdapterA != null && !gallery.galleryState2.locked
                && gallery.galleryState2.settings.getItemCount() == gallery.galleryState.displayInfo.getCount());
    }

    @Test
    public void opensAndShowsThePhoneMediaByDate() throws Exception {
        photo("IMG_20240102_030405.jpg");
        photo("IMG_20240102_101010.jpg");
        photo("IMG_20231224_080000.jpg");
        new File(StoragePaths.mediaDirSlash + "notes.txt").createNewFile();
        open();
        assertEquals(1040, gallery.modeMain.getCurrentMode());
        assertEquals(3, gallery.galleryState.displayInfo.getCount());
        assertEquals(3, gallery.galleryState2.thumbAdapterA.getCount());
        // newest first, two date groups
        assertEquals("IMG_20240102_101010.jpg", gallery.galleryState2.settings.getFileName(0));
        assertEquals(2, gallery.galleryState2.settings.getHeaderCount());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.LL_ui_multiview_NoFileLayout).getVisibility());
    }
}
