/*
 * Gathers mutable public fields, grouped as modes, firmware transfer, recording, screen flags and
 * streaming. Beside them are nested records for status, update and version info and the file
 * manager. No logic runs here. Lists and nested objects with initialisers are created with the
 * state, so they start non-null and empty; other object fields start null and numbers start at
 * zero.
 */
package ui_Controller.state;

import android.graphics.Bitmap;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import GeneralFunction.Player.player.SphericalParameter;
import GeneralFunction.media.MediaInfo;
import core.usb.data.LiveViewFrame;
import ui_Controller.config.StoragePaths;

/**
 * The live-view screen's state (AppState.view) and the small records AppState keeps beside it for
 * that screen: the live-view status, the update and version info and the file manager.
 */
public class LiveViewState {

	// Modes and actions
	public int nextAction, currentAction, thumbnailSetting, viewMode, captureMode, recordStopCase;
	public int orientation, flashStatus, effectMenuShown, recordingSeconds, liveViewCheckCount;
	/**
	 * The only number here that doesn't start at zero.
	 */
	public int batteryLevel = 100;

	// Firmware transfer
	public int currentDataPartId, fwChunkSize, fwFileSize, fwSentSize, fwTotalParts, fwTransferId;
	public InputStream fwInputStream;

	// Recording
	public long recordedFrameCount, recordStartTime, recordFreeSpace, availableSpace, lastEvbChangeTime;
	public long receivedBytes, videoTime;
	public Object muxer;
	public LiveViewFrame firstRecordedFrame;
	/**
	 * Created empty with the state, so readers can use it without a null check until it is
	 * reassigned.
	 */
	public ArrayList<LiveViewFrame> frameBuffer = new ArrayList<>();
	public String recordFilePath;
	public ArrayList<String> downloadedFiles = new ArrayList<>();

	// Screen flags
	public boolean usbInitRequested, liveViewImageShown, popupShown, popupDismissed, resumedInStop;
	public boolean wasDetached, pendingDetach, mergePending, isRecording, autoPlayback;
	public boolean lowBatteryPending, isMemoryFull;
	public Bitmap lastFrameBitmap;
	/**
	 * Created with the state, so isPaused can be read at once and starts false.
	 */
	public PlayerStatus playerState = new PlayerStatus();
	public SphericalParameter currentSphericalParameter;

	// Streaming
	public String streamingLink;

	public static class PlayerStatus {
		public boolean isPaused;
	}

	/** AppState.liveViewStatus */
	public static class Status {
		public boolean firstFrameReceived;
	}

	/** AppState.updateInfo */
	public static class UpdateInfo {
		public boolean isFwUpdating, apkUpdateNow;
		public String apkVersionInfo, apkReleaseNotes;
	}

	/** AppState.versionInfo */
	public static class VersionInfo {
		public String appVersion, cameraFwVersion;
	}

	/** AppState.fileManager: the folder the camera's files go to and its file database. */
	public static class FileManager {
		/**
		 * The File is built from StoragePaths.mediaDir when a FileManager is created. A later
		 * change to that path doesn't move an existing FileManager's folder.
		 */
		public File currentFolder = new File(StoragePaths.mediaDir);
		public FileDb fileDb = new FileDb();
	}

	public static class FileDb {
		public String usbMountPath;
		/** The app's media database (set by UI_ModeMain when the app starts). */
		public MediaInfo dbHelper;
	}
}
