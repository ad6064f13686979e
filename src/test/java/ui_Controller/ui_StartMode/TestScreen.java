/*
 * A BaseActivity that only records the what codes of the messages it receives on each path, and
 * the thread of the latest aid delivery, so tests can check routing and threading.
 */
package ui_Controller.ui_StartMode;

import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import GeneralFunction.base.BaseActivity;

/** A screen for tests: it records what the hub hands it. */
public class TestScreen extends BaseActivity {
    /**
     * Copy-on-write lists, because aid messages are added off the main thread while the test
     * thread reads them.
     */
    public final List<Integer> uiMessages = new CopyOnWriteArrayList<>();
    public final List<Integer> aidMessages = new CopyOnWriteArrayList<>();
    /**
     * volatile, so the test thread sees the handler thread's write.
     */
    public volatile Thread aidThread;

    @Override
    public void handleMessage(Message msg) {
        uiMessages.add(msg.what);
    }

    @Override
    public void handleAidMessage(Message msg) {
        aidThread = Thread.currentThread();
        aidMessages.add(msg.what);
    }
}
