/*
 * Checks what the default uncaught-exception handler does when a thread dies: it must set the
 * hub's destroyed flag, finish the current screen and kill the process, all before it calls
 * System.exit. A SecurityManager catches the exit check, copies those four facts into atExit at
 * that moment and refuses the exit, so the test VM keeps running. The assertions then read that
 * copy after the crashing thread ends.
 */
package ui_Controller.ui_StartMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /** What was true when CrashHandler tried to end the VM: exit status, app flagged, screen finishing, process killed. */
    private final Object[] atExit = new Object[4];

    @Test
    public void uncaughtExceptionRunsTheExitCallbackBeforeTheProcessEnds() throws Exception {
        final UI_ModeMain hub = (UI_ModeMain) RuntimeEnvironment.getApplication();
        final TestScreen screen = Robolectric.buildActivity(TestScreen.class).create().get();
        // Registering the built screen under mode 256 ties it to the hub, so its isFinishing state
        // at exit means something.
        hub.setMode(256, screen);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        // Robolectric records killProcess; System.exit is refused here so the test VM lives on.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                // Runtime.exit asks for the permission "exitVM.<status>", and substring(7) cuts
                // off "exitVM.", so "exitVM.10" records "10".
                if (perm.getName().startsWith("exitVM.")) {
                    atExit[0] = perm.getName().substring(7);
                    atExit[1] = hub.appState.destroyed;
                    atExit[2] = screen.isFinishing();
                    atExit[3] = ShadowProcess.wasKilled(Process.myPid());
                    // Refusing makes System.exit throw instead of ending the VM.
                    throw new SecurityException("exit refused in test");
                }
            }
        });
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            crashing.start();
            // The 5 s limit stops a hung handler from blocking the test; the assertions then fail
            // on null slots.
            crashing.join(5000);
        } finally {
            // Restoring in finally keeps the exit-refusing manager from outliving this test.
            System.setSecurityManager(previous);
        }
        assertEquals("10", atExit[0]);
        assertEquals(true, atExit[1]);
        assertEquals(true, atExit[2]);
        assertEquals(true, atExit[3]);
    }
}
