/*
 * Tests ToastHelper's constructors, each of which shows its toast at once and reports a type
 * through getToastType: 1, 2 or 3 for the icon, long and thumbnail variants here. dismiss cancels
 * the toast that was shown, and the thumbnail variant also recycles the bitmap it was given. The
 * three-argument form cancels itself once its duration has passed on the main looper.
 */
package GeneralFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.Toast;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastHelperTest {
    /**
     * The application context is enough; no activity is created.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void iconToastKeptByTheCallerCanBeDismissed() {
        ToastHelper helper = new ToastHelper(context, true, "Saved", 5000);
        // The constructor has already shown the toast, so the latest toast is that helper's.
        Toast shown = ShadowToast.getLatestToast();
        assertEquals(1, helper.getToastType());
        helper.dismiss();
        assertTrue(shadowOf(shown).isCancelled());
    }

    @Test
    public void longToastIsDismissed() {
        ToastHelper helper = new ToastHelper(context, "Busy", 5000, true);
        Toast shown = ShadowToast.getLatestToast();
        assertEquals(2, helper.getToastType());
        helper.dismiss();
        assertTrue(shadowOf(shown).isCancelled());
    }

    @Test
    public void thumbnailToastRecyclesItsBitmapOnDismiss() {
        Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ToastHelper helper = new ToastHelper(context, thumbnail, "Saved", 5000);
        assertEquals(3, helper.getToastType());
        helper.dismiss();
        // dismiss recycles the caller's bitmap, so the caller must not use it afterwards.
        assertTrue(thumbnail.isRecycled());
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void shortDurationDismissesItself() {
        new ToastHelper(context, "Hello", 1000);
        Toast shown = ShadowToast.getLatestToast();
        // At 999 of the 1000 ms the toast is still up; one more millisecond triggers the
        // self-cancel, so it fires exactly at the given duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(shadowOf(shown).isCancelled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(shown).isCancelled());
    }
}
