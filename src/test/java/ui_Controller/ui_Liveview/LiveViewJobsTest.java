/*
 * Each test opens UI_LiveViewController, usually with CameraLink attached and live frames running,
 * and triggers one job. The job is a button, a camera thermal status, a lifecycle step, a
 * broadcast, a message or a permission result. The test then waits through CameraLink.idleUntil
 * for the visible outcome: a dialog text, a started activity, or a flag in globalState or
 * modeMain. dialogText and nextStarted read Robolectric's latest dialog and next started intent.
 * link is shared with the After method, which detaches it only when the test created one.
 */
package ui_Controller.ui_Liveview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.fenrotor.mini.R;

import GeneralFunction.DialogHelper;
import GeneralFunction.prefs.PrefsProvider;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;
import ui_Controller.ui_Setting.UI_SettingMenuController;

@RunWith(RobolectricTestRunner.class)
public class LiveViewJobsTest {

    private UI_LiveViewController screen;
    private CameraLink link;

    @org.junit.After
    public void unplug() {
        // Several tests never create a link, so it can still be null here.
        if (link != null) {
            link.detach();
        }
    }

    private void startLive() throws Exception {
        screen = Robolectric.buildActivity(UI_LiveViewController.class).setup().get();
        link = new CameraLink().attach();
        // Shared start for tests that need live view running, with at least 3 frames drawn.
        assertTrue(CameraLink.idleUntil(() -> screen.player.getFramesDrawn() >= 3 && screen.globalState.liveViewStarted, 10000));
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or it is not showing, so idleUntil can keep polling
        // without a NullPointerException.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Intent nextStarted() {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void pauseClosesTheSessionAndRestartOpensItAgain() throws Exception {
        org.robolectric.android.controller.ActivityController<UI_LiveViewController> controller =
                Robolectric.buildActivity(UI_LiveViewController.class).setup();
        screen = controller.get();
        link = new CameraLink().attach();
        assertTrue(CameraLink.idleUntil(() -> screen.player.getFramesDrawn() >= 3, 10000));
        // Pausing and stopping must close the session; switchReady marks that the close has
        // happened.
        controller.pause().stop();
        assertTrue(CameraLink.idleUntil(() -> screen.modeMain.appState.switchReady, 3000));
        long framesBefore = screen.player.getFramesDrawn();
        // Frame counting resumes after restart only if the session is opened again, which the
        // check for more than 3 new frames proves.
        controller.restart().start().resume();
        assertTrue(CameraLink.idleUntil(() -> screen.player.getFramesDrawn() > framesBefore + 3, 5000));
    }

    @Test
    public void viewButtonCyclesTheViewMode() throws Exception {
        startLive();
        CameraLink.tap(screen.findViewById(R.id.B_ui_Liveview_ViewMode));
        // The result of this wait is not asserted. The view-type check that follows is what proves
        // the switch to mode 0.
        CameraLink.idleUntil(() -> screen.globalState.view.viewMode == 0, 1000);
        assertEquals(4, screen.player.getSphericalParameter().viewType);
        // checkKeyMask must return true for this mask once the mode has changed.
        assertTrue(screen.modeMain.checkKeyMask(268435455L));
        // Two more taps come back to mode 2, shown as at the start (view type 3).
        for (int mode = 1; mode <= 2; mode++) {
            CameraLink.tap(screen.findViewById(R.id.B_ui_Liveview_ViewMode));
            final int m = mode;
            CameraLink.idleUntil(() -> screen.globalState.view.viewMode == m, 1000);
        }
        // Back in mode 2, the player uses view type 3 again.
        assertEquals(3, screen.player.getSphericalParameter().viewType);
    }

    @Test
    public void galleryButtonLeavesForTheGalleryOnceThePlayerStopped() throws Exception {
        startLive();
        CameraLink.tap(screen.findViewById(R.id.B_ui_Liveview_Gallery));
        // The screen must finish within 3 s and start the phone gallery.
        assertTrue(CameraLink.idleUntil(screen::isFinishing, 3000));
        assertEquals(UI_PhoneGalleryController.class.getName(), nextStarted().getComponent().getClassName());
        // When the screen leaves, the player must report status 5.
        assertEquals(5, screen.player.getStatus());
    }

    @Test
    public void settingsButtonLeavesForSettingsWithoutACamera() throws Exception {
        // No link is created, so the settings button has to work with no camera attached.
        screen = Robolectric.buildActivity(UI_LiveViewController.class).setup().get();
        CameraLink.tap(screen.findViewById(R.id.B_ui_Liveview_Settings));
        assertTrue(CameraLink.idleUntil(screen::isFinishing, 3000));
        assertEquals(UI_SettingMenuController.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void overheatPowersTheCameraOffAndReportsTheDisconnection() throws Exception {
        startLive();
        // Thermal status 2 must bring up the second-stage overheat dialog.
        link.camera.setThermalStatus(2);
        assertTrue(CameraLink.idleUntil(() -> screen.getString(R.string.camera_overheat_second_stage).equals(dialogText(R.id.TV_DialogDialog)), 3000));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));   // the power-off goes out 2 s later
        assertTrue(CameraLink.idleUntil(() -> screen.getString(R.string.disconnect_msg).equals(dialogText(R.id.TV_DialogDialog)), 5000));
        // The camera saw a power-off request.
        assertTrue(link.camera.poweredOff);
        // OK on the disconnect dialog leaves for the gallery.
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.B_DialogSingleButton)).performClick();
        assertTrue(CameraLink.idleUntil(screen::isFinishing, 3000));
    }

    @Test
    public void firstOverheatStageWarnsOnce() throws Exception {
        startLive();
        // Status 1 shows a warning dialog. The same status reported again after it is dismissed
        // must not show it a second time.
        link.camera.setThermalStatus(1);
        assertTrue(CameraLink.idleUntil(() -> DialogHelper.isShowing(screen), 3000));
        DialogHelper.dismissFor(screen);
        link.camera.setThermalStatus(1);
        // A condition that is never true: this only runs the looper for 300 ms, and the result is
        // ignored.
        CameraLink.idleUntil(() -> false, 300);
        assertTrue(!DialogHelper.isShowing(screen));
    }

    @Test
    public void liveViewThatCannotStartShowsTheConnectionError() throws Exception {
        screen = Robolectric.buildActivity(UI_LiveViewController.class).setup().get();
        link = new CameraLink();
        // The failure is set before attach so it applies from the very first connection.
        link.camera.liveViewFails = true;
        link.attach();
        assertTrue(CameraLink.idleUntil(() -> screen.getString(R.string.connection_usb_communication_error).equals(dialogText(R.id.TV_DialogDialog)), 5000));
        // Besides the error dialog, the status hint must read no_camera.
        assertEquals(screen.getString(R.string.no_camera), ((TextView) screen.findViewById(R.id.TV_ui_Liveview_StatusHint)).getText().toString());
    }

    @Test
    public void missingRecordingStorageShowsTheMemoryFullBanner() throws Exception {
        // Recording to the memory card (store location 1), but none is mounted: no free space.
        PrefsProvider.getEditor(RuntimeEnvironment.getApplication()).putInt("storeLocation", 1).commit();
        // The preference is committed before the screen starts, so the screen reads it at
        // start-up.
        startLive();
        assertTrue(CameraLink.idleUntil(() -> screen.findViewById(R.id.TV_ui_Liveview_MemoryFull).getVisibility() == android.view.View.VISIBLE, 3000));
        // The banner and globalState.view.isMemoryFull must agree.
        assertTrue(screen.globalState.view.isMemoryFull);
    }

    @Test
    public void lowPhoneBatteryKeepsTheCameraOff() throws Exception {
        screen = Robolectric.buildActivity(UI_LiveViewController.class).setup().get();
        // The sticky battery broadcast of level 8 out of scale 100 (8 %) is in place before the
        // camera is attached.
        screen.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 8)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        link = new CameraLink().attach();
        assertTrue(CameraLink.idleUntil(() -> screen.getString(R.string.low_battery_content).equals(dialogText(R.id.TV_DialogDialog)), 3000));
        // The low-battery dialog appears, and the USB remote is never connected.
        assertTrue(!screen.modeMain.usbRemote.isConnected());
    }

    @Test
    public void appUpdateLaterIsRemembered() throws Exception {
        screen = Robolectric.buildActivity(UI_LiveViewController.class).setup().get();
        // The installed version 1.0 is lower than the offered 1.1, so message 8847 leads to the
        // update prompt.
        screen.globalState.versionInfo.appVersion = "1.0";
        screen.globalState.updateInfo.apkVersionInfo = "1.1";
        screen.sendEmptyMessage(8847);
        assertTrue(CameraLink.idleUntil(() -> screen.getString(R.string.application_update).equals(dialogText(R.id.TV_DialogTitle)), 2000));
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.B_DialogLeftButton)).performClick();
        assertTrue(CameraLink.idleUntil(() -> PrefsProvider.getPreferences(screen).getBoolean("apkUpdateLater", false), 2000));
    }

    @Test
    public void startAsksForMissingPermissionsAndNeverAskAgainShowsTheWarning() throws Exception {
        // Only READ_CONTACTS is granted, so the start-up request lists exactly the two permissions
        // that are still missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        screen = Robolectric.buildActivity(UI_LiveViewController.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO},
                asked.requestedPermissions);
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so storage is granted and audio is
        // refused, which must lead to the always-deny warning.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, -1});
        assertTrue(CameraLink.idleUntil(() -> screen.getString(R.string.permission_always_deny_msg).equals(dialogText(R.id.TV_DialogDialog)), 2000));
    }
}
