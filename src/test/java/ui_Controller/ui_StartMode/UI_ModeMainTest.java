/*
 * Tests the UI_ModeMain hub with two TestScreens registered under modes 256|3 and 1024|1. The
 * gallery screen is registered last and becomes the current screen. The tests cover how UI
 * messages are routed by the group in a bundle's "mode" key, aid messages handled off the main
 * looper, the key lock mask, and DelayUtil timers whose expiry reaches the current screen. Posted
 * UI messages reach the screens only after idle() drains the main looper, so each test idles
 * before it asserts.
 */
package ui_Controller.ui_StartMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import GeneralFunction.DelayUtil;
import common.message.MessageBundle;

@RunWith(RobolectricTestRunner.class)
public class UI_ModeMainTest {
    private UI_ModeMain hub;
    private TestScreen live;
    private TestScreen gallery;

    @Before
    public void setUp() {
        hub = (UI_ModeMain) RuntimeEnvironment.getApplication();
        live = Robolectric.buildActivity(TestScreen.class).create().get();
        gallery = Robolectric.buildActivity(TestScreen.class).create().get();
        // Each mode joins a group bit (256, 1024) with a low sub-mode, and the tests show that the
        // group bit picks the receiving screen.
        hub.setMode(256 | 3, live);
        hub.setMode(1024 | 1, gallery);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uiMessageGoesToItsModeGroupElseToTheCurrentScreen() {
        MessageBundle toLive = new MessageBundle(11);
        toLive.putInt("mode", 256 | 7);
        hub.sendUiMessage(toLive);
        hub.sendUiMessage(12, 0);
        MessageBundle unknownGroup = new MessageBundle(13);
        unknownGroup.putInt("mode", 2048);
        // It is sent from live yet lands on gallery, so the sender does not affect routing.
        live.sendUiMessageEx(unknownGroup, 0);
        idle();
        assertEquals(Collections.singletonList(11), live.uiMessages);
        assertEquals(Arrays.asList(12, 13), gallery.uiMessages);
        // Routing messages leaves the current mode unchanged.
        assertEquals(1024 | 1, hub.getCurrentMode());
    }

    @Test
    public void aidMessageRunsOffTheMainThread() throws Exception {
        gallery.sendAidMessage(21, 0);
        long end = System.currentTimeMillis() + 5000;
        // Aid handling runs asynchronously on another thread, so the test polls for up to 5 s
        // instead of idling the looper.
        while (gallery.aidMessages.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(Collections.singletonList(21), gallery.aidMessages);
        assertNotSame(Looper.getMainLooper().getThread(), gallery.aidThread);
        assertTrue(gallery.uiMessages.isEmpty());
    }

    @Test
    public void keyMasks() {
        // Trace: 0x3 passes before any lock. After lockKeys(0x2), a mask holding bit 0x2 fails
        // while 0x1 still passes. unlockKeys(0x2) restores 0x3. After setKeyMask(0x1), 0x2 fails.
        assertTrue(hub.checkKeyMask(0x3));
        hub.lockKeys(0x2);
        assertTrue(hub.checkKeyMask(0x1));
        assertFalse(hub.checkKeyMask(0x3));
        hub.unlockKeys(0x2);
        assertTrue(hub.checkKeyMask(0x3));
        hub.setKeyMask(0x1);
        assertFalse(hub.checkKeyMask(0x2));
    }

    @Test
    public void delayTimerPostsItsIdAndStopTimerCancels() {
        DelayUtil.post(5, 1000);
        DelayUtil.post(6, 1000);
        DelayUtil.stopTimer(6);
        // At 999 ms neither timer has fired. The extra 1 ms reaches 1000 ms for timer 5 only,
        // since 6 was stopped. Timer 5 arrives as what 0xF000 + 5 at gallery, the current screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(gallery.uiMessages.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        idle();
        assertEquals(Collections.singletonList(0xF000 + 5), gallery.uiMessages);
    }
}
