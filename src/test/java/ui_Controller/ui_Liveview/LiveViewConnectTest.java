/*
 * Checks the connection path from start to live frames. Message 8740 is dispatched through
 * HandlerRegistry, CameraLink is attached, and frames must reach the player. The test then reads
 * what the app set on the camera (the clock year and the live-view width), checks that the
 * progress bar and status hint are hidden once live view runs, and checks that unplugging brings
 * the status hint back.
 */
package ui_Controller.ui_Liveview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import GeneralFunction.HandlerRegistry;
import com.fenrotor.mini.R;

@RunWith(RobolectricTestRunner.class)
public class LiveViewConnectTest {

    @Test
    public void startsConnectsAndShowsLiveFrames() throws Exception {
        ActivityController<UI_LiveViewController> controller = Robolectric.buildActivity(UI_LiveViewController.class).setup();
        UI_LiveViewController screen = controller.get();
        // dispatch must return true, meaning a handler took message 8740 before the camera is
        // attached.
        assertTrue(HandlerRegistry.getInstance().dispatch(screen.getApplication(), new common.message.MessageBundle(8740)));

        CameraLink link = new CameraLink().attach();
        assertTrue("frames reach the player", CameraLink.idleUntil(() -> screen.player.getFramesDrawn() >= 5, 10000));
        // By the time frames are drawn, the app has set the camera's clock to the phone's current
        // year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), link.camera.clock.year);
        assertEquals(1280, link.camera.liveViewResolution);
        assertTrue(CameraLink.idleUntil(() -> screen.globalState.liveViewStarted, 3000));
        assertEquals(View.GONE, screen.findViewById(R.id.LL_ui_Liveview_Progress).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.TV_ui_Liveview_StatusHint).getVisibility());

        link.detach();
        // Detaching the camera must make the status hint visible again within 3 s.
        assertTrue(CameraLink.idleUntil(() -> screen.findViewById(R.id.TV_ui_Liveview_StatusHint).getVisibility() == View.VISIBLE, 3000));
        controller.pause().stop().destroy();
    }
}
