package GeneralFunction.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Message;

import common.message.MessageBundle;
import ui_Controller.ui_StartMode.UI_ModeMain;

/**
 * The one base of every screen. UI_ModeMain hands each screen its UI messages (handleMessage, on
 * the main thread) and its AID messages (handleAidMessage, on the AID thread). The send helpers
 * post through the application; screens may override them.
 */
public abstract class BaseActivity extends Activity {

    public abstract void handleMessage(Message msg);

    public abstract void handleAidMessage(Message msg);

    private UI_ModeMain hub() {
        return (UI_ModeMain) getApplication();
    }

    /** Dialog buttons post their value here (DialogHelper). */
    public void postMessage(int what, long delayMs) {
        sendUiMessage(what, delayMs);
    }

    public void sendUiMessage(int messageId, long delayMs) {
        hub().sendUiMessageEx(new MessageBundle(messageId), delayMs);
    }

    public void sendUiMessageEx(MessageBundle msgEx, long delayMs) {
        hub().sendUiMessageEx(msgEx, delayMs);
    }

    public void sendAidMessage(int messageId, long delayMs) {
        hub().sendAidMessage(messageId, delayMs);
    }

    public void sendAidMessageEx(MessageBundle msgEx, long delayMs) {
        hub().sendAidMessageEx(msgEx, delayMs);
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
