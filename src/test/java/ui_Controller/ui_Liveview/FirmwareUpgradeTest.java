package ui_Controller.ui_Liveview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.fenrotor.mini.R;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

    private UI_LiveViewController screen;
    private CameraLink link;

    @After
    public void unplug() {
        if (link != null) {
            link.detach();
        }
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : ((TextView) dialog.findViewById(R.id.TV_DialogDialog)).getText().toString();
    }

    private static byte[] bundled(String name) throws Exception {
        try (InputStream raw = org.robolectric.RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.fw11126);
             ZipInputStream zip = new ZipInputStream(raw)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) {
                    return zip.readAllBytes();
                }
            }
        }
        throw new AssertionError(name);
    }

    /** An older camera is offered the upgrade; OK sends it the bundled image. */
    private void acceptUpgrade(boolean damaged) throws Exception {
        screen = Robolectric.buildActivity(UI_LiveViewController.class).setup().get();
        link = new CameraLink();
        link.camera.fwVersion = "v1.1000";
        link.camera.damageNextChunk = damaged;
        link.attach();
        assertTrue(CameraLink.idleUntil(() -> screen.getString(R.string.camera_update_content).equals(dialogMessage()), 10000));
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.B_DialogSingleButton)).performClick();
    }

    @Test
    public void olderCameraGetsTheBundledFirmware() throws Exception {
        acceptUpgrade(false);
        assertTrue(CameraLink.idleUntil(() -> screen.getString(R.string.camera_update_complete).equals(dialogMessage()), 15000));
        assertArrayEquals(bundled("FPUPDATE.DAT"), link.camera.firmware.toByteArray());
        assertEquals(0, screen.globalState.view.currentDataPartId);
    }

    @Test
    public void damagedTransferEndsInTheFailureDialog() throws Exception {
        acceptUpgrade(true);
        assertTrue(CameraLink.idleUntil(() -> dialogMessage().startsWith(screen.getString(R.string.camera_update_failed_error_status)), 15000));
        assertEquals(0, screen.globalState.view.currentDataPartId);
    }
}
