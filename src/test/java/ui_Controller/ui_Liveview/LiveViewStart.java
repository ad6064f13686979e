/*
 * Prints a readable account of what the live view shows, before and after live frames arrive, by
 * walking the window's view tree. Each dump starts with the mode, the player status and the frame
 * count. Once at least 30 frames are drawn, it prints the camera's firmware, serial and live-view
 * width, and finally reports which activity the gallery button started. The only assertion is the
 * wait for frames. Everything else is printed output.
 */
package ui_Controller.ui_Liveview;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import GeneralFunction.Player.player.SphericalVideoPlayer;

/**
 * The app's start (README): opens the launcher through Robolectric's activity controller, plugs
 * the camera stand-in in, prints what the screen shows once live frames arrive, then leaves for
 * the gallery.
 * Run: mvn -B -q test -Dtest=LiveViewStart
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewStart {

    @Test
    public void start() throws Exception {
        UI_LiveViewController screen = Robolectric.buildActivity(UI_LiveViewController.class).setup().get();
        System.out.println("Launcher opened: " + screen.getClass().getSimpleName());
        print(screen);
        CameraLink link = new CameraLink().attach();
        System.out.println("Camera stand-in attached over USB");
        // Waits up to 15 s for 30 drawn frames and a started live view.
        assertTrue(CameraLink.idleUntil(() -> screen.player.getFramesDrawn() >= 30 && screen.globalState.liveViewStarted, 15000));
        System.out.println("Camera firmware " + screen.globalState.versionInfo.cameraFwVersion + ", serial "
                + screen.modeMain.getCameraSerial() + ", live view " + link.camera.liveViewResolution + " wide");
        print(screen);
        CameraLink.tap(screen.findViewById(com.fenrotor.mini.R.id.B_ui_Liveview_Gallery));
        // The wait result is ignored, because the next lines report whatever was or was not
        // started.
        CameraLink.idleUntil(screen::isFinishing, 3000);
        android.content.Intent next = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
        System.out.println("Gallery button: the live view closes and opens "
                + (next == null ? "nothing" : next.getComponent().getShortClassName()));
        link.detach();
        System.out.println("Camera unplugged");
    }

    private static void print(UI_LiveViewController screen) {
        System.out.println("  mode " + screen.modeMain.getCurrentMode() + ", player status " + screen.player.getStatus()
                + ", frames drawn " + screen.player.getFramesDrawn());
        // Starts at the decor view, so the whole window is printed, not only the content layout.
        walk(screen.getWindow().getDecorView(), "  ");
    }

    private static void walk(View view, String indent) {
        // Returning before the recursion skips every child of a hidden view as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof SphericalVideoPlayer) {
            System.out.println(indent + "[360 player " + view.getWidth() + "x" + view.getHeight() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            System.out.println(indent + (view instanceof android.widget.Button ? "[" + text.getText() + "]" : "\"" + text.getText() + "\"")
                    + (view.isEnabled() ? "" : " (disabled)") + (view.isSelected() ? " (selected)" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the printout is a flat list in tree order.
                walk(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
