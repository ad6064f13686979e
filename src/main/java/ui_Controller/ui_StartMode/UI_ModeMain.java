package ui_Controller.ui_StartMode;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import GeneralFunction.DelayUtil;
import GeneralFunction.Logger;
import GeneralFunction.base.BaseActivity;
import GeneralFunction.file.FileUtil;
import GeneralFunction.media.MediaInfo;
import GeneralFunction.callback.ExitCallback;
import GeneralFunction.prefs.PrefsProvider;
import GeneralFunction.settings.CameraSettings;
import common.message.MessageBundle;
import ui_Controller.config.StoragePaths;
import ui_Controller.state.AppState;

/**
 * The Application and the app's message hub. UI messages run on the main thread and reach the
 * handleMessage of the screen they belong to; AID messages run on one background thread and reach
 * its handleAidMessage. A mode is a screen group (mode and 0xFF00: 256 live view, 1024 gallery,
 * 2048 settings) plus its state in the low bits. A message that carries a "mode" goes to the
 * screen of that group when one is registered, any other to the current screen.
 */
public class UI_ModeMain extends Application {

    /** The app state that every screen reads. */
    public AppState appState;

    private final HashMap<Integer, BaseActivity> screens = new HashMap<>();
    private BaseActivity currentActivity;
    private int currentMode;
    private long keyMask = 0xFFFFFFFFL;
    private Handler uiHandler;
    private Handler aidHandler;

    private final ExitCallback exitCallback = new ExitCallback() {
        @Override
        public void setExiting(boolean exiting) {
            appState.destroyed = exiting;
        }

        @Override
        public void exit() {
            if (currentActivity != null) {
                currentActivity.finish();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        CameraSettings.context = this;
        // The language chosen in the settings comes back at every start.
        if (PrefsProvider.getPreferences(this).contains("language")) {
            Logger.applyLocale(PrefsProvider.getPreferences(this).getInt("language", 0));
        }
        appState = new AppState();
        CrashHandler.install(this, exitCallback);
        DelayUtil.init(this);
        // SD card events reach the gallery through CameraSettings (checkSdCardState).
        IntentFilter sdFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        sdFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        sdFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        sdFilter.addDataScheme("file");
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CameraSettings.setSdEvent(!Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()));
            }
        }, sdFilter);
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                BaseActivity target = targetOf(msg);
                if (target != null) {
                    target.handleMessage(msg);
                }
            }
        };
        HandlerThread aidThread = new HandlerThread("AidServer");
        aidThread.start();
        aidHandler = new Handler(aidThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                BaseActivity target = targetOf(msg);
                if (target != null) {
                    target.handleAidMessage(msg);
                }
            }
        };
    }

    private BaseActivity targetOf(Message msg) {
        if (msg.peekData() != null && msg.peekData().containsKey("mode")) {
            BaseActivity owner = screens.get(msg.peekData().getInt("mode") & 0xFF00);
            if (owner != null) {
                return owner;
            }
        }
        return currentActivity;
    }

    /** A screen's start: the settings and the media database. */
    public void init() {
        CameraSettings.load();
        reloadStorage();
    }

    /** Opens the media database the gallery indexes into, unless it is open. */
    public void reloadStorage() {
        if (appState.sessionState.displayInfo == null) {
            appState.sessionState.displayInfo = new MediaInfo(this);
        }
    }

    /** Tells the media store about every file in the phone's and the SD card's media folders. */
    public void scanMediaFiles() {
        String sdPath = GeneralFunction.Logger.getSdCardPath(this);
        String[] dirs = {StoragePaths.mediaDir, sdPath == null ? null : sdPath + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini"};
        for (String dir : dirs) {
            File[] files = dir == null ? null : new File(dir).listFiles();
            if (files != null) {
                for (File file : files) {
                    FileUtil.scanMediaFile(this, file.getAbsolutePath());
                }
            }
        }
    }

    /** Enters mode and makes activity the current screen of its group. */
    public void setMode(int mode, Activity activity) {
        Logger.log("UI_ModeMain", "setMode 0x" + Integer.toHexString(mode), 3);
        currentMode = mode;
        if (activity instanceof BaseActivity) {
            screens.put(mode & 0xFF00, (BaseActivity) activity);
            currentActivity = (BaseActivity) activity;
        }
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    /** Starts the next screen in place of the one leaving; group is the next screen's mode group. */
    public void switchActivity(int group, Activity from, Intent intent) {
        Logger.log("UI_ModeMain", "switchActivity 0x" + Integer.toHexString(group), 3);
        screens.remove(currentMode & 0xFF00);
        from.startActivity(intent);
        from.finish();
    }

    /** Starts the screen of the class named className in place of the one leaving. */
    public void switchActivity(int group, Activity from, String className) {
        switchActivity(group, from, new Intent().setClassName(from, className));
    }

    /** The settings screen starts: the keys that the leaving screen locked are freed. */
    public void initSettingMode() {
        unlockKeys(268435455L);
    }

    /** The settings' language index (Logger.LANGUAGE_TAGS) of the phone's language; English when not listed. */
    public int getSystemLanguage() {
        Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        if (locale.getLanguage().equals("zh")) {
            boolean traditional = locale.getScript().equals("Hant")
                    || Arrays.asList("TW", "HK", "MO").contains(locale.getCountry());
            return traditional ? 1 : 0;
        }
        for (int i = 2; i < Logger.LANGUAGE_TAGS.length; i++) {
            if (Logger.LANGUAGE_TAGS[i].equals(locale.getLanguage())) {
                return i;
            }
        }
        return 2;
    }

    /** Keys in mask may be used again. */
    public void setKeyMask(long mask) {
        keyMask = mask;
    }

    /** True when every key in mask is allowed. */
    public boolean checkKeyMask(long mask) {
        return (keyMask & mask) == mask;
    }

    public void lockKeys(long mask) {
        keyMask &= ~mask;
    }

    public void unlockKeys(long mask) {
        keyMask |= mask;
    }

    public void sendUiMessage(MessageBundle msgEx) {
        sendUiMessageEx(msgEx, 0);
    }

    public void sendUiMessage(int messageId, long delayMs) {
        sendUiMessageEx(new MessageBundle(messageId), delayMs);
    }

    public void sendUiMessageEx(MessageBundle msgEx, long delayMs) {
        Message msg = Message.obtain(msgEx.getMessage());
        uiHandler.sendMessageDelayed(msg, delayMs);
    }

    public void sendAidMessage(int messageId, long delayMs) {
        sendAidMessageEx(new MessageBundle(messageId), delayMs);
    }

    public void sendAidMessageEx(MessageBundle msgEx, long delayMs) {
        Message msg = Message.obtain(msgEx.getMessage());
        aidHandler.sendMessageDelayed(msg, delayMs);
    }
}
