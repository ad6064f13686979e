/*
 * Mutable holder of playback, recording and live-view state, kept as AppState.controller;
 * AppState.reset() replaces it with a new instance. Its only logic is in the constructor, which
 * creates a StreamBuffer and a MixerState, and in clearMask, which zeroes mask and can be called
 * again later. Every field is public, and no access is synchronized in the code here. The two
 * Mutex fields are final, so every reader always sees the same two objects.
 */
package ui_Controller.state;

import GeneralFunction.Mutex;
import GeneralFunction.Player.player.VideoPlayer;
import GeneralFunction.transfer.DataReader;
import GeneralFunction.transfer.DataWriter;
import GeneralFunction.video.FrameData;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.view.OrientationEventListener;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Timer;

import core.usb.data.LiveViewFrame;
import ui_Controller.config.PresetOptions;
import ui_Controller.config.StoragePaths;

public class PlayerController {

	public int state = 0;
	public boolean seeking = false;
	public long lastSeekTime = 0;
	public Timer pollTimer = null;
	public final Mutex touchTracker = new Mutex();
	public ArrayList<Integer> selectedIds = new ArrayList<Integer>();
	public final Mutex gestureTracker = new Mutex();
	public StreamBuffer buffer = null;
	public MixerState mixer = null;
	public boolean recording = false;
	public boolean previewing = false;
	public ArrayList<FrameData> pendingTasks = new ArrayList<>();
	public long startMs = 0;
	public long lastMs = 0;
	public long elapsedMs = 0;
	public long deadlineMs = 0;
	public int frameDrops = 0;
	public int retries = 0;
	public int errors = 0;
	public int warnings = 0;
	public int skipped = 0;
	public long lastFrameNs = 0;
	/**
	 * maxRetries (10) and retryLimit (4) are separate fields with separate defaults.
	 */
	public int maxRetries = 10;
	public boolean dirty = false;
	public boolean closing = false;
	public ObjectAnimator fadeAnimator = null;
	public int screenOrientation = 0;
	public FileInputStream inputFile = null;
	public int readCount = 0;
	public int maskValue = 0xFC00;
	public int widthPx = 0;
	public int heightPx = 0;
	public int rotationDeg = 0;
	/**
	 * A fixed 12-byte array created for each instance, so each controller has its own copy.
	 */
	public byte[] fileTag = {70, 80, 85, 80, 68, 65, 84, 69, 46, 68, 65, 84};
	public DataWriter outputWriter = null;
	public DataReader inputReader = null;
	public OrientationEventListener orientationListener = null;
	public BroadcastReceiver storageReceiver = null;
	public BroadcastReceiver batteryReceiver = null;
	public int batteryLevel = 100;
	public boolean charging = false;
	public boolean connected = false;
	public VideoPlayer currentPlayer = null;
	public long lastUpdateMs = 0;
	public String currentPath = null;
	public long timeoutMs = 0;
	public long pollIntervalMs = 0;
	public long frameRate = 30;
	public long prepareMs = 0;
	public long stopMs = 0;
	public long resumeMs = 0;
	public boolean playing = false;
	public int zoomStep = 0;
	public double scale = 0.0;
	public boolean mirrored = false;
	public long bytesWritten = 0;
	public String outputPath = null;
	public Bitmap lastBitmap = null;
	public boolean autoFocus = true;
	public boolean flashOn = false;
	public ArrayList<LiveViewFrame> overlays = new ArrayList<LiveViewFrame>();
	public LiveViewFrame activeOverlay = null;
	public int overlayIndex = 0;
	/**
	 * Starts as the Weibo entry of PresetOptions.LivePlatform.
	 */
	public PresetOptions.LivePlatform platform = PresetOptions.LivePlatform.LIVE_PLATFORM_WEIBO;
	/**
	 * Each controller gets three separate CacheState objects.
	 */
	public CacheState titleCache = new CacheState();
	public CacheState thumbCache = new CacheState();
	public CacheState metaCache = new CacheState();
	public boolean uploading = false;
	public boolean syncing = false;
	public int orientation = 0;
	/**
	 * outWidth starts at 0x100 (256), and outHeight and thumbHeight both start at 0x120 (288).
	 */
	public int outWidth = 0x100;
	public int outHeight = 0x120;
	public int thumbHeight = 0x120;
	public int minZoom = 0;
	public int maxZoom = 0;
	/**
	 * Copies StoragePaths.quickViewDir when the controller is built; changing it affects only this
	 * instance.
	 */
	public String quickViewDir = StoragePaths.quickViewDir;
	public boolean paused = false;
	public boolean active = false;
	public boolean ready = false;
	public boolean logging = false;
	public boolean debug = false;
	/**
	 * Fixed at 14 entries; clearMask loops over mask.length, so it follows any change to this
	 * array's size.
	 */
	public int[] mask = new int[14];
	public int phase = 0;
	public boolean inverted = false;
	public int retryLimit = 4;
	/**
	 * pendingOps has no initializer and stays 0; mode is set to 0 in the constructor, the same as
	 * its default.
	 */
	public int pendingOps;
	public int mode;
	public int readPos = 0;

	public PlayerController() {
		buffer = new StreamBuffer();
		mixer = new MixerState();
		mode = 0;
		clearMask();
	}

	/**
	 * Sets every entry to 0 in place, keeping the same array object, so any other holder of a
	 * reference also sees the zeros.
	 */
	public void clearMask() {
		for (int i = 0; i < mask.length; i++) {
			mask[i] = 0;
		}
	}
}
