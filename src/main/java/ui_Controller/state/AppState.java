package ui_Controller.state;

import GeneralFunction.base.BaseActivity;

public class AppState {
	public boolean ready = false;
	public boolean paused = false;
	public boolean enabled = true;
	public int status = 0;
	public TrackInfo info;
	public long sizeLimit;
	public int frameCount;
	public PlayerController controller;
	public ClipInfo clipInfo;
	public SensorState sensorState;
	public BaseActivity encoder;
	public SessionState sessionState;
	public DisplaySettings displaySettings;
	public boolean destroyed = false;
	public ExitState exitState = new ExitState();
	public ProcessInfo processInfo = new ProcessInfo();

	/** When back was last pressed, for press-twice-to-quit. */
	public static class ExitState {
		public long lastBackPressTime = 0;
	}

	/** This app's process; uid keys its traffic counters. */
	public static class ProcessInfo {
		public int uid = android.os.Process.myUid();
	}
	/** The memory card's root, null when there is none; sdCardRemoved is set when it goes. */
	public String sdCardPath;
	public boolean sdCardRemoved = false;
	// The live-view screen's state (LiveViewHandler).
	public boolean switchReady = false;
	public boolean liveViewStarted = false;
	public boolean usbPermissionPending = false;
	public LiveViewState view = new LiveViewState();
	public LiveViewState.Status liveViewStatus = new LiveViewState.Status();
	public LiveViewState.UpdateInfo updateInfo = new LiveViewState.UpdateInfo();
	public LiveViewState.VersionInfo versionInfo = new LiveViewState.VersionInfo();
	public LiveViewState.FileManager fileManager = new LiveViewState.FileManager();
	// The live platform chosen and its texts (LivePlatformFragment).
	public LiveConfig liveConfig = new LiveConfig();

	public AppState() {
		// reset rebuilds every sub-state, so references taken before a reset point to discarded
		// objects. ready, paused, enabled and status are not touched by reset.
		reset();
	}

	public void reset() {
		// Computed in long: 2147483647 / 8 = 268435455.
		sizeLimit = (long) Integer.MAX_VALUE / 8;
		frameCount = 0;
		controller = new PlayerController();
		clipInfo = new ClipInfo();
		sensorState = new SensorState();
		sessionState = new SessionState();
		displaySettings = new DisplaySettings();
		info = new TrackInfo();
		encoder = null;
	}
}
