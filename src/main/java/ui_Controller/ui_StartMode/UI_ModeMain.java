/*
 * Keeps the routing state the whole app shares: a map from mode group to registered screen, the
 * current screen and mode, and a key mask that screens consult before acting. onCreate must run
 * before anything else: it restores the language, builds AppState and the media database, installs
 * the crash handler, registers the SD and USB receivers, and creates the main-thread UI handler
 * and the AidServer background handler that every send method posts to. Camera packets from
 * UsbRemote go through downloadPhoto first, then to HandlerRegistry or, failing that, the UI
 * handler. Screens call setMode when they start and switchActivity when they leave.
 */
package ui_Controller.ui_StartMode;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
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
import GeneralFunction.HandlerRegistry;
import GeneralFunction.facebook.FacebookLogin;
import GeneralFunction.Logger;
import GeneralFunction.base.BaseActivity;
import GeneralFunction.file.FileUtil;
import GeneralFunction.media.MediaInfo;
import GeneralFunction.callback.ExitCallback;
import GeneralFunction.prefs.PrefsProvider;
import GeneralFunction.settings.CameraSettings;
import common.message.MessageBundle;
import core.usb.DownloadTask;
import core.usb.UsbRemote;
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

    /**
     * Keyed by mode & 0xFF00, so each group holds one screen; setMode adds or replaces it and
     * switchActivity removes it. targetOf reads it from both the main and the AidServer thread.
     */
    private final HashMap<Integer, BaseActivity> screens = new HashMap<>();
    /**
     * The fallback target for messages without a matching group; set only by setMode, and the
     * screen exitCallback.exit finishes.
     */
    private BaseActivity currentActivity;
    private int currentMode;
    /**
     * A set bit means that key may be used; it starts with the low 32 bits set, lockKeys clears
     * bits and unlockKeys sets them.
     */
    private long keyMask = 0xFFFFFFFFL;
    private Handler uiHandler;
    private Handler aidHandler;

    /** The camera's USB link. */
    public UsbRemote usbRemote;
    /** The camera files being downloaded. */
    public DownloadTask downloadTask = new DownloadTask();
    /** A camera with older firmware than the app carries is asked to upgrade before live view. */
    public boolean forceFwUpgradeEnabled = true;
    private int nextActivity;
    private Intent nextIntent;
    /**
     * Action for the permission PendingIntent; the intent is bound to this package and the
     * receiver is registered as not exported.
     */
    private static final String ACTION_USB_PERMISSION = "com.fenrotor.mini.USB_PERMISSION";

    /** USB attach, detach and permission answers become the camera messages 18436, 18435, 18437. */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                sendUiMessage(new MessageBundle(18436));
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // The link is closed before 18435 goes out, so the screen handling it already
                // finds the link down.
                usbRemote.close();
                sendUiMessage(new MessageBundle(18435));
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                MessageBundle answer = new MessageBundle(18437);
                // A missing extra counts as denied.
                answer.putBoolean("usb_permission", intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                sendUiMessage(answer);
            }
        }
    };

    private final ExitCallback exitCallback = new ExitCallback() {
        @Override
        public void setExiting(boolean exiting) {
            // appState.destroyed follows the crash handler's exiting flag.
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
        // Assigned first, before any receiver or screen calls into CameraSettings.
        CameraSettings.context = this;
        // The language chosen in the settings comes back at every start; the first start stores the phone's.
        if (PrefsProvider.getPreferences(this).contains("language")) {
            Logger.applyLocale(PrefsProvider.getPreferences(this).getInt("language", 0));
        } else {
            // The stored value is getSystemLanguage's index; this branch applies no locale, so the
            // phone's own language stays in effect.
            PrefsProvider.getEditor(this).putInt("language", getSystemLanguage()).apply();
        }
        // AppState must exist before reloadStorage, which writes into its sessionState.
        appState = new AppState();
        // The live view's file database is the gallery's media database.
        reloadStorage();
        // Depends on reloadStorage above having created mediaInfo; from here the file database and
        // the session share one MediaInfo.
        appState.fileManager.fileDb.dbHelper = appState.sessionState.mediaInfo;
        CrashHandler.install(this, exitCallback);
        DelayUtil.init(this);
        // SD card events reach the gallery through CameraSettings (checkSdCardState).
        IntentFilter sdFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        sdFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        sdFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry the volume path as a file URI, so without this data scheme the
        // filter would match none of them.
        sdFilter.addDataScheme("file");
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Mounted passes false; removed and eject pass true.
                CameraSettings.setSdEvent(!Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()));
            }
        }, sdFilter);
        // Bound to the main looper, so handleMessage on a screen runs on the UI thread whichever
        // thread sent the message.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                BaseActivity target = targetOf(msg);
                if (target != null) {
                    target.handleMessage(msg);
                }
            }
        };
        usbRemote = new UsbRemote(new UsbRemote.Listener() {
            @Override
            public void onPacket(MessageBundle bundle) {
                // The camera closed the session (18443): the screen may switch.
                if (bundle.getMessage().what == 18443) {
                    appState.switchReady = true;
                }
                // Every packet passes through downloadPhoto before dispatch, so a fetched photo is
                // written to disk before any screen hears of that packet.
                downloadPhoto(bundle);
                // Camera answers go to the screen that registered for them, else the current one.
                if (!HandlerRegistry.getInstance().dispatch(UI_ModeMain.this, bundle)) {
                    sendUiMessage(bundle);
                }
            }

            @Override
            public void onLinkError() {
                // Sent with no delay to whichever screen targetOf picks.
                sendUiMessage(8733, 0);
            }
        });
        IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction(ACTION_USB_PERMISSION);
        // With RECEIVER_NOT_EXPORTED only the system and this app can deliver these actions.
        registerReceiver(usbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);
        HandlerThread aidThread = new HandlerThread("AidServer");
        // Started before getLooper is called so that a looper exists to return.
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
        // peekData avoids creating an empty Bundle for messages without data. Example: mode 0x0403
        // gives group 0x0400 (1024); with no gallery screen registered the message falls back to
        // currentActivity.
        if (msg.peekData() != null && msg.peekData().containsKey("mode")) {
            BaseActivity owner = screens.get(msg.peekData().getInt("mode") & 0xFF00);
            if (owner != null) {
                return owner;
            }
        }
        // Null until some screen calls setMode; both handlers then drop the message.
        return currentActivity;
    }

    /** A screen's start: the settings and the media database. */
    public void init() {
        CameraSettings.load();
        // A no-op once onCreate has opened the database.
        reloadStorage();
    }

    /** Opens the media database the gallery indexes into, unless it is open. */
    public void reloadStorage() {
        if (appState.sessionState.mediaInfo == null) {
            // Created at most once per process; fileDb.dbHelper holds this same instance.
            appState.sessionState.mediaInfo = new MediaInfo(this);
        }
    }

    /** Tells the media store about every file in the phone's and the SD card's media folders. */
    public void scanMediaFiles() {
        String sdPath = Logger.getSdCardPath(this);
        // With no SD card the second entry is null and the loop skips it.
        String[] dirs = {StoragePaths.mediaDir, sdPath == null ? null : sdPath + "/Android/data/com.fenrotor.mini/DCIM/Madv Mini"};
        for (String dir : dirs) {
            // listFiles gives null for a missing or unreadable folder, so that folder is skipped;
            // only direct entries are passed on, not the contents of subfolders.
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
            // Only BaseActivity screens are registered; for any other activity the mode changes
            // but routing does not. Example: mode 0x0801 registers under 0x0800 (2048), replacing
            // an earlier settings screen.
            screens.put(mode & 0xFF00, (BaseActivity) activity);
            currentActivity = (BaseActivity) activity;
        }
    }

    public int getCurrentMode() {
        return currentMode;
    }

    /** Starts the next screen in place of the one leaving; group is the next screen's mode group. */
    public void switchActivity(int group, Activity from, Intent intent) {
        Logger.log("UI_ModeMain", "switchActivity 0x" + Integer.toHexString(group), 3);
        // The group removed comes from currentMode, not from the group argument, which is only
        // logged; the next screen registers itself through setMode.
        screens.remove(currentMode & 0xFF00);
        from.startActivity(intent);
        // Finishing after startActivity keeps the leaving screen off the back stack.
        from.finish();
    }

    /** The settings screen starts: the keys that the leaving screen locked are freed. */
    public void initSettingMode() {
        // Sets the low 28 bits, 0x0FFFFFFF, and leaves the higher bits as they were.
        unlockKeys(268435455L);
    }

    /** The settings' language index (Logger.LANGUAGE_TAGS) of the phone's language; English when not listed. */
    public int getSystemLanguage() {
        Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        if (locale.getLanguage().equals("zh")) {
            // Either marker is enough: zh-TW and zh-Hant give 1, while zh-CN gives 0.
            boolean traditional = locale.getScript().equals("Hant")
                    || Arrays.asList("TW", "HK", "MO").contains(locale.getCountry());
            return traditional ? 1 : 0;
        }
        // The search starts at 2 because indexes 0 and 1 are the Chinese entries handled above;
        // only the language part is compared, so every region of a listed language gets the same
        // index.
        for (int i = 2; i < Logger.LANGUAGE_TAGS.length; i++) {
            if (Logger.LANGUAGE_TAGS[i].equals(locale.getLanguage())) {
                return i;
            }
        }
        return 2;
    }

    /** Keys in mask may be used again. */
    public void setKeyMask(long mask) {
        // Replaces the whole mask, unlike lockKeys and unlockKeys, which change only the given
        // bits.
        keyMask = mask;
    }

    /** True when every key in mask is allowed. */
    public boolean checkKeyMask(long mask) {
        // Every requested bit must be set: with keyMask 0b0110, mask 0b0010 passes and 0b0011
        // fails.
        return (keyMask & mask) == mask;
    }

    public void lockKeys(long mask) {
        // Example: lockKeys(268435455) on the initial 0xFFFFFFFF leaves 0xF0000000.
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
        // A copy of the bundle's Message is queued, since a Message can sit in only one queue at a
        // time; a delay of 0 still posts to the end of the queue.
        Message msg = Message.obtain(msgEx.getMessage());
        uiHandler.sendMessageDelayed(msg, delayMs);
    }

    public void sendAidMessage(int messageId, long delayMs) {
        sendAidMessageEx(new MessageBundle(messageId), delayMs);
    }

    public void sendAidMessageEx(MessageBundle msgEx, long delayMs) {
        Message msg = Message.obtain(msgEx.getMessage());
        // The message is handled later on the AidServer thread, so handleAidMessage runs off the
        // UI thread.
        aidHandler.sendMessageDelayed(msg, delayMs);
    }

    /** Makes activity the screen that gets messages, keeping the mode. */
    public void setCurrentActivity(Activity activity) {
        // The activity replaces whatever screen the current mode's group held.
        setMode(currentMode, activity);
    }

    /** The screen to open next (a mode group) and its intent; 0 and null clear it. */
    public void setNextActivity(int group, Intent intent) {
        nextActivity = group;
        nextIntent = intent;
    }

    /** Enters mode without changing the screen that gets messages. */
    public void setModeSilently(int mode) {
        // screens and currentActivity stay as they are, so messages keep reaching the same
        // screens.
        currentMode = mode;
    }

    private UsbManager usbManager() {
        return (UsbManager) getSystemService(Context.USB_SERVICE);
    }

    /** The attached camera, or null. */
    private UsbDevice findCamera() {
        for (UsbDevice device : usbManager().getDeviceList().values()) {
            // The first device with an interface UsbRemote accepts is taken; other devices are
            // ignored.
            if (UsbRemote.findInterface(device) != null) {
                return device;
            }
        }
        return null;
    }

    public boolean hasUsbDevice() {
        return findCamera() != null;
    }

    /** Asks the user for the camera; the answer comes as 18437 ("usb_permission"). */
    public void requestUsbPermission() {
        UsbDevice camera = findCamera();
        if (camera == null) {
            return;
        }
        // With permission already held the answer is sent at once, so callers always receive it as
        // the same 18437 message.
        if (usbManager().hasPermission(camera)) {
            MessageBundle answer = new MessageBundle(18437);
            answer.putBoolean("usb_permission", true);
            sendUiMessage(answer);
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
        // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the intent, which
        // usbReceiver turns into 18437.
        usbManager().requestPermission(camera, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    /** Opens the link to an attached camera that may be used, then the session with it. */
    public void initUsb() {
        UsbDevice camera = findCamera();
        // Without permission only the request is made; the link is not opened in this call.
        if (camera != null && !usbManager().hasPermission(camera)) {
            requestUsbPermission();
            return;
        }
        // A failed open is handled the same way as no camera.
        if (camera != null && usbRemote.open(usbManager(), camera)) {
            openCommunication();
        } else {
            // No camera: 18432 finds the link closed and shows the no-camera view.
            sendUiMessage(new MessageBundle(18432));
        }
    }

    /** Starts a session with the camera; its answer (18432) begins the handshake. */
    public void openCommunication() {
        sendUsbCommand(new MessageBundle(18432));
    }

    public void sendUsbCommand(MessageBundle msgEx) {
        // Without a link there is no session to close.
        if (msgEx.getMessage().what == 18443 && !usbRemote.isConnected()) {
            // switchReady is set as if the camera had answered 18443, so a screen waiting to
            // switch is not kept waiting.
            appState.switchReady = true;
            return;
        }
        usbRemote.sendCommand(msgEx);
    }

    public void sendUsbCommandDelayed(MessageBundle msgEx, long delayMs) {
        usbRemote.sendCommand(msgEx, delayMs);
    }

    public boolean isSendingFw() {
        return usbRemote.isSendingFw();
    }

    /** The attached camera's serial number, or null. */
    public String getCameraSerial() {
        UsbDevice camera = findCamera();
        return camera == null ? null : camera.getSerialNumber();
    }

    public int getDownloadingCount() {
        return downloadTask.getCount();
    }

    public void cancelDownload() {
        downloadTask.clear();
    }

    /** The signed-in Facebook account, or null. */
    public FacebookLogin.Account getFacebookAccount() {
        return FacebookLogin.getAccount();
    }

    /**
     * A photo the camera took (18453) is fetched (18465) into the current folder; once it is on
     * the phone the capture is done (8710), and 8730 follows when nothing else is downloading.
     */
    private void downloadPhoto(MessageBundle bundle) {
        int what = bundle.getMessage().what;
        if (what == 18453 && bundle.getInt("result") == 0) {
            // The path is queued before the fetch command goes out, so the 18465 reply finds it
            // through getFilePath.
            downloadTask.add(new File(appState.fileManager.currentFolder, bundle.getString("file_name")).getPath());
            MessageBundle fetch = new MessageBundle(18465);
            fetch.putInt("IsMiddleData", 0);
            sendUsbCommand(fetch);
        } else if (what == 18453) {
            // The camera took no photo: the capture is over all the same.
            sendUiMessage(new MessageBundle(8710));
        } else if (what == 17966 && bundle.getInt("result") == 0) {
            // A photo taken while recording (PIV): it is fetched the same way, through the live view (8760 → 18465).
            downloadTask.add(new File(appState.fileManager.currentFolder, bundle.getString("file_name")).getPath());
            sendUiMessage(new MessageBundle(8760));
        } else if (what == 18465 && bundle.getMessage().getData().containsKey("file_data") && downloadTask.getFilePath() != null) {
            String path = downloadTask.getFilePath();
            File file = new File(path);
            file.getParentFile().mkdirs();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                out.write(bundle.getMessage().getData().getByteArray("file_data"));
            } catch (java.io.IOException e) {
                Logger.log("UI_ModeMain", "photo download failed: " + e, 0);
                // On a failed write the partial file is removed; the steps below run either way.
                file.delete();
            }
            // Drops the entry just written, the one getFilePath returned.
            downloadTask.finishFirst();
            indexMediaFile(path, 0);
            sendUiMessage(new MessageBundle(8710));
            // Example: with two photos queued, 8710 is sent after each and 8730 once, after the
            // second.
            if (downloadTask.getCount() == 0) {
                sendUiMessage(new MessageBundle(8730));
            }
        }
    }

    /** Adds a new photo (type 0) or video (1) on the phone to the media database and the media store. */
    public void indexMediaFile(String path, int fileType) {
        File file = new File(path);
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        // Only the size is read, no pixels are decoded; for videos decodeFile is skipped and
        // outWidth and outHeight stay 0, and an image that cannot be decoded leaves them at -1.
        size.inJustDecodeBounds = true;
        if (fileType == 0) {
            android.graphics.BitmapFactory.decodeFile(path, size);
        }
        MediaInfo db = appState.fileManager.fileDb.dbHelper;
        // The argument after the two timestamps is the current row count plus one, e.g. 41 when
        // the database holds 40 rows.
        db.insertFile(file.getName(), file.getParent() + "/", file.length(), fileType, 1, size.outWidth, size.outHeight,
                0L, file.lastModified(), file.lastModified(), db.getCount() + 1, 0,
                false, true, false, false, true, true, true, false, false);
        // Also makes the file visible through the media store; the callback is null, so completion
        // is not observed.
        android.media.MediaScannerConnection.scanFile(this, new String[]{path}, null, null);
    }
}
