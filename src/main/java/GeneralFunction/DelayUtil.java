package GeneralFunction;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import ui_Controller.ui_StartMode.UI_ModeMain;

/**
 * Numbered one-shot timers. When timer id runs out, UI message 0xF000 + id (61440 + id) is posted
 * through the app's hub.
 */
public class DelayUtil {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final SparseArray<Runnable> timers = new SparseArray<>();
    private static UI_ModeMain hub;

    public static void init(UI_ModeMain modeMain) {
        hub = modeMain;
    }

    /** Starts timer id, replacing a running one. */
    public static void post(final int id, long delayMs) {
        stopTimer(id);
        Runnable fire = new Runnable() {
            @Override
            public void run() {
                timers.remove(id);
                hub.sendUiMessage(0xF000 + id, 0);
            }
        };
        timers.put(id, fire);
        handler.postDelayed(fire, delayMs);
    }

    public static void stopTimer(int id) {
        Runnable running = timers.get(id);
        if (running != null) {
            handler.removeCallbacks(running);
            timers.remove(id);
        }
    }
}
