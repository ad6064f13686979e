package GeneralFunction;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import GeneralFunction.base.BaseActivity;
import common.message.MessageBundle;

/**
 * Knows the screen that handles the camera's answers and events (the live view registers itself
 * when it starts) and hands them to it on the main thread.
 */
public class HandlerRegistry {

    private static final HandlerRegistry instance = new HandlerRegistry();
    private WeakReference<BaseActivity> screen = new WeakReference<>(null);

    public static HandlerRegistry getInstance() {
        return instance;
    }

    public synchronized void register(BaseActivity activity) {
        screen = new WeakReference<>(activity);
    }

    /** Posts bundle to the registered screen; false when none is open. */
    public boolean dispatch(MessageBundle bundle) {
        final BaseActivity target;
        synchronized (this) {
            target = screen.get();
        }
        if (target == null || target.isFinishing() || target.isDestroyed()) {
            return false;
        }
        final Message msg = Message.obtain(bundle.getMessage());
        new Handler(Looper.getMainLooper()).post(() -> target.handleMessage(msg));
        return true;
    }
}
