/*
 * Holds process-wide settings in static fields, with plain getters and setters and no locking.
 * context must be set before load is called; with a null context, load fails. load restores only
 * part of the state. The agreement toggles, the camera-form values, EV, white balance, filter,
 * date stamp, screen size level and the SD flags keep their initial values until something sets
 * them. videoMode and autoPlayback have no setters here, so load is their only source.
 */
package GeneralFunction.settings;

import android.content.Context;
import android.content.SharedPreferences;

import GeneralFunction.prefs.PrefsProvider;

/**
 * The static settings store. The settings screen edits it and saves it to preferences on pause;
 * load() reads it back at start. LiveViewHandler pushes it to the camera (18519). The "Value"
 * setters keep the camera's form of a setting as ValueConverter gives it.
 */
public class CameraSettings {

    /** The application context, set by UI_ModeMain when the app starts. */
    public static Context context;

    /**
     * The menu-row settings hold row indexes, not camera values; ValueConverter turns them into
     * what the camera takes.
     */
    private static int storeLocation, videoResolution, photoResolution, liveViewMode, recordingTime;
    /**
     * waterMark starts at 1, the same default load uses, so it reads the same before and after
     * load.
     */
    private static int selfTimer, pipView, shutterSound, waterMark = 1, timelapse, language;
    private static int userAgreementToggle, privacyPolicyToggle;
    private static int videoResolutionValue, photoResolutionValue, shutterSoundValue, waterMarkValue;
    private static int levelSetting, modeSetting, stateSetting;
    /** EV row 6 is 0 EV (ValueConverter.toEvb). */
    private static int evb = 6, whiteBalance, filter, cameraValue, dateStampValue, screenSizeLevel;
    private static boolean dateStampOn, appPaused;
    private static int videoMode;
    private static boolean autoPlayback;
    private static boolean sdEvent, sdRemoved;

    /** Reads every stored setting; the defaults are 0, the watermark's 1. */
    public static void load() {
        // Every key below is read from the shared "mini_settings" file with the default shown. A
        // missing key leaves that default in place.
        SharedPreferences prefs = PrefsProvider.getPreferences(context);
        storeLocation = prefs.getInt("storeLocation", 0);
        videoResolution = prefs.getInt("videoResolution", 0);
        photoResolution = prefs.getInt("photoResolution", 0);
        liveViewMode = prefs.getInt("liveViewMode", 0);
        recordingTime = prefs.getInt("recordingTime", 0);
        // The self-timer is stored under the key "getSelfTimer", so whatever saves it has to use
        // that exact key.
        selfTimer = prefs.getInt("getSelfTimer", 0);
        pipView = prefs.getInt("pipView", 0);
        shutterSound = prefs.getInt("shutterSound", 0);
        // A missing waterMark entry gives 1, not 0.
        waterMark = prefs.getInt("waterMark", 1);
        timelapse = prefs.getInt("timelapse", 0);
        language = prefs.getInt("language", 0);
        videoMode = prefs.getInt("videoMode", 0);
        // Stored as a boolean, unlike the int settings above. SharedPreferences throws
        // ClassCastException when a key is read with a different type than it was saved with.
        autoPlayback = prefs.getBoolean("autoPlayback", false);
    }

    public static int getStoreLocation() { return storeLocation; }
    public static void setStoreLocation(int v) { storeLocation = v; }
    public static int getVideoResolution() { return videoResolution; }
    public static void setVideoResolution(int v) { videoResolution = v; }
    public static int getPhotoResolution() { return photoResolution; }
    public static void setPhotoResolution(int v) { photoResolution = v; }
    public static int getLiveViewMode() { return liveViewMode; }
    public static void setLiveViewMode(int v) { liveViewMode = v; }
    public static int getRecordingTime() { return recordingTime; }
    public static void setRecordingTime(int v) { recordingTime = v; }
    public static int getSelfTimer() { return selfTimer; }
    public static void setSelfTimer(int v) { selfTimer = v; }
    public static int getPipView() { return pipView; }
    public static void setPipView(int v) { pipView = v; }
    public static int getShutterSound() { return shutterSound; }
    public static void setShutterSound(int v) { shutterSound = v; }
    public static int getWaterMark() { return waterMark; }
    public static void setWaterMark(int v) { waterMark = v; }
    public static int getTimelapse() { return timelapse; }
    public static void setTimelapse(int v) { timelapse = v; }
    public static int getLanguage() { return language; }
    public static void setLanguage(int v) { language = v; }
    public static int getUserAgreementToggle() { return userAgreementToggle; }
    public static void setUserAgreementToggle(int v) { userAgreementToggle = v; }
    public static int getPrivacyPolicyToggle() { return privacyPolicyToggle; }
    public static void setPrivacyPolicyToggle(int v) { privacyPolicyToggle = v; }

    public static void setVideoResolutionValue(int v) { videoResolutionValue = v; }
    public static void setPhotoResolutionValue(int v) { photoResolutionValue = v; }
    public static void setShutterSoundValue(int v) { shutterSoundValue = v; }
    public static void setWaterMarkValue(int v) { waterMarkValue = v; }
    public static void setLevelSetting(int v) { levelSetting = v; }
    public static void setModeSetting(int v) { modeSetting = v; }
    public static void setStateSetting(int v) { stateSetting = v; }

    public static int getEvb() { return evb; }
    /**
     * Holds the EV row, 0..12, where the default 6 means 0 EV. ValueConverter.toEvb clamps rows
     * outside that range.
     */
    public static void setEvb(int v) { evb = v; }
    public static int getWhiteBalance() { return whiteBalance; }
    public static void setWhiteBalance(int v) { whiteBalance = v; }
    public static int getFilter() { return filter; }
    public static void setFilter(int v) { filter = v; }
    public static void setCameraValue(int v) { cameraValue = v; }
    public static boolean isDateStampOn() { return dateStampOn; }
    public static void setDateStampOn(boolean on) { dateStampOn = on; }
    public static void setDateStampValue(int v) { dateStampValue = v; }
    public static void setAppPaused(boolean paused) { appPaused = paused; }
    public static int getVideoMode() { return videoMode; }
    public static boolean isAutoPlayback() { return autoPlayback; }

    /** An SD card was mounted or removed since the last resetSdEvent (UI_ModeMain's receiver). */
    public static void setSdEvent(boolean removed) { sdEvent = true; sdRemoved = removed; }
    /**
     * Stays true from setSdEvent until resetSdEvent. A second event before the reset only
     * overwrites sdRemoved, so the earlier event's kind is lost.
     */
    public static boolean hasSdEvent() { return sdEvent; }
    public static boolean isSdRemoved() { return sdRemoved; }
    /**
     * Clears only the flag; isSdRemoved keeps reporting the last event's kind.
     */
    public static void resetSdEvent() { sdEvent = false; }
    /** The key that DimensionBuilder.getDimension takes for this screen. */
    public static int getScreenSizeLevel() { return screenSizeLevel; }
    public static void setScreenSizeLevel(int v) { screenSizeLevel = v; }
}
