/*
 * Runs the live view activity. It builds the views and key listeners, turns taps and lifecycle
 * events into numbered messages stamped with screen group 256, and hands every incoming message
 * first to LiveStreamingService and then to LiveViewHandler. The handler calls back into the
 * public methods here to show hints, drive the recording and stream timers, write camera frames
 * into a MediaMuxer, join clip recordings, and manage thumbnails and firmware files. Shared state
 * lives in globalState, the application's AppState, which both sides read and write. clipPaths,
 * clipDurations and clipFrameCounts are parallel lists that gain one entry per finished clip.
 */
package ui_Controller.ui_Liveview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrotor.mini.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import GeneralFunction.DelayUtil;
import GeneralFunction.DialogHelper;
import GeneralFunction.Logger;
import GeneralFunction.Player.player.SphericalVideoPlayer;
import GeneralFunction.base.BaseActivity;
import GeneralFunction.file.FileUtil;
import GeneralFunction.settings.CameraSettings;
import common.message.MessageBundle;
import common.net.util.NetworkUtil;
import core.usb.data.LiveViewFrame;
import ui_Controller.config.StoragePaths;
import ui_Controller.state.AppState;
import ui_Controller.state.CodecConfig;
import ui_Controller.ui_StartMode.UI_ModeMain;

/**
 * The live view screen, the app's launcher. LiveViewHandler decides what each message means;
 * this screen owns the views, the 360 player, the recorder and the timers it drives.
 */
public class UI_LiveViewController extends BaseActivity {

	/** The screen group of the live view (UI_ModeMain routing). */
	private static final int MODE_GROUP = 256;
	/**
	 * The mask given to checkKeyMask and lockKeys throughout; while the check fails, every key
	 * listener and the back key do nothing.
	 */
	static final long ALL_KEYS = 268435455L;
	/**
	 * DelayUtil timer ids: TIMER_EVENT is the connect timeout and TIMER_TICK the one-second
	 * recording or stream tick.
	 */
	static final int TIMER_EVENT = 2, TIMER_TICK = 3;

	public UI_ModeMain modeMain;
	public AppState globalState;
	public SphericalVideoPlayer player;
	public PowerManager.WakeLock wakeLock;
	/**
	 * Parallel lists with one entry per saved clip, in the same order, appended by stopRecorder;
	 * mergeShortVideo walks clipPaths in that order.
	 */
	public ArrayList<Integer> clipDurations = new ArrayList<>();
	public ArrayList<Integer> clipFrameCounts = new ArrayList<>();
	public ArrayList<String> clipPaths = new ArrayList<>();

	private LiveViewHandler handler;
	private LiveStreamingService streaming;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private ImageView frozenFrame, thumbnail;
	private View progressLayout, controls, modeTabs, effectMenu;
	private TextView progressText, statusHint, messageBar, memoryFull, battery, recordTime, powerIcon;
	private TextView[] tabs;
	private View galleryButton, settingsButton, recordButton, viewModeButton;
	/**
	 * resumed and paused follow onResume and onPause. batteryMonitorOn keeps the receiver from
	 * being registered or unregistered twice. timerRunning lets a tick that is already queued be
	 * ignored after a stop.
	 */
	private boolean resumed, paused, batteryMonitorOn, timerRunning;
	private int timerSeconds;
	private View dateStampButton, flashButton;
	private MediaMuxer muxer;
	private String filePath;
	/**
	 * Timestamp of the last frame written; stopRecorder turns it into the clip's length.
	 */
	private long lastFrameTimestamp;
	/** Each clip's frames (data, pts µs, flags) by clip file, for mergeShortVideo. */
	private final java.util.HashMap<String, ArrayList<Object[]>> clipSamples = new java.util.HashMap<>();
	/**
	 * Stays -1 until initRecorder adds the track; writeFrame drops frames while it is negative.
	 */
	private int videoTrack = -1;
	/**
	 * Makes writeFrame send 8736 only for the first frame of each recording or clip.
	 */
	private boolean firstFrameWritten;

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// The intent may lack the extras; level -1 or scale 0 leaves the old value. Example:
			// level 37 of scale 50 gives 37 * 100 / 50 = 74%.
			if (level >= 0 && scale > 0) {
				globalState.view.batteryLevel = level * 100 / scale;
				battery.setText(globalState.view.batteryLevel + "%");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		modeMain = (UI_ModeMain) getApplication();
		globalState = modeMain.appState;
		try {
			globalState.versionInfo.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty version string is the fallback, and showApkUpdate then compares against it.
			globalState.versionInfo.appVersion = "";
		}
		setContentView(R.layout.ui_liveview_activity);
		bindViews();
		bindCaptureViews();
		// handleMessage uses both the handler and the service, so they are made before setMode and
		// before the first lifecycle message is posted.
		handler = new LiveViewHandler(this);
		streaming = new LiveStreamingService(this);
		modeMain.setMode(272, this);
		postLifecycle(12033);
		// The permissions the app needs that are not granted yet are asked for (the answer: 12042).
		ArrayList<String> missing = new ArrayList<>();
		for (String permission : StoragePaths.requiredPermissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty()) {
			// Request code 0; the answer arrives in onRequestPermissionsResult.
			requestPermissions(missing.toArray(new String[0]), 0);
		}
	}

	private void bindViews() {
		player = findViewById(R.id.SVP_ui_Liveview_Player);
		// Player status changes come back as message 8718 rather than being acted on in the
		// player's callback.
		player.setPlayerStatusListener(status -> {
			MessageBundle bundle = new MessageBundle(8718);
			bundle.putInt("sphericalVideoPlayerStatus", status);
			sendMessage(bundle);
		});
		frozenFrame = findViewById(R.id.IV_ui_Liveview_FrozenFrame);
		thumbnail = findViewById(R.id.IV_ui_Liveview_Thumbnail);
		progressLayout = findViewById(R.id.LL_ui_Liveview_Progress);
		progressText = findViewById(R.id.TV_ui_Liveview_ProgressText);
		statusHint = findViewById(R.id.TV_ui_Liveview_StatusHint);
		messageBar = findViewById(R.id.TV_ui_Liveview_MessageBar);
		memoryFull = findViewById(R.id.TV_ui_Liveview_MemoryFull);
		battery = findViewById(R.id.TV_ui_Liveview_Battery);
		recordTime = findViewById(R.id.TV_ui_Liveview_RecordTime);
		powerIcon = findViewById(R.id.TV_ui_Liveview_Power);
		controls = findViewById(R.id.LL_ui_Liveview_Controls);
		modeTabs = findViewById(R.id.LL_ui_Liveview_ModeTabs);
		tabs = new TextView[] {findViewById(R.id.TV_ui_Liveview_TabVideo), findViewById(R.id.TV_ui_Liveview_TabPhoto),
				findViewById(R.id.TV_ui_Liveview_TabTimelapse), findViewById(R.id.TV_ui_Liveview_TabClip)};
		galleryButton = findViewById(R.id.B_ui_Liveview_Gallery);
		settingsButton = findViewById(R.id.B_ui_Liveview_Settings);
		recordButton = findViewById(R.id.B_ui_Liveview_Record);
		viewModeButton = findViewById(R.id.B_ui_Liveview_ViewMode);
		effectMenu = findViewById(R.id.LL_ui_Liveview_EffectMenu);
		View.OnClickListener keys = v -> {
			// While keys are locked, every tap here is ignored. The view mode key locks them
			// itself before sending 8786.
			if (!modeMain.checkKeyMask(ALL_KEYS)) {
				return;
			}
			switch (v.getId()) {
				case R.id.B_ui_Liveview_Gallery:
					sendEmptyMessage(8452);
					break;
				case R.id.B_ui_Liveview_Settings:
					sendEmptyMessage(8454);
					break;
				case R.id.B_ui_Liveview_Record:
					// In mode 304 the key sends 8796 for capture mode 4 and 8778 otherwise. In
					// other modes, capture modes 0 and 2 send 8775 and the rest 8774.
					if (modeMain.getCurrentMode() == 304) {
						sendEmptyMessage(globalState.view.captureMode == 4 ? 8796 : 8778);
					} else {
						sendEmptyMessage(globalState.view.captureMode == 0 || globalState.view.captureMode == 2 ? 8775 : 8774);
					}
					break;
				case R.id.B_ui_Liveview_ClipPause:
					sendEmptyMessage(8794);
					break;
				case R.id.B_ui_Liveview_ViewMode:
					modeMain.lockKeys(ALL_KEYS);
					sendEmptyMessage(8786);
					break;
				case R.id.B_ui_Liveview_Effect:
					sendEmptyMessage(8790);
					break;
				// EV rows 0..12, white balances 0..4 and filters 0..5 (ValueConverter).
				case R.id.B_ui_Liveview_EvDown:
				case R.id.B_ui_Liveview_EvUp:
					// Clamped to 0..12: at 12, EvUp stays at 12, and at 0, EvDown stays at 0.
					CameraSettings.setEvb(Math.max(0, Math.min(12, CameraSettings.getEvb() + (v.getId() == R.id.B_ui_Liveview_EvUp ? 1 : -1))));
					sendEmptyMessage(8753);
					break;
				case R.id.B_ui_Liveview_WhiteBalance:
					// Wraps around: white balance 4 goes to 0, and filter 5 goes to 0 below. The
					// menu text is refreshed before the message goes out.
					CameraSettings.setWhiteBalance((CameraSettings.getWhiteBalance() + 1) % 5);
					initEffectMenu();
					sendEmptyMessage(8758);
					break;
				case R.id.B_ui_Liveview_Filter:
					CameraSettings.setFilter((CameraSettings.getFilter() + 1) % 6);
					initEffectMenu();
					sendEmptyMessage(8759);
					break;
				default:
					break;
			}
		};
		galleryButton.setOnClickListener(keys);
		settingsButton.setOnClickListener(keys);
		recordButton.setOnClickListener(keys);
		viewModeButton.setOnClickListener(keys);
		for (int id : new int[] {R.id.B_ui_Liveview_ClipPause, R.id.B_ui_Liveview_Effect, R.id.B_ui_Liveview_EvDown, R.id.B_ui_Liveview_EvUp,
				R.id.B_ui_Liveview_WhiteBalance, R.id.B_ui_Liveview_Filter}) {
			findViewById(id).setOnClickListener(keys);
		}
		bindLiveButtons();
	}

	/** The capture mode tabs, date stamp, flash and the delete-clip key. */
	private void bindCaptureViews() {
		dateStampButton = findViewById(R.id.B_ui_Liveview_DateStamp);
		flashButton = findViewById(R.id.B_ui_Liveview_Flash);
		View.OnClickListener tabKeys = v -> {
			// Tabs switch only in mode 272 and only while keys are unlocked.
			if (modeMain.getCurrentMode() != 272 || !modeMain.checkKeyMask(ALL_KEYS)) {
				return;
			}
			// Tab codes as selectModeTab takes them. Example: tapping tabs[2] gives -1, capture
			// mode 3 and tab index 2.
			int tab = v == tabs[0] ? 1 : v == tabs[1] ? 2 : v == tabs[2] ? -1 : -2;
			// Capture modes: 1 video, 0 photo, 3 time-lapse, 4 clips.
			globalState.view.captureMode = tab == 1 ? 1 : tab == 2 ? 0 : tab == -1 ? 3 : 4;
			selectModeTab(0, tab, 1);
			highlightModeButton(0, tab, 1);
		};
		for (TextView tab : tabs) {
			tab.setOnClickListener(tabKeys);
		}
		View.OnClickListener keys = v -> {
			if (!modeMain.checkKeyMask(ALL_KEYS)) {
				return;
			}
			switch (v.getId()) {
				case R.id.B_ui_Liveview_DateStamp:
					// Date stamp and flash lock the keys before their message; the clip delete key
					// does not.
					modeMain.lockKeys(ALL_KEYS);
					sendEmptyMessage(8787);
					break;
				case R.id.B_ui_Liveview_Flash:
					modeMain.lockKeys(ALL_KEYS);
					sendEmptyMessage(8789);
					break;
				case R.id.B_ui_Liveview_ClipDelete:
					sendEmptyMessage(8795);
					break;
				default:
					break;
			}
		};
		for (int id : new int[] {R.id.B_ui_Liveview_DateStamp, R.id.B_ui_Liveview_Flash, R.id.B_ui_Liveview_ClipDelete}) {
			findViewById(id).setOnClickListener(keys);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Messages

	@Override
	public void handleMessage(Message msg) {
		// Streaming requests end here. Everything else, including the camera frames that route
		// also pushes, goes on to LiveViewHandler.
		if (streaming.route(msg)) {
			return;
		}
		handler.handleMessage(msg);
	}

	@Override
	public void handleAidMessage(Message msg) {
		// Messages from the background path skip the streaming service and go only to
		// LiveViewHandler.
		handler.handleBackgroundMessage(msg);
	}

	private void postLifecycle(int what) {
		MessageBundle bundle = new MessageBundle(what);
		bundle.putInt("mode", MODE_GROUP);
		sendUiMessageEx(bundle, 0);
	}

	public void sendEmptyMessage(int what) {
		sendEmptyMessageDelayed(what, 0);
	}

	public void sendEmptyMessageDelayed(int what, long delayMs) {
		sendMessageDelayed(new MessageBundle(what), delayMs);
	}

	public void sendMessage(MessageBundle bundle) {
		sendMessageDelayed(bundle, 0);
	}

	public void sendMessageDelayed(MessageBundle bundle, long delayMs) {
		bundle.putInt("mode", MODE_GROUP);
		sendUiMessageEx(bundle, delayMs);
	}

	public void sendBackgroundMessage(int what) {
		MessageBundle bundle = new MessageBundle(what);
		bundle.putInt("mode", MODE_GROUP);
		sendAidMessageEx(bundle, 0);
	}

	/** Hands a live-streaming event to the streaming side, through the app's messages. */
	public void postLiveStreamingEvent(int what) {
		// Unlike sendMessage, this puts no mode into the bundle and goes through
		// modeMain.sendUiMessage.
		modeMain.sendUiMessage(new MessageBundle(what));
	}

	// ---------------------------------------------------------------------------------------------
	// Lifecycle

	/** 12034 (restart) goes on into the resume handling, so a restart posts no 8734 of its own. */
	private boolean restarting;

	@Override
	protected void onRestart() {
		super.onRestart();
		// Android calls onResume right after onRestart, through onStart, so the flag set here is
		// read and cleared there.
		restarting = true;
		postLifecycle(12034);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		paused = false;
		// Coming back from another screen group, the live view starts over in mode 272.
		modeMain.setMode((modeMain.getCurrentMode() & 0xFF00) == MODE_GROUP ? modeMain.getCurrentMode() : 272, this);
		if (!restarting) {
			postLifecycle(8734);
		}
		restarting = false;
	}

	@Override
	protected void onPause() {
		resumed = false;
		paused = true;
		postLifecycle(12035);
		super.onPause();
	}

	@Override
	protected void onStop() {
		postLifecycle(12036);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		postLifecycle(12037);
		// The receiver is unregistered and both timers are stopped along with the lifecycle
		// message.
		setBatteryMonitor(false, false);
		cancelTimers();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		postLifecycle(12041);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (int i = 0; i < grantResults.length; i++) {
			// Only a denial that the system will no longer explain posts 12042, and only once
			// however many permissions were refused. A plain denial passes without a message.
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permissions[i])) {
				postLifecycle(12042);
				return;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is always consumed, so the activity never finishes on its own. With keys
			// unlocked it locks them and posts 32768; with keys locked the press is dropped.
			if (modeMain.checkKeyMask(ALL_KEYS)) {
				modeMain.lockKeys(ALL_KEYS);
				postLifecycle(32768);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public int getPauseState() {
		return paused ? 1 : 0;
	}

	/** Leaves: the player and its last frame go, and the battery monitor stops. */
	public void releaseResources() {
		setBatteryMonitor(false, false);
		cancelTimers();
		// The frozen frame's bitmap is recycled and nulled, so later checks of lastFrameBitmap
		// find no frame.
		if (globalState.view.lastFrameBitmap != null) {
			globalState.view.lastFrameBitmap.recycle();
			globalState.view.lastFrameBitmap = null;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Connection

	/** Fails the connection (61442 → 8840) when the camera's answers stop within 10 s of connecting. */
	public void startConnectTimeout() {
		// showProgress(false) and enableControls both stop TIMER_EVENT, so the timeout fires only
		// if neither runs within 10 s.
		DelayUtil.post(TIMER_EVENT, 10000);
	}

	/** Shows the no-camera view when no camera turns up within 3 s. */
	public void startConnectionCheck() {
		// Cancelling first makes a repeated call restart the 3 s wait rather than queue a second
		// check.
		uiHandler.removeCallbacks(connectionCheck);
		uiHandler.postDelayed(connectionCheck, 3000);
	}

	private final Runnable connectionCheck = () -> {
		// Skipped while the activity is finishing, and whenever the remote link is up or a USB
		// device is present.
		if (!isFinishing() && !modeMain.usbRemote.isConnected() && !modeMain.hasUsbDevice()) {
			showDisconnectedView();
		}
	};

	public void onReconnected() {
		globalState.view.wasDetached = false;
		showPowerIcon(true);
		refreshLayout();
	}

	public void onRestartView() {
		refreshLayout();
		refreshThumbnail();
	}

	/** The no-camera view: the hint, no progress, no frame. */
	public void showDisconnectedView() {
		showProgress(false, "");
		showFrozenFrame(false, null);
		globalState.liveViewStarted = false;
		globalState.view.liveViewImageShown = false;
		player.clearSurface();
		showStatusHint(true, getString(R.string.no_camera));
		showPowerIcon(false);
		enableControls();
		refreshLayout();
	}

	/** Live view ends for this screen: frames stop reaching the player. */
	public void stopLiveView() {
		globalState.liveViewStarted = false;
		globalState.view.liveViewImageShown = false;
		globalState.liveViewStatus.firstFrameReceived = false;
	}

	public void stopPreview() {
		stopLiveView();
		player.stopPlayback();
		// The last picture the player drew stays on screen as the frozen frame.
		showFrozenFrame(true, player.getBitmap());
	}

	// ---------------------------------------------------------------------------------------------
	// Player and frames

	public boolean isPlayerReady() {
		int status = player.getStatus();
		// Any status other than NOT_READY and DESTROY counts as ready.
		return status != SphericalVideoPlayer.NOT_READY && status != SphericalVideoPlayer.DESTROY;
	}

	/** The live view is on screen. */
	public boolean isLiveViewActive() {
		return resumed;
	}

	public boolean isPreviewVisible() {
		return resumed && player.getVisibility() == View.VISIBLE;
	}

	public boolean isWaitingFirstFrame() {
		return !globalState.liveViewStarted;
	}

	/** The frozen frame still covers the live picture. */
	public boolean isLiveViewNotReady() {
		return !globalState.view.liveViewImageShown;
	}

	public void drawFrame(LiveViewFrame frame) {
		// Only the buffer's first size bytes are frame data.
		player.drawFrame(frame.buffer.getData(), frame.buffer.size, frame.buffer.timestamp);
	}

	/** The frame has been drawn (and written); its buffer is done with. */
	public void onFrameProcessed(LiveViewFrame frame) {
		frame.buffer.release();
	}

	public void resetPlayer() {
		player.reset();
	}

	public void showFrozenFrame(boolean show, Bitmap bitmap) {
		// Showing with a null or recycled bitmap keeps the previous image and only makes the view
		// visible. Hiding also drops the image.
		if (show && bitmap != null && !bitmap.isRecycled()) {
			globalState.view.lastFrameBitmap = bitmap;
			frozenFrame.setImageBitmap(bitmap);
		} else if (!show) {
			frozenFrame.setImageBitmap(null);
		}
		frozenFrame.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Shows the views that match the connection state. */
	public void refreshLayout() {
		// Live only when the stream has started and the remote link is connected. The status hint
		// and the memory-full view both depend on it.
		boolean live = globalState.liveViewStarted && modeMain.usbRemote.isConnected();
		if (live) {
			statusHint.setVisibility(View.GONE);
			// The free space is checked again (20507 → 8744) whenever the live layout shows.
			sendBackgroundMessage(20507);
		}
		powerIcon.setVisibility(modeMain.usbRemote.isConnected() ? View.VISIBLE : View.GONE);
		// The memory-full warning only shows over a live picture.
		memoryFull.setVisibility(globalState.view.isMemoryFull && live ? View.VISIBLE : View.GONE);
	}

	// ---------------------------------------------------------------------------------------------
	// Hints, bars and dialogs

	public void showProgress(boolean show, String text) {
		if (!show) {
			// The connecting phase is over (answered, failed or waiting on the user).
			DelayUtil.stopTimer(TIMER_EVENT);
		}
		progressText.setText(text);
		progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public boolean isProgressShown() {
		return progressLayout.getVisibility() == View.VISIBLE;
	}

	public void setProgressText(String text) {
		progressText.setText(text);
	}

	public void showStatusHint(boolean show, String text) {
		statusHint.setText(text);
		statusHint.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showMessageBar(boolean show, String text) {
		messageBar.setText(text);
		messageBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public boolean isMessageBarShown() {
		return messageBar.getVisibility() == View.VISIBLE;
	}

	public void showMemoryFull(boolean show) {
		memoryFull.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showPowerIcon(boolean show) {
		powerIcon.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Watches the phone's battery (view.batteryLevel) while on; showLevel shows it on screen. */
	public void setBatteryMonitor(boolean on, boolean showLevel) {
		if (on && !batteryMonitorOn) {
			// For ACTION_BATTERY_CHANGED, registerReceiver returns the sticky intent. It is fed in
			// at once, so the level is known before the next broadcast.
			Intent sticky = registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (sticky != null) {
				batteryReceiver.onReceive(this, sticky);
			}
		} else if (!on && batteryMonitorOn) {
			unregisterReceiver(batteryReceiver);
		}
		// Set after registering or unregistering, so turning it on twice registers once and
		// turning it off twice unregisters once.
		batteryMonitorOn = on;
		// The level shows only while monitoring is on and showLevel is true; off always hides it.
		battery.setVisibility(on && showLevel ? View.VISIBLE : View.GONE);
	}

	public void showControls(boolean show) {
		controls.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void enableControls() {
		// The connect timeout is stopped as the controls come back.
		DelayUtil.stopTimer(TIMER_EVENT);
		setControlsEnabled(true);
	}

	public void disableControls() {
		setControlsEnabled(false);
	}

	/**
	 * Gallery and settings are left alone; enableLeaveButton and beginGalleryUpdate handle those.
	 */
	private void setControlsEnabled(boolean enabled) {
		recordButton.setEnabled(enabled);
		viewModeButton.setEnabled(enabled);
		for (TextView tab : tabs) {
			tab.setEnabled(enabled);
		}
	}

	/** The gallery and settings buttons may be used. */
	public void enableLeaveButton() {
		galleryButton.setEnabled(true);
		settingsButton.setEnabled(true);
	}

	/** tab: 1 video, 2 photo, -1 time-lapse, -2 clip. */
	public void selectModeTab(int row, int tab, int animate) {
		modeTabs.setVisibility(View.VISIBLE);
		for (int i = 0; i < tabs.length; i++) {
			// A tab code outside 1, 2, -1 and -2 maps to -1, so no tab is selected.
			tabs[i].setSelected(tabIndex(tab) == i);
		}
	}

	public void highlightModeButton(int row, int tab, int animate) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTextColor(getColor(tabIndex(tab) == i ? R.color.liveviewTabSelected : R.color.liveviewText));
		}
	}

	private static int tabIndex(int tab) {
		return tab == 1 ? 0 : tab == 2 ? 1 : tab == -1 ? 2 : tab == -2 ? 3 : -1;
	}

	public void resetModeButtons(boolean show) {
		for (TextView tab : tabs) {
			tab.setSelected(false);
			tab.setTextColor(getColor(R.color.liveviewText));
		}
		modeTabs.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setMenuVisible(boolean visible) {
		modeTabs.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Closes the open dialog; true when there was one. */
	public boolean closeOverlayIfShown() {
		if (DialogHelper.isShowing(this)) {
			DialogHelper.dismissFor(this);
			return true;
		}
		return false;
	}

	public void closePopup() {
		globalState.view.popupShown = false;
		DialogHelper.dismissFor(this);
	}

	public void showNoInternetDialog() {
		DialogHelper.showOneButtonDialog(this, true, false, true, getString(R.string.youtubelive_no_internet_title),
				getString(R.string.youtubelive_create_event_fail_network), getString(R.string.ok), 12039);
	}

	/** Streaming over mobile data asks first; yes goes on with 8807. */
	public void showMobileDataDialog() {
		DialogHelper.showTwoButtonDialog(this, true, true, true, getString(R.string.warning),
				getString(R.string.youtubelive_warning_description),
				new String[] {getString(R.string.no), getString(R.string.yes)}, new int[] {12039, 8807});
	}

	/** Offers the app update when version is newer than this app (9248). */
	public void showApkUpdate(String version) {
		// Compares as strings, character by character: with app version 1.2, a version of 1.3 is
		// newer and 1.2 is not.
		if (version != null && version.compareTo(globalState.versionInfo.appVersion) > 0) {
			sendEmptyMessage(9248);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Timers

	public void cancelTimers() {
		DelayUtil.stopTimer(TIMER_EVENT);
		DelayUtil.stopTimer(TIMER_TICK);
		// A tick that is already queued finds timerRunning false and does nothing.
		timerRunning = false;
	}

	/** Counts recording seconds from 0, ticking 8825 every second; limit 0 is no limit. */
	public void startRecordingTimer(int limitSeconds) {
		globalState.view.recordingSeconds = 0;
		timerSeconds = limitSeconds;
		timerRunning = true;
		// The first tick comes in 1 s, and onTimerTick reposts every later one.
		DelayUtil.post(TIMER_TICK, 1000);
	}

	public void startStreamTimer() {
		startRecordingTimer(0);
	}

	public void stopStreamTimer() {
		timerRunning = false;
		DelayUtil.stopTimer(TIMER_TICK);
	}

	/** One second of the recording or stream timer (61443). */
	public void onTimerTick() {
		if (!timerRunning) {
			return;
		}
		globalState.view.recordingSeconds++;
		sendEmptyMessage(8825);
		// Example with limit 10: the tenth tick sends 8825 at 10 s, then 8725, and posts no
		// further tick.
		if (timerSeconds > 0 && globalState.view.recordingSeconds >= timerSeconds) {
			timerRunning = false;
			sendEmptyMessage(8725);
			return;
		}
		DelayUtil.post(TIMER_TICK, 1000);
	}

	public void showRecordingTime(boolean show, int seconds, int limit) {
		// Minutes are not wrapped: 125 s shows 02:05 and 6000 s shows 100:00.
		recordTime.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
		recordTime.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showStreamingTime(boolean show, int seconds) {
		showRecordingTime(show, seconds, 0);
	}

	// ---------------------------------------------------------------------------------------------
	// Recording

	/** Opens the muxer for a new recording; 8742 reports whether it could. */
	public void startRecording(boolean withAudio) {
		MessageBundle result = new MessageBundle(8742);
		try {
			new File(StoragePaths.videoRootDir).mkdirs();
			// A clip recording that resumes keeps its file; each clip is written on its own.
			boolean resumingClips = globalState.view.captureMode == 4 && modeMain.getCurrentMode() == 304;
			// Any case other than mode 304 with capture mode 4 names a new file from the current
			// time, so every clip of one recording shares one base name.
			if (!resumingClips) {
				globalState.view.recordFilePath = StoragePaths.videoRootDir
						+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
			}
			// Written under a .tmp name. Example: base X.mp4 gives X.tmp, or X_clip2.tmp for a
			// third clip when two are already in clipPaths.
			filePath = globalState.view.captureMode == 4
					? globalState.view.recordFilePath.replace(".mp4", "_clip" + clipPaths.size() + ".tmp")
					: globalState.view.recordFilePath.replace(".mp4", ".tmp");
			// MediaMuxer's constructor throws IOException when the file can't be created; the
			// catch then reports false.
			muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			// A clip file begins with no frames, also when it takes the name of a deleted clip (8797).
			clipSamples.remove(filePath);
			globalState.view.muxer = muxer;
			globalState.view.recordedFrameCount = 0;
			globalState.view.frameBuffer.clear();
			// A new muxer needs its track added again, so initRecorder has to run for every
			// recording and clip.
			videoTrack = -1;
			firstFrameWritten = false;
			result.putBoolean("muxerInitResult", true);
		} catch (IOException e) {
			Logger.log("UI_LiveViewController", "muxer: " + e, 0);
			result.putBoolean("muxerInitResult", false);
		}
		// 8742 is sent on both outcomes and carries muxerInitResult.
		sendMessage(result);
	}

	/** Sets the video track up from the stream's SPS/PPS and starts the muxer. */
	public void initRecorder(byte[] keyFrame) {
		// Only the first call per muxer adds the track and starts it, since MediaMuxer takes no
		// track after start.
		if (muxer == null || videoTrack >= 0) {
			return;
		}
		videoTrack = muxer.addTrack(videoFormat());
		muxer.start();
	}

	/** The live stream's track: H.264 1280x640 with its SPS/PPS. */
	private static MediaFormat videoFormat() {
		byte[] spsPps = CodecConfig.spsPps1280x640;
		// Searches from byte 4 for the next 00 00 00 01 start code. csd-0 gets the bytes before it
		// and csd-1 the rest, each with its start code.
		int pps = 4;
		while (pps + 4 < spsPps.length && !(spsPps[pps] == 0 && spsPps[pps + 1] == 0 && spsPps[pps + 2] == 0 && spsPps[pps + 3] == 1)) {
			pps++;
		}
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 640);
		format.setByteBuffer("csd-0", ByteBuffer.wrap(Arrays.copyOfRange(spsPps, 0, pps)));
		format.setByteBuffer("csd-1", ByteBuffer.wrap(Arrays.copyOfRange(spsPps, pps, spsPps.length)));
		return format;
	}

	public void writeFrame(LiveViewFrame frame) {
		if (muxer == null || videoTrack < 0 || frame.buffer.getData() == null) {
			return;
		}
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// Frame timestamps are in ms and count from recordStartTime; multiplying by 1000 gives the
		// µs that BufferInfo takes.
		info.set(0, frame.buffer.size, (frame.buffer.timestamp - globalState.view.recordStartTime) * 1000L,
				GeneralFunction.FrameUtil.isKeyFrame(frame.buffer.getData()) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
		muxer.writeSampleData(videoTrack, ByteBuffer.wrap(frame.buffer.getData(), 0, frame.buffer.size), info);
		lastFrameTimestamp = frame.buffer.timestamp;
		if (globalState.view.captureMode == 4) {
			// A clip's frames are kept (clips are 15 s together at most) for the merge.
			ArrayList<Object[]> samples = clipSamples.get(filePath);
			if (samples == null) {
				samples = new ArrayList<>();
				clipSamples.put(filePath, samples);
			}
			// Kept as a copy because the frame's buffer is released after processing. The merge
			// later replays these with the same pts and flags.
			samples.add(new Object[] {Arrays.copyOf(frame.buffer.getData(), frame.buffer.size), info.presentationTimeUs, info.flags});
		}
		if (!firstFrameWritten) {
			firstFrameWritten = true;
			sendEmptyMessage(8736);
		}
	}

	/** Finishes the file being written; 8727 tells that it is on storage. */
	public void stopRecorder() {
		if (muxer == null) {
			return;
		}
		try {
			// stop is called only when initRecorder started the muxer, because stopping an
			// unstarted MediaMuxer throws IllegalStateException.
			if (videoTrack >= 0) {
				muxer.stop();
			}
			muxer.release();
		} catch (IllegalStateException e) {
			Logger.log("UI_LiveViewController", "muxer stop: " + e, 0);
		}
		// Cleared even after a failed stop, so writeFrame writes nothing more and the next
		// recording opens a new muxer.
		muxer = null;
		globalState.view.muxer = null;
		videoTrack = -1;
		if (globalState.view.captureMode == 4) {
			// The clip's length in ms; the clips may sum to 15000 (LiveViewHandler 8727).
			clipPaths.add(filePath);
			// Measured from recordStartTime to the last written frame, floored at 0.
			clipDurations.add((int) Math.max(0, lastFrameTimestamp - globalState.view.recordStartTime));
			clipFrameCounts.add((int) globalState.view.recordedFrameCount);
			// The last clip of an ending recording is merged once it is saved.
			globalState.view.mergePending = modeMain.getCurrentMode() == 305;
		}
		// 8727 follows for every kind of recording once the file is closed.
		sendEmptyMessage(8727);
	}

	public void startNormalRecorder() {
		globalState.view.isRecording = true;
	}

	public void startTimelapseRecorder() {
		globalState.view.isRecording = true;
	}

	public void startClipRecorder() {
		globalState.view.isRecording = true;
	}

	public void stopNormalRecorder() {
		globalState.view.isRecording = false;
		stopRecorder();
	}

	public void stopTimelapseRecorder() {
		stopNormalRecorder();
	}

	public void stopClipRecorder() {
		stopNormalRecorder();
	}

	/** Finishes the file and has its metadata written in the background (20510). */
	public void saveRecording() {
		// The file is closed first, so the background step (20510) works on a finished file.
		stopRecorder();
		sendBackgroundMessage(20510);
	}

	/** Joins the clips that are left, in order, into the recording's file (.tmp until 20510); 8798 when done. */
	public void mergeShortVideo() {
		// The target is the recording's .tmp name. Each clip's samples are written at their own
		// pts plus offsetUs.
		String target = globalState.view.recordFilePath.replace(".mp4", ".tmp");
		try {
			MediaMuxer merged = new MediaMuxer(target, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			int track = merged.addTrack(videoFormat());
			merged.start();
			long offsetUs = 0;
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			for (String clip : clipPaths) {
				ArrayList<Object[]> samples = clipSamples.get(clip);
				long lastUs = 0;
				// A clip with no kept samples adds only the 33333 µs gap.
				for (Object[] sample : samples == null ? new ArrayList<Object[]>() : samples) {
					byte[] data = (byte[]) sample[0];
					lastUs = (Long) sample[1];
					info.set(0, data.length, offsetUs + lastUs, (Integer) sample[2]);
					merged.writeSampleData(track, ByteBuffer.wrap(data), info);
				}
				// The next clip starts 33333 µs after this clip's last sample. Example: with last
				// samples at 2,000,000 and 3,000,000 µs, the second clip shifts by 2,033,333 µs
				// and a third by 5,066,666 µs.
				offsetUs += lastUs + 33333;
			}
			merged.stop();
			merged.release();
		} catch (IOException | IllegalStateException e) {
			Logger.log("UI_LiveViewController", "merge: " + e, 0);
		}
		// The kept frames are dropped and 8798 is sent whether or not the merge succeeded.
		clipSamples.clear();
		sendEmptyMessage(8798);
	}

	/** The recording stop is complete: back to the live view's controls. */
	public void finishRecordStop() {
		// Returns to mode 272 before the recording UI and the controls are restored.
		modeMain.setMode(272, this);
		globalState.view.isRecording = false;
		setRecordingUi(false, true);
		enableControls();
		enableLeaveButton();
		showProcessing(false);
		refreshThumbnail();
	}

	public void setRecordingUi(boolean recording, boolean showMenu) {
		recordButton.setSelected(recording);
		// The clip pause and delete keys show only while recording in capture mode 4.
		findViewById(R.id.B_ui_Liveview_ClipPause).setVisibility(recording && globalState.view.captureMode == 4 ? View.VISIBLE : View.GONE);
		findViewById(R.id.B_ui_Liveview_ClipDelete).setVisibility(recording && globalState.view.captureMode == 4 ? View.VISIBLE : View.GONE);
		if (!recording) {
			recordTime.setVisibility(View.GONE);
		}
		modeTabs.setVisibility(!recording && showMenu ? View.VISIBLE : View.GONE);
	}

	public void resetRecordingUi() {
		globalState.view.recordingSeconds = 0;
		showRecordingTime(false, 0, 0);
		recordButton.setSelected(false);
	}

	/** While recording, the record key (stop, or end the clips) may be used whenever no processing shows. */
	public void showProcessing(boolean show) {
		showProgress(show, "");
		// Only the record key follows this; the other controls keep their state.
		recordButton.setEnabled(!show);
	}

	/** type 0 capture, 1 saving a recording; the keys are off while it shows and come back when it goes. */
	public void showProcessingDialog(int type, boolean show) {
		showProgress(show, "");
		// Unlike showProcessing, this switches the record key, the view mode key and the tabs
		// together.
		setControlsEnabled(!show);
	}

	public void showPlaybackButton(boolean show) {
		thumbnail.setSelected(show);
	}

	public void showPauseMark(boolean show) {
		recordTime.setSelected(show);
	}

	public void updateClipBar(int clips, boolean show) {
		// Shows clips over the number of saved clips, for example 2/3.
		recordTime.setText(clips + "/" + clipPaths.size());
		recordTime.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void updateClipProgress(boolean show) {
		updateClipBar(clipPaths.size(), show);
	}

	/** Indexes the recording just saved: the newest video in the current folder. */
	public void scanMediaFile() {
		File[] videos = globalState.fileManager.currentFolder.listFiles((dir, name) -> name.endsWith(".mp4"));
		File newest = null;
		// listFiles returns null when the folder can't be read, and then nothing is indexed. The
		// newest file by lastModified wins, and on a tie the first one found stays.
		for (File f : videos == null ? new File[0] : videos) {
			if (newest == null || f.lastModified() > newest.lastModified()) {
				newest = f;
			}
		}
		if (newest != null) {
			modeMain.indexMediaFile(newest.getPath(), 1);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Thumbnail and files

	/** state 0: the camera sent a new thumbnail; 1: a recording is under way. */
	public void updateThumbnail(int state) {
		thumbnail.setEnabled(state == 0);
	}

	/**
	 * Shows the file at path (a photo, or a video's frame through the gallery's thumbnail file) as
	 * the thumbnail; may be called from the background thread (20510).
	 */
	public void showThumbnail(String path) {
		Bitmap bitmap = null;
		// For an mp4, the gallery's thumbnail file is used, made first if it is missing. Other
		// files are decoded sampled with 256, and a null path clears the image.
		if (path != null && "mp4".equals(FileUtil.getExtension(path))) {
			String thumbnailPath = FileUtil.getThumbnailPath(path);
			if (new File(thumbnailPath).exists() || FileUtil.createThumbnail(path, thumbnailPath)) {
				bitmap = BitmapFactory.decodeFile(thumbnailPath);
			}
		} else if (path != null) {
			bitmap = FileUtil.decodeSampled(path, 256);
		}
		final Bitmap shown = bitmap;
		// Decoding happens on the calling thread; only the view update is posted to the UI thread.
		runOnUiThread(() -> {
			thumbnail.setImageBitmap(shown);
			thumbnail.setContentDescription(path == null ? null : new File(path).getName());
		});
	}

	public void refreshThumbnail() {
		showThumbnail(globalState.fileManager.fileDb.dbHelper.queryLastFile(globalState.fileManager.currentFolder.getName(), 0));
	}

	public void onThumbnailReceived() {
		refreshThumbnail();
		enableLeaveButton();
	}

	public void reloadFileList() {
		globalState.view.downloadedFiles.clear();
		File[] files = globalState.fileManager.currentFolder.listFiles(File::isFile);
		if (files != null) {
			for (File f : files) {
				globalState.view.downloadedFiles.add(f.getPath());
			}
		}
	}

	/** The downloaded-file list is being changed: the gallery can't be opened meanwhile. */
	public void beginGalleryUpdate() {
		galleryButton.setEnabled(false);
	}

	public void endGalleryUpdate() {
		galleryButton.setEnabled(true);
		refreshThumbnail();
	}

	/** The removable storage's root (the memory card), or null. */
	public String findUsbMountPath() {
		return Logger.getSdCardPath(this);
	}

	// ---------------------------------------------------------------------------------------------
	// Firmware

	public void openFwFile(String path) {
		try {
			File file = new File(path);
			globalState.view.fwInputStream = new FileInputStream(file);
			globalState.view.fwFileSize = (int) file.length();
			globalState.view.fwSentSize = 0;
			globalState.view.fwChunkSize = 2048;
			// Rounds up: a 5000-byte file in 2048-byte chunks gives (5000 + 2047) / 2048 = 3
			// parts.
			globalState.view.fwTotalParts = (globalState.view.fwFileSize + globalState.view.fwChunkSize - 1) / globalState.view.fwChunkSize;
			globalState.view.currentDataPartId = 1;
			// Each opened file gets the next transfer id, and parts are numbered from 1.
			globalState.view.fwTransferId++;
		} catch (IOException e) {
			Logger.log("UI_LiveViewController", "open fw: " + e, 0);
			// An unreadable file reports 8749 and leaves the earlier transfer fields as they were.
			sendEmptyMessage(8749);
		}
	}

	public void closeStream(InputStream stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			Logger.log("UI_LiveViewController", "close: " + e, 1);
		}
	}

	public void unzipFirmware(InputStream zip, String dir) throws IOException {
		ZipInputStream in = new ZipInputStream(zip);
		byte[] buffer = new byte[8192];
		for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
			// Only the last element of the entry's name is kept, so every file lands directly in
			// dir, and entries with the same name overwrite one another in zip order.
			File out = new File(dir, new File(entry.getName()).getName());
			if (entry.isDirectory()) {
				continue;
			}
			try (FileOutputStream file = new FileOutputStream(out)) {
				// Reads the current entry until ZipInputStream reports its end.
				for (int n; (n = in.read(buffer)) > 0; ) {
					file.write(buffer, 0, n);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Effect menu and streaming

	/** The effect menu's buttons show the current white balance and filter. */
	public void initEffectMenu() {
		((TextView) findViewById(R.id.B_ui_Liveview_WhiteBalance)).setText(getString(R.string.white_balance) + " " + CameraSettings.getWhiteBalance());
		((TextView) findViewById(R.id.B_ui_Liveview_Filter)).setText(getString(R.string.filter) + " " + CameraSettings.getFilter());
	}

	public void showEffectMenu(boolean show) {
		effectMenu.setVisibility(show ? View.VISIBLE : View.GONE);
		// The effect menu and the mode tabs share the space: one shows while the other hides.
		modeTabs.setVisibility(show ? View.GONE : View.VISIBLE);
		// Date stamp and flash are live-view keys (272); the effect menu's mode (400) drops them.
		dateStampButton.setEnabled(!show);
		flashButton.setEnabled(!show);
	}

	/** Starts the stream on the chosen platform (sign-in first; 10835 continues). */
	public void startLiveStreaming() {
		// Without a network only the dialog shows; nothing is posted to the streaming side.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			showNoInternetDialog();
			return;
		}
		showProgress(true, getString(R.string.youtubelive_initialize));
		// Weibo begins at authorization (10776); every other platform begins at 10755.
		postLiveStreamingEvent(globalState.liveConfig.livePlatform == ui_Controller.config.PresetOptions.LivePlatform.LIVE_PLATFORM_WEIBO ? 10776 : 10755);
	}

	public void setStreamingState(boolean streaming) {
		recordButton.setSelected(streaming);
		if (streaming) {
			// Starting the stream hides the progress; stopping leaves it as it is.
			showProgress(false, "");
		}
	}

	public void resetStreamingUi() {
		setStreamingState(false);
		stopStreamTimer();
		showRecordingTime(false, 0, 0);
		showMessageBar(false, "");
	}

	public void showStreamingInfo() {
		if (globalState.view.streamingLink != null) {
			showMessageBar(true, globalState.view.streamingLink);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Live platform screen and the streaming buttons

	private void bindLiveButtons() {
		View.OnClickListener live = v -> {
			if (!modeMain.checkKeyMask(ALL_KEYS)) {
				return;
			}
			int mode = modeMain.getCurrentMode();
			switch (v.getId()) {
				case R.id.B_ui_Liveview_Platform:
					if (mode == 272) {
						openLivePlatform();
					}
					break;
				case R.id.B_ui_Liveview_Live:
					// Starts the stream on the chosen platform, or stops the one on air.
					sendEmptyMessage(mode == 272 ? 8803 : mode == 448 ? 8804 : 8741);
					break;
				case R.id.B_ui_Liveview_Facebook:
					if (mode == 272) {
						sendEmptyMessage(8801);
					}
					break;
				default:
					break;
			}
		};
		findViewById(R.id.B_ui_Liveview_Platform).setOnClickListener(live);
		findViewById(R.id.B_ui_Liveview_Live).setOnClickListener(live);
		findViewById(R.id.B_ui_Liveview_Facebook).setOnClickListener(live);
	}

	/** The live platform screen opens over the live view, on the back stack. */
	public void openLivePlatform() {
		getFragmentManager().beginTransaction().add(android.R.id.content, new LivePlatformFragment()).addToBackStack(null).commit();
	}

	/** The Weibo sign-in answers here. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded to WeiboManager for every request code; the activity acts on none itself.
		ThirdParty.weibo.WeiboManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/** The live platform screen is done (8806): it closes and the live view shows again. */
	public void closeLivePlatform() {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack, not only
		// the platform screen.
		getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		refreshLayout();
	}
}
