package GeneralFunction;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import GeneralFunction.base.BaseActivity;
import common.message.MessageBundle;

/**
 * Knows the screen of the app that handles the camera's answers and events (the live view
 * registers itself when it starts) and hands them to it on the main thread.
 */
public class HandlerRegistry {

    private static final HandlerRegistry instance = new HandlerRegistry();
    private final WeakHashMap<Application, WeakReference<BaseActivity>> screens = new WeakHashMap<>();

    public static HandlerRegistry getInstance() {
        return instance;
    }

    public synchronized void register(BaseActivity activity) {
        screens.put(activity.getApplication(), new WeakReference<>(activity));
    }

    /** Posts bundle to the screen registered in app; false when none is open. */
    public boolean dispatch(Application app, MessageBundle bundle) {
        final BaseActivity target;
        synchronized (this) {
            WeakReference<BaseActivity> screen = screens.get(app);
            target = screen == null ? null : screen.get();
        }
        if (target == null || target.isFinishing() || target.isDestroyed()) {
            return false;
        }
        final Message msg = Message.obtain(bundle.getMessage());
        new Handler(Looper.getMainLooper()).post(() -> target.handleMessage(msg));
        return true;
    }
}
