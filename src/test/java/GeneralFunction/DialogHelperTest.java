/*
 * Robolectric tests that drive DialogHelper's one-button, two-button and check-box dialogs on a
 * TestScreen activity. They check the shown text, the value getDialogValue reports, the codes
 * posted into screen.uiMessages, and which dialog closes. setUp gives every test a fresh resumed
 * screen registered with the application, so uiMessages starts empty. shown() has to run after
 * each show call, and again after each click, before anything is asserted, because those steps
 * complete through the main looper.
 */
package GeneralFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.fenrotor.mini.R;
import ui_Controller.ui_StartMode.TestScreen;
import ui_Controller.ui_StartMode.UI_ModeMain;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
    private TestScreen screen;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(TestScreen.class).create().resume().get();
        ((UI_ModeMain) RuntimeEnvironment.getApplication()).setMode(1024, screen);
    }

    private static Dialog shown() {
        // Runs the pending main-looper tasks first, so the dialog the helper just asked for is the
        // one getLatestDialog returns and not an older one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void oneButtonPostsItsValueAndCloses() {
        DialogHelper.showOneButtonDialog(screen, true, true, false, "Title", "Message", "OK", 7);
        Dialog dialog = shown();
        assertTrue(DialogHelper.isShowing(screen));
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.TV_DialogTitle)).getText().toString());
        // The show variant reports -1 here, while the build variant at the next test reports the
        // value it was given (40).
        assertEquals(-1, DialogHelper.getDialogValue(screen));

        ((Button) dialog.findViewById(R.id.B_DialogSingleButton)).performClick();
        // The click's code reaches uiMessages only after the looper runs, hence the idle before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(7), screen.uiMessages);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void twoButtonsPostTheirValuesAndBackPostsTheLeftOne() {
        DialogHelper.buildTwoButtonDialog(screen, true, 40, true, false, "T", "M", new String[]{"No", "Yes"}, new int[]{1, 2});
        Dialog dialog = shown();
        assertEquals(40, DialogHelper.getDialogValue(screen));
        // Another context neither owns nor closes it.
        DialogHelper.dismissFor(RuntimeEnvironment.getApplication());
        assertTrue(dialog.isShowing());
        // Back acts like the left button: it posts the left value 1 and closes; together with the
        // right button's 2 this gives the list [1, 2] checked below.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());

        DialogHelper.showTwoButtonDialog(screen, true, true, false, "T", "M", new String[]{"No", "Yes"}, new int[]{1, 2});
        ((Button) shown().findViewById(R.id.B_DialogRightButton)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 2), screen.uiMessages);
    }

    @Test
    public void anOlderDialogOfAnotherScreenClosesItselfNotTheNewerOne() {
        // A second screen, so the dialogs below belong to different owners.
        TestScreen other = Robolectric.buildActivity(TestScreen.class).create().resume().get();
        DialogHelper.showOneButtonDialog(screen, true, true, false, "A", "M", "OK", 7);
        Dialog older = shown();
        DialogHelper.showOneButtonDialog(other, true, true, false, "B", "M", "OK", 8);
        Dialog newer = shown();
        ((Button) older.findViewById(R.id.B_DialogSingleButton)).performClick();
        assertFalse(older.isShowing());
        assertTrue(newer.isShowing());

        DialogHelper.showOneButtonDialog(screen, true, true, false, "C", "M", "OK", 7);
        Dialog latest = shown();
        // The same holds for back: the now-older dialog of the other screen closes and the latest
        // one of screen keeps showing.
        newer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(newer.isShowing());
        assertTrue(latest.isShowing());
    }

    @Test
    public void checkBoxPostsItsValueWithoutTogglingAndOkFollowsTheFlag() {
        // The check box starts unchecked and posts 9 when tapped; the left and right buttons post
        // 3 and 4.
        DialogHelper.buildCheckBoxDialog(screen, true, -1, false, "T", "M", false, 9, "Don't ask again",
                new String[]{"Cancel", "OK"}, new int[]{3, 4});
        Dialog dialog = shown();
        CheckBox checkBox = dialog.findViewById(R.id.CB_DialogCheckBox);
        // With the flag false the right (OK) button starts disabled.
        assertFalse(dialog.findViewById(R.id.B_DialogRightButton).isEnabled());
        // A single ACTION_UP at (1, 1) counts as a tap; the box posts its value but stays
        // unchecked.
        checkBox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(checkBox.isChecked());
        dialog.findViewById(R.id.B_DialogLeftButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The box's code comes first, then the left button's, and the left button also closes the
        // dialog.
        assertEquals(Arrays.asList(9, 3), screen.uiMessages);
        assertFalse(DialogHelper.isShowing(screen));
    }
}
