package ui_Controller.ui_Liveview;

import GeneralFunction.DelayUtil;
import GeneralFunction.DialogHelper;
import GeneralFunction.FirmwareMerger;
import GeneralFunction.FrameUtil;
import GeneralFunction.HandlerRegistry;
import GeneralFunction.Logger;
import GeneralFunction.Player.player.SphericalVideoPlayer;

import GeneralFunction.facebook.FacebookLogin;
import GeneralFunction.file.FileUtil;
import GeneralFunction.metadata.MetadataInfo;
import GeneralFunction.metadata.MetadataWriter;
import GeneralFunction.ping.PingUtil;
import GeneralFunction.prefs.PrefsProvider;
import GeneralFunction.settings.CameraSettings;

import ThirdParty.FFMPEG.FfmpegStreamer;
import ThirdParty.weibo.WeiboShareParams;

import common.message.MessageBundle;
import common.message.ValueConverter;
import common.net.util.NetworkUtil;
import core.usb.data.CameraDateTime;
import core.usb.data.FwDataPacket;
import core.usb.data.LiveViewFrame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.fenrotor.mini.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ui_Controller.state.CodecConfig;
import ui_Controller.config.StoragePaths;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;
import ui_Controller.ui_Setting.UI_SettingMenuController;

public class LiveViewHandler {
	private UI_LiveViewController liveViewController = null;
	/**
	 * Latches the first-stage overheat dialog (thermal value 1 in 17938) so it appears once; 8452,
	 * 8454 and a USB detach (18435) clear it, so a new connection can warn again. While it is set,
	 * a repeated value 1 skips the dialog and reaches the unknown-status log at the end of 17938.
	 */
	private boolean overheatWarningShown = false;
	/**
	 * Same latch for the low-temperature dialog (thermal value 3), cleared at the same three
	 * places as overheatWarningShown.
	 */
	private boolean coldWarningShown = false;
	/**
	 * Set in 18480 when the camera reports a version at or below v0.0101, and cleared on attach
	 * (18436) and after use in 8724. When set, 8724 skips sending 18457 and instead posts a 18552
	 * with result 0 to itself, as if the camera had answered.
	 */
	private boolean forceFwUpgrade = false; // Is old fw need to upgrade
	/**
	 * Read only in 20481: when true the unpacked FPUPDATE.DAT is merged with V35MA.prm through
	 * FirmwareMerger and the merged file replaces it before upload; when false the unpacked image
	 * is sent unchanged.
	 */
	private boolean useV35maUpdate = false;

	// First key frame kept while recording in time lapse mode
	private LiveViewFrame pendingFrame = null;
	/**
	 * Two-event handshake for finishing a recording stop: the first of 8727, 8750 or 17967 to
	 * arrive in mode 305 only sets it, and the second clears it and calls finishRecordStop. Stop
	 * causes 2, 3 and 4 set it inside 8727/8750, so that single event finishes at once. A
	 * successful muxer init (8742) resets it to false before a new recording.
	 */
	private boolean stopPending = false;
	
	/**
	 * Keeps the controller that owns all shared state; every handler reaches the player, modeMain
	 * and the state objects through it.
	 */
	public LiveViewHandler(UI_LiveViewController controller) {
		liveViewController = controller;
	}
	
	private void log(String text, int level) {
		Logger.log("UI_LiveViewHandler", text, level);
	}

	/**
	 * Entry point for every message the controller forwards here. A switch on msg.what handles the
	 * codes that matter in any mode; unmatched codes fall to the default branch, which dispatches
	 * on the current mode, so one code can mean different things in different modes (8726, 8779,
	 * 8790 and 32768 are examples).
	 */
	@SuppressLint("Wakelock")
	public void handleMessage(Message msg) {
		MessageBundle bundle = new MessageBundle(msg);
		switch (msg.what) {
			// 8449 prepares an activity switch: switchReady is cleared, which 8735 waits on before
			// leaving for the gallery, the next activity is reset and all keys are locked so no
			// input is handled during the hand-over.
			case 8449: {
				liveViewController.modeMain.appState.switchReady = false;
				liveViewController.modeMain.setCurrentActivity(liveViewController);
				liveViewController.modeMain.setNextActivity(0, null);
				liveViewController.modeMain.lockKeys(UI_LiveViewController.ALL_KEYS);
				break;
			}
	
			// 8452 leaves live view for the phone gallery. The camera is told to close
			// communication (18443), and the USB init guard and thermal latches are reset so a
			// later return starts fresh. nextAction 305 makes 8718 and the frame path ignore
			// further decoder and readiness events, then the player is frozen and released and
			// 8735 is posted with nextActivity 1024 to finish the switch.
			case 8452: {
				DialogHelper.dismissFor(liveViewController);
				liveViewController.modeMain.sendUsbCommand(new MessageBundle(18443));
				liveViewController.modeMain.appState.view.usbInitRequested = false;
				overheatWarningShown = false;
				coldWarningShown = false;
				liveViewController.stopLiveView();
				liveViewController.modeMain.appState.view.nextAction = 305;
				if (liveViewController.player != null) {
					// The player bitmap is taken and shown as a frozen frame before playback stops
					// and the player is released, because after releasePlayer there is no frame
					// left to show. Nothing is frozen when the player is not ready.
					if (liveViewController.isPlayerReady()) {
						liveViewController.showFrozenFrame(true, liveViewController.player.getBitmap());
						liveViewController.player.stopPlayback();
						liveViewController.player.releasePlayer();
					}
				}
				MessageBundle stopBundle = new MessageBundle(8735);
				stopBundle.putInt("nextActivity", 1024);
				liveViewController.sendMessage(stopBundle);
				break;
			}
	
			// 8454 runs the same sequence as 8452 but marks nextAction 304 and posts 8735 with
			// nextActivity 2064; since 8735 only tests for 1024, this takes the settings-menu
			// branch there. 9250 posts 8454 after setting apkUpdateNow.
			case 8454: {
				DialogHelper.dismissFor(liveViewController);
				liveViewController.modeMain.sendUsbCommand(new MessageBundle(18443));
				liveViewController.modeMain.appState.view.usbInitRequested = false;
				overheatWarningShown = false;
				coldWarningShown = false;
				liveViewController.stopLiveView();
				liveViewController.modeMain.appState.view.nextAction = 304;
				if (liveViewController.player != null) {
					if (liveViewController.isPlayerReady()) {
						liveViewController.showFrozenFrame(true, liveViewController.player.getBitmap());
						liveViewController.player.stopPlayback();
						liveViewController.player.releasePlayer();
					}
				}
				MessageBundle stopBundle = new MessageBundle(8735);
				stopBundle.putInt("nextActivity", 2064);
				liveViewController.sendMessage(stopBundle);
	
				break;
			}
	
			// These codes are consumed here with no action, which also keeps them out of the
			// per-mode dispatch in the default branch.
			case 8715:
			case 8738:
			case 12038:
				break;
	
			// 8716 cancels the capture/record event timer whose expiry arrives as 61442. Paths
			// that finish a capture or a recording start (8710, 8714, 17934, a detach during
			// capture) post 8716 so the timeout does not later post 8840.
			case 8716:
				log("MSG_UI_VIEW_EVENT_TIME_OUT_STOP", 3);
				DelayUtil.stopTimer(UI_LiveViewController.TIMER_EVENT);
				break;
	
			case 8718: {
				log("MSG_UI_VIEW_360_DECODER_STATUS_CHANGE", 3);
				int statusCode = bundle.getInt("sphericalVideoPlayerStatus");
				// Decoder status changes are ignored once nextAction is 305 or 304, which 8452 and
				// 8454 set just before releasing the player; otherwise STAND_BY would start a
				// player that is being torn down.
				if (liveViewController.globalState.view.nextAction == 305 ||
					liveViewController.globalState.view.nextAction == 304) {
					break;
				}
				if (statusCode == SphericalVideoPlayer.STAND_BY) {
					log("MSG_UI_VIEW_360_DECODER_STATUS_CHANGE STAND_BY", 3);
					
					if (null != liveViewController.player) {
						log("Player Width: " + liveViewController.player.getWidth(), 3);
						log("Player Height: " + liveViewController.player.getHeight(), 3);
					}
					// viewMode is forced to 2 right before the chain below, so only its last
					// branch (view type 3, interactive mode 1) runs here; the other branches carry
					// the same mode-to-view mapping that 8786 cycles through.
					liveViewController.globalState.view.viewMode = 2;
					// The thumbnail overlay setting is applied only when the video mode setting is
					// 0; in any other video mode the player keeps its previous thumbnail state.
					if (CameraSettings.getVideoMode() == 0) {
						if (liveViewController.modeMain.appState.view.thumbnailSetting == 0) {
							liveViewController.player.setIsShowThumbNail(false);
						} else {
							liveViewController.player.setIsShowThumbNail(true);
						}
					}
					liveViewController.player.setPlayerMode(2);
					// The live stream is always set to 1280×640, the same size the streaming cases
					// later pass to the streaming side.
					liveViewController.player.setVideoSize(1280, 640);
					if (liveViewController.globalState.view.viewMode == 0) {
						liveViewController.player.setViewType(4);
						liveViewController.player.setInteractiveMode(0);
					} else if (liveViewController.globalState.view.viewMode == 1) {
						liveViewController.player.setViewType(1);
						liveViewController.player.setInteractiveMode(3);
					} else if (liveViewController.globalState.view.viewMode == 2) {
						liveViewController.player.setViewType(3);
						liveViewController.player.setInteractiveMode(1);
					}
					// Spherical parameters are optional: they are applied only when one is stored,
					// and 18435 clears it on detach so a reconnected camera does not reuse the old
					// one.
					if (null != liveViewController.modeMain.appState.view.currentSphericalParameter) {
						log("set objActivity.objModeMain.gsUI.sView.sCurrentSphericalParameter.playerFormat: " + liveViewController.modeMain.appState.view.currentSphericalParameter.playerFormat, 3);
						log("set objActivity.objModeMain.gsUI.sView.sCurrentSphericalParameter.focalLength: " + liveViewController.modeMain.appState.view.currentSphericalParameter.focalLength, 3);
						log("set objActivity.objModeMain.gsUI.sView.sCurrentSphericalParameter.xAxis: " + liveViewController.modeMain.appState.view.currentSphericalParameter.xAxis, 3);
						log("set objActivity.objModeMain.gsUI.sView.sCurrentSphericalParameter.yAxis: " + liveViewController.modeMain.appState.view.currentSphericalParameter.yAxis, 3);
						liveViewController.player.setSphericalParameter(liveViewController.modeMain.appState.view.currentSphericalParameter);
					}
					liveViewController.player.startPlayer();
					// In mode 288 the leave button stays disabled; capture completion (8710) or
					// 8730 enables it once downloads allow.
					if (liveViewController.modeMain.getCurrentMode() != 288) {
						liveViewController.enableLeaveButton();
					}
				} else if (statusCode == SphericalVideoPlayer.NOT_READY) {
					log("MSG_UI_VIEW_360_DECODER_STATUS_CHANGE NOT_READY", 3);
					if (null != liveViewController.player) {
						log("Player Width: " + liveViewController.player.getWidth(), 3);
						log("Player Height: " + liveViewController.player.getHeight(), 3);
					}
					// NOT_READY rebuilds the player through resetPlayer; the remaining statuses
					// only log the player size.
					liveViewController.resetPlayer();
				} else if (statusCode == SphericalVideoPlayer.PLAY_READY) {
					log("MSG_UI_VIEW_360_DECODER_STATUS_CHANGE PLAY_READY", 3);
					if (null != liveViewController.player) {
						log("Player Width: " + liveViewController.player.getWidth(), 3);
						log("Player Height: " + liveViewController.player.getHeight(), 3);
					}
				} else if (statusCode == SphericalVideoPlayer.PLAY_COMPLETE) {
					log("MSG_UI_VIEW_360_DECODER_STATUS_CHANGE PLAY_COMPLETE", 3);
					if (null != liveViewController.player) {
						log("Player Width: " + liveViewController.player.getWidth(), 3);
						log("Player Height: " + liveViewController.player.getHeight(), 3);
					}
				} else if (statusCode == SphericalVideoPlayer.STOP) {
					log("MSG_UI_VIEW_360_DECODER_STATUS_CHANGE STOP", 3);
					if (null != liveViewController.player) {
						log("Player Width: " + liveViewController.player.getWidth(), 3);
						log("Player Height: " + liveViewController.player.getHeight(), 3);
					}
				} else if (statusCode == SphericalVideoPlayer.DESTROY) {
					log("MSG_UI_VIEW_360_DECODER_STATUS_CHANGE DESTROY", 3);
					if (null != liveViewController.player) {
						log("Player Width: " + liveViewController.player.getWidth(), 3);
						log("Player Height: " + liveViewController.player.getHeight(), 3);
					}
				}
				break;
			}
	
			// 8730 arrives when main pictures are downloaded. The leave button is enabled unless a
			// capture is still running, and when live view is no longer active the camera link is
			// closed with 18443.
			case 8730:
				if (liveViewController.modeMain.getCurrentMode() == 288) {
					log("new capture, no need to enable leave button", 2);
				} else {
					log("all main pic downloaded, enable leave button", 2);
					liveViewController.enableLeaveButton();
				}
				if (true != liveViewController.isLiveViewActive()) {
					log("Download complete, close communication", 1);
					liveViewController.modeMain.sendUsbCommandDelayed(new MessageBundle(18443), 0L);
				}
				break;
	
			// 8732 pushes all image settings plus the phone's clock to the camera in one 18519
			// command. Each setting is converted from its app value to the camera's value by
			// ValueConverter; the camera's 18519 reply then starts the live-view start check.
			case 8732: {
				MessageBundle objImageSetting = new MessageBundle(18519);
				log("MSG_REMOTE_USB_CMD_WRITE_SET_ALL_SETTING " + "PhotoResolutionType: " + CameraSettings.getPhotoResolution(), 3);
				log("MSG_REMOTE_USB_CMD_WRITE_SET_ALL_SETTING " + "VideoResolutionType: " + CameraSettings.getVideoResolution(), 3);
				log("MSG_REMOTE_USB_CMD_WRITE_SET_ALL_SETTING " + "EvbValue: " + CameraSettings.getEvb(), 3);
				log("MSG_REMOTE_USB_CMD_WRITE_SET_ALL_SETTING " + "WbValue: " + CameraSettings.getWhiteBalance(), 3);
				log("MSG_REMOTE_USB_CMD_WRITE_SET_ALL_SETTING " + "FilterValue: " + CameraSettings.getFilter(), 3);
				objImageSetting.putInt("photo_resolution", ValueConverter.toPhotoResolution(CameraSettings.getPhotoResolution()));
				objImageSetting.putInt("video_resolution", ValueConverter.toVideoResolution(CameraSettings.getVideoResolution()));
				objImageSetting.putInt("evb", ValueConverter.toEvb(CameraSettings.getEvb()));
				objImageSetting.putInt("white_balance", ValueConverter.toWhiteBalance(CameraSettings.getWhiteBalance()));
				objImageSetting.putInt("filter", ValueConverter.toFilter(CameraSettings.getFilter()));
				objImageSetting.putInt("logo_type", ValueConverter.toWaterMark(CameraSettings.getWaterMark()));
				// Bitrate is 100 while in mode 448 and 8 otherwise; the value is sent as is.
				if (liveViewController.modeMain.getCurrentMode() == 448) {
					objImageSetting.putInt("bitrate", 100);
				}else{
					objImageSetting.putInt("bitrate", 8);
				}
				log("MSG_REMOTE_USB_CMD_WRITE_SET_ALL_SETTING " + "Bitrate: " + objImageSetting.getInt("bitrate"), 0);
				// The camera date is taken from the phone clock with fixed US-locale patterns so
				// the digits parse cleanly, and every field is formatted from the same Date so all
				// come from one instant. Month, day, hour, minute and second have at most two
				// digits (59 at most), so Byte.parseByte cannot overflow; year and milliseconds
				// use int.
				CameraDateTime dateTime = new CameraDateTime();
	
				// Set photo datetime as app datetime
				long lNowTime = System.currentTimeMillis();
				Date objNowDate = new Date(lNowTime);
				dateTime.year = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.US).format(objNowDate));
				dateTime.month = Byte.parseByte(new SimpleDateFormat("MM", Locale.US).format(objNowDate));
				dateTime.day = Byte.parseByte(new SimpleDateFormat("dd", Locale.US).format(objNowDate));
				dateTime.hour = Byte.parseByte(new SimpleDateFormat("HH", Locale.US).format(objNowDate));
				dateTime.minute = Byte.parseByte(new SimpleDateFormat("mm", Locale.US).format(objNowDate));
				dateTime.second = Byte.parseByte(new SimpleDateFormat("ss", Locale.US).format(objNowDate));
				dateTime.millisecond = Integer.parseInt(new SimpleDateFormat("SSS", Locale.US).format(objNowDate));
	
				log("Set DateTime: " + dateTime.year + "/" + dateTime.month + "/" + dateTime.day + " " +
						dateTime.hour + ":" + dateTime.minute + ":" + dateTime.second, 2);
				objImageSetting.putObject("DateTime", new MessageBundle.BitmapValue(dateTime));
				liveViewController.modeMain.sendUsbCommand(objImageSetting);
				break;
			}
	
			// 8733 reports a broken USB exchange. The error dialog, the 'no camera' hint and the
			// restarted battery monitor appear only while the remote still reports a connection;
			// the dialog's code 12039 just dismisses it and unlocks keys.
			case 8733: {
				log("MSG_UI_VIEW_USB_CONNECTION_ERROR!", 0);
				if (liveViewController.modeMain.usbRemote.isConnected()) {
					DialogHelper.showOneButtonDialog(liveViewController, true, false, true,
							liveViewController.getResources().getString(R.string.connection_error_title),
							liveViewController.getResources().getString(R.string.connection_usb_communication_error),
							liveViewController.getResources().getString(R.string.ok),
							12039);
					liveViewController.showProgress(false, ""); // stop connection reminder
					liveViewController.showStatusHint(true, liveViewController.getResources().getString(R.string.no_camera));
					liveViewController.setBatteryMonitor(true, true); // Start battery monitor
				}
				break;
			}
	
			// 12034 (restart) shows the disconnected view that a detach deferred while live view
			// was inactive (pendingDetach from 18435), restarts the view, and then runs the 8734
			// resume logic below.
			case 12034:
				if (liveViewController.modeMain.appState.view.pendingDetach) {
					liveViewController.modeMain.appState.view.pendingDetach = false;
					liveViewController.showDisconnectedView();
				}
				liveViewController.onRestartView();
				// fall through to the resume handling
	
			case 8734:
				log("MSG_UI_SYSTEM_ACTIVITY_RESUME:" + liveViewController.modeMain.getCurrentMode(), 0);
				// Resuming in mode 305 only flags resumedInStop and does not reopen the camera;
				// pausing in 305 clears that flag again.
				if (liveViewController.modeMain.getCurrentMode() == 305) {
					liveViewController.modeMain.appState.view.resumedInStop = true;
				} else {
					// No communication is reopened while isFwUpdating is set; 18552 sets it when
					// the camera starts writing firmware, and a detach clears it.
					if (liveViewController.globalState.updateInfo.isFwUpdating) {
						log("Ignore OPEN_COMMUNICATION by FW updating...", 2);
					} else {
						// A permission request that was pending when the activity paused is asked
						// again instead of starting USB init; the permission reply (18437) then
						// calls startUsbInit.
						if (liveViewController.modeMain.appState.usbPermissionPending) {
							// There is USB request permission dialog when onPause
							liveViewController.modeMain.appState.usbPermissionPending = false;
							liveViewController.modeMain.requestUsbPermission();
						} else {
							startUsbInit();
						}
						liveViewController.startConnectionCheck();
					}
				}
				break;
	
			// Waits in 30 ms steps until the player status is DESTROY or STAND_BY before releasing
			// anything. The same bundle is re-posted, so nextActivity survives the wait.
			case 8735: {
				// Both DESTROY and STAND_BY count as released.
				if (liveViewController.player.getStatus() != SphericalVideoPlayer.DESTROY && liveViewController.player.getStatus() != SphericalVideoPlayer.STAND_BY) {
					liveViewController.sendMessageDelayed(bundle, 30L);
					break;
				}
				log("OK free done", 3);
				// The cached last-frame bitmap is recycled and dropped before leaving, so appState
				// does not keep its pixel memory after the switch.
				if (liveViewController.modeMain.appState.view.lastFrameBitmap != null) {
					liveViewController.modeMain.appState.view.lastFrameBitmap.recycle();
					liveViewController.modeMain.appState.view.lastFrameBitmap = null;
				}
				// Only nextActivity 1024 goes to the gallery; any other value, including the 2064
				// posted by 8454, goes to the settings menu with activity id 2048.
				if (bundle.getInt("nextActivity") == 1024) {
					// The gallery switch also waits for switchReady, re-posting the unchanged
					// bundle every 100 ms. This class only ever clears the flag, so the switch
					// happens only after it is set true elsewhere.
					if (!liveViewController.globalState.switchReady) {
						liveViewController.sendMessageDelayed(bundle, 100L);
						break;
					}
					liveViewController.modeMain.appState.switchReady = false;
					Intent intent = new Intent(liveViewController, UI_PhoneGalleryController.class);
					liveViewController.modeMain.switchActivity(1024, liveViewController, intent);
					liveViewController.modeMain.lockKeys(UI_LiveViewController.ALL_KEYS);
					liveViewController.releaseResources();
					break;
				}
				liveViewController.modeMain.appState.switchReady = false;
				Intent intent = new Intent(liveViewController, UI_SettingMenuController.class);
				liveViewController.modeMain.switchActivity(2048, liveViewController, intent);
				liveViewController.modeMain.setNextActivity(0, null);
				liveViewController.modeMain.lockKeys(UI_LiveViewController.ALL_KEYS);
				liveViewController.releaseResources();
				break;
			}

			// 8737 is posted 300 ms after a frame is drawn while live view is not ready; if live
			// view is active by then, the frozen frame is hidden and the live image is marked as
			// shown, so the stream replaces the still picture.
			case 8737:
				if (liveViewController.isLiveViewActive()) {
					liveViewController.showFrozenFrame(false, null);
					liveViewController.modeMain.appState.view.liveViewImageShown = true;
					liveViewController.refreshLayout();
				}
				break;
	
			// 8739 follows the first drawn frame: it stops battery monitoring, marks live view
			// started and refreshes the layout, but only while the camera is still connected.
			case 8739:
				if (liveViewController.modeMain.usbRemote.isConnected()) {
					liveViewController.setBatteryMonitor(false, false);
					liveViewController.globalState.liveViewStarted = true;
					liveViewController.refreshLayout();
				}
				break;
	
			case 8740:
				liveViewController.showProgress(false, "");
				break;
	
			// 8744 carries the result of the free-space check in 20507. In captureMode 2 the
			// memory-full indicator is neither shown nor cleared; in other modes it is shown when
			// isMemoryFull is true and hidden otherwise.
			case 8744:
				if (liveViewController.modeMain.usbRemote.isConnected()) {
					if (bundle.getBoolean("isMemoryFull")) {
						if (liveViewController.modeMain.appState.view.captureMode != 2) {
							liveViewController.showMemoryFull(true);
						}
						break;
					}
					if (liveViewController.modeMain.appState.view.captureMode != 2) {
						liveViewController.showMemoryFull(false);
					}
				}
				break;
	
			// Stores a preference so the auto-rotation prompt is not asked again; apply writes it
			// asynchronously.
			case 8752:
				PrefsProvider.getEditor(liveViewController.modeMain).putBoolean("neverAskAutoRotation", true).apply();
				break;
	
			// 8840 handles a lost camera (from 18179) or an event timeout (61442): timers are
			// cancelled, the recording UI is reset and any dialog is replaced by an error dialog
			// whose button code 8452 leaves for the gallery.
			case 8840:
				liveViewController.cancelTimers();
				liveViewController.setRecordingUi(false, true);
				DialogHelper.dismissFor(liveViewController);
				DialogHelper.showOneButtonDialogAt(liveViewController, true, 1, false, true,
						liveViewController.getResources().getString(R.string.error),
						liveViewController.getResources().getString(R.string.disconnect_msg),
						liveViewController.getResources().getString(R.string.ok), 8452);
				break;
	
			// 8846 replaces any dialog with the low-battery dialog at slot 1025 and shows the
			// low-battery hint; 8726 and 8799 post it after sending the camera power-off command
			// 18455.
			case 8846:
				DialogHelper.dismissFor(liveViewController);
				DialogHelper.showOneButtonDialogAt(liveViewController, true, 1025, true, true,
						liveViewController.getResources().getString(R.string.low_battery),
						liveViewController.getResources().getString(R.string.low_battery_content),
						liveViewController.getResources().getString(R.string.ok), 12039);
				liveViewController.showStatusHint(true, liveViewController.getResources().getString(R.string.low_battery_warning_title));
				break;
	
			// Sign-in finished: the progress is hidden and 8788 is posted, which in mode 272
			// switches to mode 336 and re-posts itself to start the broadcast.
			case 10835:
				log("MSG_UI_LIVE_STREAMING_GOOGLE_LOGIN_DONE", 3);
				liveViewController.showProgress(false, "");
				liveViewController.sendEmptyMessageDelayed(8788, 0L);
				break;
	
			// Sign-in failed: the screen returns to mode 272 with action 288 and a message bar
			// shows the failure.
			case 10914:
				log("MSG_UI_LIVE_STREAMING_GOOGLE_LOGIN_FAIL", 3);
				liveViewController.modeMain.setMode(272, liveViewController);
				liveViewController.globalState.view.currentAction = 288;
				liveViewController.showMessageBar(true, liveViewController.getResources().getString(R.string.youtubelive_sign_in_fail));
				break;
	
			// 12033 runs when the activity initialises: settings are loaded, the controller is
			// registered and keys are unlocked. The mode tab and button follow captureMode (1 → 1,
			// 0 → 2, 2 → -1, 4 → -2 as the middle argument); any other capture mode, such as 3,
			// resets all mode buttons instead.
			case 12033: {
				log("MSG_UI_SYSTEM_ACTIVITY_INIT", 3);
				CameraSettings.load();
				HandlerRegistry.getInstance().register(liveViewController);
				liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
	
				if (liveViewController.modeMain.appState.view.captureMode == 1) {
					liveViewController.selectModeTab(0, 1, 0);
					liveViewController.highlightModeButton(0, 1, 0);
				} else if (liveViewController.modeMain.appState.view.captureMode == 0) {
					liveViewController.selectModeTab(0, 2, 0);
					liveViewController.highlightModeButton(0, 2, 0);
				} else if (liveViewController.modeMain.appState.view.captureMode == 2) {
					liveViewController.selectModeTab(0, -1, 0);
					liveViewController.highlightModeButton(0, -1, 0);
				} else if (liveViewController.modeMain.appState.view.captureMode == 4) {
					liveViewController.selectModeTab(0, -2, 0);
					liveViewController.highlightModeButton(0, -2, 0);
				} else {
					liveViewController.resetModeButtons(true);
				}
	
				liveViewController.showControls(true);
				break;
			}
	
			// 12035 (pause) releases the wake lock, drops the firmware prompt dialog (value 259
			// from 18480), stops live view and marks the app paused. It then cleans up whatever
			// the current mode was doing before deciding whether to close the camera link.
			case 12035:
				log("MSG_UI_SYSTEM_ACTIVITY_PAUSE", 0);
				releaseWakeLock();
				if (DialogHelper.hasDialogFor(liveViewController) && DialogHelper.getDialogValue(liveViewController) == 259) {
					DialogHelper.dismissFor(liveViewController);
				}
				liveViewController.stopLiveView();
				CameraSettings.setAppPaused(true);
				// In mode 272 an open popup is closed and a recording held by the muxer is stopped
				// in full. In mode 304 the stop goes through the normal stop path with
				// recordStopCase 2, so 8796 (clip mode) or 8778 later sends 18443 and the stop
				// handlers finish it.
				if (liveViewController.modeMain.getCurrentMode() == 272) {
					if (liveViewController.modeMain.appState.view.popupShown) {
						liveViewController.modeMain.appState.view.popupDismissed = true;
						liveViewController.setMenuVisible(false);
						liveViewController.closePopup();
					}
					if (liveViewController.globalState.view.muxer != null) {
						releaseWakeLock();
						liveViewController.stopNormalRecorder();
						liveViewController.showRecordingTime(false, 0, 0);
						liveViewController.resetRecordingUi();
						liveViewController.setRecordingUi(false, true);
						liveViewController.stopRecorder();
					}
				} else if (liveViewController.modeMain.getCurrentMode() == 304) {
					liveViewController.modeMain.appState.view.recordStopCase = 2;
					if (liveViewController.globalState.view.captureMode == 4) {
						liveViewController.sendEmptyMessage(8796);
					} else {
						liveViewController.sendEmptyMessage(8778);
					}
				} else if (liveViewController.modeMain.getCurrentMode() == 305) {
					liveViewController.modeMain.appState.view.resumedInStop = false;
				} else if (liveViewController.modeMain.getCurrentMode() == 400) {
					liveViewController.sendEmptyMessage(8790);
				}
				if (liveViewController.modeMain.usbRemote.isConnected()) {
					if (liveViewController.globalState.updateInfo.isFwUpdating) {
						log("Ignore CLOSE_COMMUNICATION by FW updating...", 2);
					} else {
						// The camera is told to close communication (18443) only when nothing
						// still needs the link: no capture in progress (288), no downloads, and
						// none of the streaming modes 336, 352, 448 or 464.
						if (liveViewController.modeMain.getCurrentMode() != 288 &&
								liveViewController.modeMain.getDownloadingCount() == 0 &&
								liveViewController.modeMain.getCurrentMode() != 336 &&
								liveViewController.modeMain.getCurrentMode() != 352 &&
								liveViewController.modeMain.getCurrentMode() != 448 &&
								liveViewController.modeMain.getCurrentMode() != 464) {
							liveViewController.modeMain.sendUsbCommand(new MessageBundle(18443));
						}
						// Zeroing currentDataPartId is how an interrupted firmware transfer is
						// signalled: 8722 stops sending, 20485 and 20503 leave their loops, and
						// 18552 treats a later success as a paused update and does not continue.
						liveViewController.modeMain.appState.view.currentDataPartId = 0;
					}
				}
				liveViewController.releaseResources();
				break;
	
			case 12036:
				log("ACTIVITY_STOP", 3);
				break;
	
			// On destroy the camera link is closed if still connected; nothing else is released
			// here.
			case 12037:
				if (liveViewController.modeMain.usbRemote.isConnected()) {
					log("Send Close communication at onDestroy", 0);
					liveViewController.modeMain.sendUsbCommand(new MessageBundle(18443));
				}
				log("AAA_ACTIVITY_DESTROY", 3);
				break;
	
			// 12039 is the common button code of informational dialogs: it returns to mode 272
			// except while in mode 304, then dismisses the dialog and unlocks keys.
			case 12039:
				if (liveViewController.modeMain.getCurrentMode() != 304) {
					liveViewController.modeMain.setMode(272, liveViewController);
				}
				DialogHelper.dismissFor(liveViewController);
				liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
				break;
	
			// Shows the permission-denied warning; its button code 12032 ends the process when
			// handled in mode 272.
			case 12042:
				DialogHelper.showOneButtonDialog(liveViewController, true, false, true,
						liveViewController.getResources().getString(R.string.warning),
						liveViewController.getResources().getString(R.string.permission_always_deny_msg),
						liveViewController.getResources().getString(R.string.ok), 12032);
				break;
	
			// Power-off and memory-full camera events are only logged; the memory-full UI comes
			// from the free-space check (20507 → 8744).
			case 17921:
				log("MSG_REMOTE_EVENT_POWER_OFF", 4);
				break;
	
			case 17928:
				log("MSG_REMOTE_EVENT_MEMORY_FULL", 4);
				break;
	
			// 17938 carries a thermal stage in 'value', either from the camera or forwarded from
			// thermal_status in 18464/18465. Stages 1 and 3 each show a one-time dialog. Stage 2
			// shows its dialog every time, sends the power-off command 18455 after 2000 ms and
			// posts 8741, which in the YouTube and Facebook states stops a stream that is live
			// (currentAction 299).
			case 17938:
				log("MSG_REMOTE_EVENT_CAMERA_OVERHEAT", 4);
				if (bundle.getInt("value") == 1 && !overheatWarningShown) {
					overheatWarningShown = true;
					DialogHelper.showOneButtonDialog(liveViewController, true, true, true,
							liveViewController.getResources().getString(R.string.camera_overheat),
							liveViewController.getResources().getString(R.string.camera_overheat_first_stage),
							liveViewController.getResources().getString(R.string.ok), 12039);
					break;
				}
				if (bundle.getInt("value") == 2) {
					log("Camera overheat, auto power off", 0);
					DialogHelper.showOneButtonDialog(liveViewController, true, false, true,
							liveViewController.getResources().getString(R.string.camera_overheat),
							liveViewController.getResources().getString(R.string.camera_overheat_second_stage),
							liveViewController.getResources().getString(R.string.ok), 12039);
					liveViewController.modeMain.sendUsbCommandDelayed(new MessageBundle(18455), 2000L);
					liveViewController.sendEmptyMessage(8741);
					break;
				}
				if (bundle.getInt("value") == 3 && !coldWarningShown) {
					log("Camera cold", 0);
					coldWarningShown = true;
					DialogHelper.showOneButtonDialog(liveViewController, true, true, true,
							liveViewController.getResources().getString(R.string.camera_low_temp),
							liveViewController.getResources().getString(R.string.camera_low_temp_content),
							liveViewController.getResources().getString(R.string.ok), 12039);
					break;
				}
				log("Unknown thermal status: " + bundle.getInt("value"), 0);
				break;
	
			// 18176 delivers one live frame whose buffer this handler must release or hand on;
			// type "V" is drawn and recorded, "A" is accepted silently, anything else is logged.
			// Time-lapse recording (captureMode 3 in mode 304) takes its own path; every other
			// case goes through the normal path below.
			case 18176: {
				LiveViewFrame frame = (LiveViewFrame) bundle.getObject("LiveViewFrame").getValue();
				if (liveViewController.modeMain.appState.view.captureMode == 3 && liveViewController.modeMain.getCurrentMode() == 304) {
					if (frame.type.equals("V")) {
						// The first key frame seen while recording in time-lapse is held in
						// pendingFrame. From then on the preview keeps drawing that held frame
						// instead of each new one, until 8778 with stop case 2 or 18452 in mode
						// 305 releases it.
						if (pendingFrame == null && FrameUtil.isKeyFrame(frame.buffer.getData())) {
							pendingFrame = frame;
						}
						if (liveViewController.isPreviewVisible()) {
							// Same readiness follow-ups as the normal path but with 150 ms delays
							// instead of 100 ms.
							if (liveViewController.isProgressShown() && liveViewController.modeMain.getCurrentMode() == 272) {
								liveViewController.sendEmptyMessageDelayed(8740, 150L);
							}
							if (liveViewController.isWaitingFirstFrame()) {
								liveViewController.sendEmptyMessageDelayed(8739, 150L);
							}
							if (pendingFrame == null) {
								liveViewController.drawFrame(frame);
							} else {
								liveViewController.drawFrame(pendingFrame);
							}
							if (liveViewController.isLiveViewNotReady() && liveViewController.modeMain.appState.view.nextAction != 305
									&& liveViewController.modeMain.appState.view.nextAction != 304) {
								liveViewController.sendEmptyMessageDelayed(8737, 300L);
							}
						}
						// A frame is recorded only while the muxer exists, and recording can only
						// begin on a key frame: until the first frame is written
						// (recordedFrameCount 0), non-key frames are left out of the file.
						if (liveViewController.globalState.view.muxer != null && (liveViewController.globalState.view.recordedFrameCount != 0L
								|| FrameUtil.isKeyFrame(frame.buffer.getData()))) {
							if (liveViewController.globalState.view.recordedFrameCount == 0L) {
								liveViewController.globalState.view.recordStartTime = frame.buffer.timestamp - 166L;
								// The first key frame's bytes are copied into a fresh array of
								// exactly size bytes before initRecorder, so the recorder gets
								// data independent of the frame buffer's lifetime. Free space is
								// measured once at the start, on the USB mount when store location
								// is 1 and in the video directory otherwise.
								byte[] codecData = new byte[frame.buffer.size];
								System.arraycopy(frame.buffer.getData(), 0, codecData, 0, frame.buffer.size);
								liveViewController.initRecorder(codecData);
								liveViewController.globalState.view.firstRecordedFrame = frame;
								if (CameraSettings.getStoreLocation() == 1) {
									liveViewController.globalState.view.recordFreeSpace = Logger.getAvailableSize(liveViewController.globalState.fileManager.fileDb.usbMountPath);
								} else {
									liveViewController.globalState.view.recordFreeSpace = Logger.getAvailableSize(StoragePaths.videoRootDir);
								}
							}
							// The first recorded frame is written directly and the count becomes
							// 1. While the count stays 1, up to nine following frames are parked
							// in frameBuffer; the next frame is appended and all ten are written
							// in order, raising the count to 11. Example: frames 2–10 are parked
							// and frame 11 flushes 2–11; after that frames are written one by one.
							if (liveViewController.globalState.view.frameBuffer.size() < 9 && liveViewController.globalState.view.recordedFrameCount == 1L) {
								liveViewController.globalState.view.frameBuffer.add(frame);
							} else if (liveViewController.globalState.view.frameBuffer.size() > 0) {
								liveViewController.globalState.view.frameBuffer.add(frame);
								while (0 < liveViewController.globalState.view.frameBuffer.size()) {
									liveViewController.writeFrame(liveViewController.globalState.view.frameBuffer.get(0));
									liveViewController.globalState.view.frameBuffer.remove(0);
									liveViewController.globalState.view.recordedFrameCount += 1L;
								}
							} else {
								liveViewController.writeFrame(frame);
								liveViewController.globalState.view.recordedFrameCount += 1L;
							}
							log("MODE_TIMELAPSE UI_MODE_VIEW_RECORDING Frames:" + liveViewController.globalState.view.recordedFrameCount, 3);
							// The held first key frame keeps its buffer. It is released when the
							// recording ends (8778 or 18452). Frames held back to be written keep theirs too.
							if (pendingFrame != frame && !liveViewController.globalState.view.frameBuffer.contains(frame)) {
								frame.buffer.release();
							}
						}
						break;
					}
					// Non-video frames are not recorded in time-lapse and their buffers are
					// released at once; this path ends here and skips the byte counter and
					// first-frame flag below.
					frame.buffer.release();
					break;
				}
				// In the normal path a paused player drops every frame, releasing its buffer
				// without counting it.
				if (liveViewController.globalState.view.playerState.isPaused) {
					frame.buffer.release();
				} else {
					// receivedBytes adds the size of every accepted frame of any type before it is
					// drawn or dropped.
					liveViewController.globalState.view.receivedBytes += frame.buffer.size;
					if (frame.type.equals("V")) {
						if (liveViewController.isPreviewVisible()) {
							if (liveViewController.isProgressShown() && liveViewController.modeMain.getCurrentMode() == 272) {
								liveViewController.sendEmptyMessageDelayed(8740, 100L);
							}
							if (liveViewController.isWaitingFirstFrame()) {
								liveViewController.sendEmptyMessageDelayed(8739, 100L);
							}
							liveViewController.drawFrame(frame);
							if (liveViewController.isLiveViewNotReady() && liveViewController.modeMain.appState.view.nextAction != 305
									&& liveViewController.modeMain.appState.view.nextAction != 304) {
								liveViewController.sendEmptyMessageDelayed(8737, 300L);
							}
							if (liveViewController.modeMain.getCurrentMode() == 304) {
								// Operator precedence makes this muxer == null || (count == 0 &&
								// not a key frame): with no muxer nothing is recorded, and with a
								// muxer recording waits for a key frame. The break leaves the
								// whole case, so for such frames onFrameProcessed and the
								// first-frame flag below are skipped.
								if (liveViewController.globalState.view.muxer == null || liveViewController.globalState.view.recordedFrameCount == 0L
										&& !FrameUtil.isKeyFrame(frame.buffer.getData())) {
									break;
								}
								if (liveViewController.globalState.view.recordedFrameCount == 0L) {
									liveViewController.globalState.view.recordStartTime = frame.buffer.timestamp - 166L;
									byte[] codecData = new byte[frame.buffer.size];
									System.arraycopy(frame.buffer.getData(), 0, codecData, 0, frame.buffer.size);
									liveViewController.initRecorder(codecData);
									if (CameraSettings.getStoreLocation() == 1) {
										liveViewController.globalState.view.recordFreeSpace = Logger.getAvailableSize(liveViewController.globalState.fileManager.fileDb.usbMountPath);
									} else {
										liveViewController.globalState.view.recordFreeSpace = Logger.getAvailableSize(StoragePaths.videoRootDir);
									}
								}
								// While currentAction is 308, frames still advance
								// recordedFrameCount but are not written to the file.
								if (liveViewController.globalState.view.currentAction != 308) {
									liveViewController.writeFrame(frame);
								}
								liveViewController.globalState.view.recordedFrameCount += 1L;
								// In clip mode (captureMode 4) a pause request (currentAction 309
								// from 8794) takes effect only on a frame count divisible by 15.
								// Example: a pause at frame 37 keeps recording through frame 45;
								// there the action becomes 308, the wake lock is released and the
								// recorder stops.
								if (liveViewController.modeMain.appState.view.captureMode == 4 && liveViewController.globalState.view.currentAction == 309
										&& liveViewController.globalState.view.recordedFrameCount % 15L == 0L) {
									liveViewController.globalState.view.currentAction = 308;
									releaseWakeLock();
									liveViewController.stopRecorder();
								}
							}
						} else {
							// A frame that is not drawn because the preview is hidden is released
							// here and never recorded; onFrameProcessed below still receives it.
							frame.buffer.release();
						}
						liveViewController.onFrameProcessed(frame);
					} else if (!frame.type.equals("A")) {
						log("unknow liveview frame type:" + frame.type, 0);
					}
				}
				// firstFrameReceived is set by the first frame that reaches this point in any
				// mode, and nothing in this class clears it.
				if (!liveViewController.modeMain.appState.liveViewStatus.firstFrameReceived) {
					liveViewController.modeMain.appState.liveViewStatus.firstFrameReceived = true;
				}
				break;
			}
	
			// A camera disconnection event is turned into 8840, which shows the error dialog whose
			// button leaves for the gallery.
			case 18179: {
				log("MSG_REMOTE_EVENT_DISCONNECTION", 4);
				liveViewController.sendEmptyMessageDelayed(8840, 0L);
				break;
			}
	
			// 18185 shows the newest file of the current folder as the thumbnail, queried with 0
			// as the second argument as elsewhere.
			case 18185: {
				liveViewController.showThumbnail(liveViewController.globalState.fileManager.fileDb.dbHelper.queryLastFile(liveViewController.globalState.fileManager.currentFolder.getName(), 0));
				liveViewController.refreshLayout();
				break;
			}
	
			// 18432 begins the connection sequence. With phone battery at or below 10 the camera
			// is not opened and 8726 powers it off; without a USB link the 'no camera' state is
			// shown and controls are re-enabled. Otherwise a connect timeout starts and the app
			// version is sent (18480), whose reply checks the firmware and continues with the
			// settings push (8732 → 18519 → 18449).
			case 18432: {
				if (liveViewController.modeMain.appState.view.batteryLevel <= 10) {
					liveViewController.sendEmptyMessageDelayed(8726, 0L);
					break;
				}
				if (!liveViewController.modeMain.usbRemote.isConnected()) {
					liveViewController.setBatteryMonitor(true, true);
					liveViewController.showStatusHint(true, liveViewController.getResources().getString(R.string.no_camera));
					liveViewController.showProgress(false, "");
					liveViewController.enableControls();
					break;
				}
				liveViewController.startConnectTimeout();
				liveViewController.showProgress(true, liveViewController.getResources().getString(R.string.connecting));
				MessageBundle versionBundle = new MessageBundle(18480);
				versionBundle.putString("app_version", liveViewController.modeMain.appState.versionInfo.appVersion);
				liveViewController.modeMain.sendUsbCommand(versionBundle);
				break;
			}
	
			// 18435 (USB detach) tears down everything tied to the camera. The disconnected view
			// is shown now if live view is active or deferred to 12034 through pendingDetach, a
			// firmware update is marked stopped, partial downloads are deleted and cancelled, the
			// player is reset and each mode stops its own activity. Thermal latches, the USB init
			// guard and the spherical parameters are cleared so the next attach starts clean.
			case 18435: {
				log("MSG_REMOTE_USB_CORE_DETACH", 3);
				liveViewController.showPowerIcon(false); // Hide power on icon
				if (liveViewController.isLiveViewActive()) {
					liveViewController.showDisconnectedView();
				} else {
					liveViewController.modeMain.appState.view.pendingDetach = true;
				}
				liveViewController.globalState.updateInfo.isFwUpdating = false; // Stop Upgrades
				liveViewController.showProgress(false, "");
				liveViewController.showMessageBar(false, "");
				liveViewController.stopNormalRecorder();
				liveViewController.modeMain.appState.view.wasDetached = true;
				// The low-battery hint takes the place of 'no camera' when the phone battery is 10
				// or below, and the second argument to setBatteryMonitor differs between the two
				// cases.
				if (liveViewController.modeMain.appState.view.batteryLevel <= 10) {
					liveViewController.showStatusHint(true, liveViewController.getResources().getString(R.string.low_battery_warning_title));
					liveViewController.setBatteryMonitor(true, false); // Start battery monitor
				} else {
					liveViewController.showStatusHint(true, liveViewController.getResources().getString(R.string.no_camera));
					liveViewController.setBatteryMonitor(true, true); // Start battery monitor
				}
				liveViewController.modeMain.appState.view.usbInitRequested = false;
				overheatWarningShown = false;
				coldWarningShown = false;
				liveViewController.modeMain.appState.view.currentSphericalParameter = null;
				// A download cut off by the detach leaves an incomplete file, which is deleted
				// before the download is cancelled.
				if (0 != liveViewController.modeMain.getDownloadingCount()) {
					if (liveViewController.modeMain.downloadTask.getFilePath() != null) {
						log("Delete un-complete file: " + liveViewController.modeMain.downloadTask.getFilePath(), 1);
						new File(liveViewController.modeMain.downloadTask.getFilePath()).delete();
					}
					liveViewController.modeMain.cancelDownload();
				}
				liveViewController.player.reset();
				// A non-zero currentDataPartId means a firmware transfer was under way, so the
				// update-failed dialog is shown and the transfer marker is zeroed.
				if (0 != liveViewController.modeMain.appState.view.currentDataPartId) {
					DialogHelper.showOneButtonDialog(liveViewController, true, true, true,
							liveViewController.getResources().getString(R.string.camera_update_for_update_failed),
							liveViewController.getResources().getString(R.string.camera_update_fail),
							liveViewController.getResources().getString(R.string.ok),
							12039);
					liveViewController.modeMain.appState.view.currentDataPartId = 0;
				}
	
				if (liveViewController.modeMain.appState.view.popupShown) {
					liveViewController.modeMain.appState.view.popupDismissed = true;
					liveViewController.closePopup();
					liveViewController.setMenuVisible(false);
				}
	
				// Per-mode cleanup: a capture in progress is abandoned back to mode 272; a
				// recording ends through 8791 with recordStopCase 4; the effect menu closes
				// through 8790; streaming modes 336, 352, 448 and 464 get 8793 to stop the stream;
				// every other mode just stops the player.
				if (liveViewController.modeMain.getCurrentMode() == 288) {
					liveViewController.modeMain.setMode(272, liveViewController);
					liveViewController.globalState.view.currentAction = 288;
					liveViewController.showProcessingDialog(0, false);
					liveViewController.sendEmptyMessageDelayed(8716, 0L);
					liveViewController.enableLeaveButton();
				} else if (liveViewController.modeMain.getCurrentMode() == 304) {
					log("[USB_DETACH] ui_ModeDef.UI_MODE_VIEW_RECORDING", 3);
					liveViewController.modeMain.appState.view.recordStopCase = 4;
					liveViewController.sendEmptyMessage(8791);
				} else if (liveViewController.modeMain.getCurrentMode() == 400) {
					stopLiveViewPlayer();
					liveViewController.sendEmptyMessage(8790);
				} else if (liveViewController.modeMain.getCurrentMode() != 336 && liveViewController.modeMain.getCurrentMode() != 352
						&& liveViewController.modeMain.getCurrentMode() != 448 && liveViewController.modeMain.getCurrentMode() != 464) {
					stopLiveViewPlayer();
				} else {
					liveViewController.sendEmptyMessage(8793);
				}

				// Only dialogs with values 259 to 263 are closed on detach (259 is the firmware
				// prompt from 18480, 261 the clip-delete dialog from 8795); any other dialog stays
				// open.
				if (DialogHelper.isShowing(liveViewController) && (DialogHelper.getDialogValue(liveViewController) == 260
					|| DialogHelper.getDialogValue(liveViewController) == 259
					|| DialogHelper.getDialogValue(liveViewController) == 261
					|| DialogHelper.getDialogValue(liveViewController) == 262
					|| DialogHelper.getDialogValue(liveViewController) == 263)) {
					DialogHelper.dismissFor(liveViewController);
				}
				break;
			}
	
			// 18436 (USB attach) resets the force-upgrade flag and the live-view and USB-init
			// state and shows 'connecting'. It marks a permission request as pending before
			// asking, so a pause during the system permission dialog makes resume (8734) ask
			// again. The mode returns to 272 with action 288.
			case 18436: {
				log("MSG_REMOTE_USB_CORE_ATTACH", 2);
				forceFwUpgrade = false;
				liveViewController.modeMain.appState.liveViewStarted = false;
				liveViewController.modeMain.appState.view.usbInitRequested = false;
				liveViewController.showProgress(true, liveViewController.getResources().getString(R.string.connecting));
				liveViewController.modeMain.appState.usbPermissionPending = true;
				if (liveViewController.modeMain.hasUsbDevice()) {
					liveViewController.modeMain.requestUsbPermission();
				}
				liveViewController.startConnectionCheck();
				liveViewController.modeMain.setMode(272, liveViewController);
				liveViewController.globalState.view.currentAction = 288;
				break;
			}
	
			// Granted permission clears the pending mark and starts USB init. A refusal only hides
			// the progress and re-enables controls, leaving usbPermissionPending set, so the next
			// resume (8734) asks again.
			case 18437: {
				if (bundle.getBoolean("usb_permission")) {
					log("has permission, need init usb", 0);
					liveViewController.modeMain.appState.usbPermissionPending = false;
					startUsbInit();
				} else {
					liveViewController.showProgress(false, "");
					liveViewController.enableControls();
				}
				break;
			}
	
			// When the camera link closes, a firmware prompt dialog (259) still on screen is
			// dismissed.
			case 18443:
				if (DialogHelper.hasDialogFor(liveViewController) && DialogHelper.getDialogValue(liveViewController) == 259) {
					DialogHelper.dismissFor(liveViewController);
				}
				break;
	
			// Status replies with a non-zero thermal_status are re-posted as 17938 with the status
			// in 'value'; zero means nothing to report.
			case 18464:
			case 18465:
				if (bundle.getInt("thermal_status") != 0) {
					MessageBundle thermalBundle = new MessageBundle(17938);
					thermalBundle.putInt("value", bundle.getInt("thermal_status"));
					liveViewController.sendMessage(thermalBundle);
				}
				break;
	
			// 18480 answers the version query from 18432. A failed query ends the sequence here;
			// otherwise the reported firmware version is stored and compared with the built-in
			// target v1.1126.
			case 18480: {
				if (bundle.getInt("result") != 0) {
					log("Get camera FW version fail", 0);
					break;
				}
				String strCameraFwVersion = bundle.getString("fw_version");
				String strHwVersion = bundle.getString("hw_version");
				liveViewController.globalState.versionInfo.cameraFwVersion = strCameraFwVersion;
				log("Camera FW version:" + strCameraFwVersion + "Hw version:"
						+ strHwVersion + ", Target FW versionv1.1126" + ", bIsForceFWUpgrade: " + liveViewController.modeMain.forceFwUpgradeEnabled, 2);
				// String.compareTo compares character by character, so versions must keep the same
				// shape: v1.1130 counts as newer than v1.1126 because '3' > '2' at index 5. Above
				// the target but below v1.1127 is treated as test firmware; at or above v1.1127
				// only a log suggests updating the app; an equal version skips both branches.
				if (strCameraFwVersion.compareTo("v1.1126") > 0) {
					if (strCameraFwVersion.compareTo("v1.1127") < 0) {
						log("Camera is test FW", 0);
					} else {
						log("Need to update App (" + strCameraFwVersion + ") to latest version: v1.1126", 0);
					}
				} else if (strCameraFwVersion.compareTo("v1.1126") < 0) {
					log("Need to update camera (" + strCameraFwVersion + ") to latest version: v1.1126", 0);
					// Firmware at or below v0.0101 sets forceFwUpgrade, which later makes 8724
					// post a local 18552 success instead of sending 18457 to the camera.
					if (strCameraFwVersion.compareTo("v0.0101") <= 0) {
						forceFwUpgrade = true;
					}
	
					// When forced upgrades are enabled, an older camera does not continue to live
					// view: with battery above 10 the update prompt (value 259, button code 8720)
					// is shown, otherwise only a low-battery hint. Both paths break before 8732,
					// so the settings push never starts.
					if (liveViewController.modeMain.forceFwUpgradeEnabled) {
						liveViewController.setBatteryMonitor(true, false);
						liveViewController.showStatusHint(false, "");
						if (liveViewController.modeMain.appState.view.batteryLevel > 10) {
							liveViewController.showProgress(false, "");
							DialogHelper.showOneButtonDialogAt(liveViewController, true,
									259, false, true,
									liveViewController.getResources()
											.getString(R.string.camera_update_for_newer_program),
									liveViewController.getResources().getString(R.string.camera_update_content),
									liveViewController.getResources().getString(R.string.ok),
									8720);
							break;
						}
						liveViewController.showStatusHint(true, liveViewController.getResources()
								.getString(R.string.low_battery_warning_title));
						break;
					}
				}
				// 18459 is sent only outside capture mode and with no downloads running; 8732 then
				// pushes settings in every case that reaches this point.
				if (liveViewController.modeMain.getCurrentMode() != 288) {
					if (liveViewController.modeMain.getDownloadingCount() == 0) {
						liveViewController.modeMain.sendUsbCommand(new MessageBundle(18459));
					}
				}
				liveViewController.sendEmptyMessage(8732);
				break;
			}
	
			// The camera acknowledged the settings push from 8732: the live-view check counter is
			// reset and 18449 asks the camera to start live view at the converted live-view
			// resolution.
			case 18519: {
				liveViewController.modeMain.appState.view.liveViewCheckCount = 0;
				MessageBundle objCheckStartLiveViewStatus = new MessageBundle(18449);
				objCheckStartLiveViewStatus.putInt("resolution", ValueConverter.toLiveViewResolution(CameraSettings.getLiveViewMode()));
				liveViewController.modeMain.sendUsbCommand(objCheckStartLiveViewStatus);
				break;
			}
	
			// 18545 reports the live-view start status. Result 0 requests status (18464), enables
			// controls and runs the reconnect handler if the camera had been detached before; 1
			// means retry; 2 and 5 are only logged; anything else is a connection error (8733).
			case 18545: {
				if (bundle.getInt("result") == 0) {
					liveViewController.modeMain.sendUsbCommand(new MessageBundle(18464));
					liveViewController.enableControls();
					liveViewController.showStatusHint(false, "");
					liveViewController.modeMain.appState.view.liveViewCheckCount = 0;
					if (liveViewController.modeMain.appState.view.wasDetached) {
						liveViewController.onReconnected();
					}
				} else if (bundle.getInt("result") == 1) {
					// Busy replies are retried every 5 ms. The counter is checked before it is
					// incremented, so the 1002nd busy reply in a row, when the count has reached
					// 1001, reports 8733 and resets it, after roughly 1001 × 5 ms ≈ 5 s of delays
					// plus round trips.
					if (liveViewController.modeMain.appState.view.liveViewCheckCount > 1000) {
						log("Over 1000 times check start live view status get busy. Connection error.", 0);
						liveViewController.modeMain.sendUiMessage(8733, 0L);
						liveViewController.modeMain.appState.view.liveViewCheckCount = 0;
					} else {
						liveViewController.modeMain.sendUsbCommandDelayed(new MessageBundle(18545), 5L);
						liveViewController.modeMain.appState.view.liveViewCheckCount++;
					}
				} else if (bundle.getInt("result") == 2) {
					log("[UsbRemote] preparing live view", 0);
				} else if (bundle.getInt("result") == 5) {
					log("[UsbRemote] skip stop live view checking", 0);
				} else {
					liveViewController.showProgress(false, "");
					log("[UsbRemote] check start live view status: fail", 0);
					liveViewController.modeMain.sendUiMessage(8733, 0L);
					liveViewController.modeMain.appState.view.liveViewCheckCount = 0;
				}
				break;
			}
	
			// 18546 polls the stop-live-view status the same way without a retry limit: 0 re-runs
			// the settings push (8732), 1 retries after 5 ms, 5 is ignored, anything else reports
			// 8733.
			case 18546:
				if (bundle.getInt("result") == 0) {
					log("MSG_REMOTE_USB_CMD_CHECK_STOP_LIVEVIEW_STATUS success", 0);
					liveViewController.modeMain.sendUiMessage(new MessageBundle(8732));
					break;
				}
				if (bundle.getInt("result") == 1) {
					liveViewController.modeMain.sendUsbCommandDelayed(new MessageBundle(18546), 5L);
					break;
				}
				if (bundle.getInt("result") == 5) {
					log("[UsbRemote] skip stop live view checking", 0);
					break;
				}
				log("[UsbRemote] check stop live view status: fail", 0);
				liveViewController.modeMain.sendUiMessage(8733, 0L);
				break;
	
			// The capture/record event timer expired without an answering 8716; it is stopped and
			// treated like a disconnection (8840).
			case 61442:
				log("*****Capture or recording event time out*****", 0);
				DelayUtil.stopTimer(UI_LiveViewController.TIMER_EVENT);
				liveViewController.sendEmptyMessageDelayed(8840, 0L);
				break;
	
			case 61443:
				liveViewController.onTimerTick();
				break;
	
			// Codes not handled above are dispatched by the current mode. Mode 320, set by 8782,
			// and any other unlisted mode get no per-mode handling, so only the shared cases above
			// apply.
			default:
				switch (liveViewController.modeMain.getCurrentMode()) {
					case 272:
						handleLiveViewState(msg);
						break;
					case 288:
						handleCaptureState(msg);
						break;
					case 304:
						handleRecordingState(msg);
						break;
					case 305:
						handleRecordStopState(msg);
						break;
					case 336:
						handleYoutubeState(msg);
						break;
					case 352:
						handleYoutubeStopState(msg);
						break;
					case 400:
						handleEffectMenuState(msg);
						break;
					case 416:
						handleFacebookState(msg);
						break;
					case 432:
						handleFacebookStopState(msg);
						break;
					case 448:
						handleWeiboState(msg);
						break;
					case 464:
						handleWeiboStopState(msg);
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Handles codes in mode 272, the idle live-view screen: user keys (record, capture, view mode,
	 * effect menu, back), firmware upload steps and their camera replies, streaming entry points
	 * and update prompts. The firmware upload runs as a chain of handled codes: 8720 → background
	 * 20481 → 8721 → 18551 → repeated 8722/18528 → background 20485 → 18518 → 8724 → 18552 →
	 * background 20503 → 18553 → 8731.
	 */
	@SuppressLint("Wakelock")
	public void handleLiveViewState(Message msg) {
		MessageBundle bundle = new MessageBundle(msg);
		switch (msg.what) {
		// Code 0 dismisses any dialog and unlocks keys.
		case 0:
			DialogHelper.dismissFor(liveViewController);
			liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
			break;
	
		case 8709:
			liveViewController.modeMain.sendUsbCommand(new MessageBundle(16946));
			break;
	
		// The downloaded-file list is cleared inside a beginGalleryUpdate/endGalleryUpdate pair.
		case 8717: {
			liveViewController.beginGalleryUpdate();
			liveViewController.globalState.view.downloadedFiles.clear();
			liveViewController.endGalleryUpdate();
			break;
		}
	
		// 8720, the button code of the update prompt from 18480, starts a firmware update. The
		// wake lock keeps the screen on during the transfer, preview stops and progress starts at
		// 0%, then the firmware is unpacked in the background (20481). isFwUpdating stays false
		// until the camera accepts the image in 18552.
		case 8720: {
			acquireWakeLock();
			if (liveViewController.modeMain.usbRemote.isConnected()) {
				liveViewController.globalState.updateInfo.isFwUpdating = false;
				liveViewController.stopPreview(); // Stop Preview
				liveViewController.showProgress(true, liveViewController.getResources().getString(R.string.camera_update_progress));
				liveViewController.setProgressText(liveViewController.getResources().getString(R.string.camera_update_progress) + "\n\n0%");
				liveViewController.sendBackgroundMessage(20481);
			}
			break;
		}
	
		case 8721: {
			log("Start send FW, lCurrentDataPartId = " + liveViewController.modeMain.appState.view.currentDataPartId, 1);
			// A currentDataPartId above 1 means chunks were already sent: if a send is running the
			// start is ignored, otherwise the transfer fails through 8749 instead of restarting
			// mid-stream. From 0 or 1 a fresh transfer starts at 5% with fwSentSize reset and
			// 18456 sent; the 18551 reply opens the file.
			if (liveViewController.modeMain.appState.view.currentDataPartId > 1) {
				if (liveViewController.modeMain.isSendingFw()) {
					log("Already start sending FW, ignore start sending msg", 0);
					break;
				}
				liveViewController.sendEmptyMessage(8749);
			} else {
				liveViewController.setProgressText(liveViewController.getResources().getString(R.string.camera_update_progress) + "\n\n5%");
				liveViewController.modeMain.appState.view.fwSentSize = 0;
				liveViewController.modeMain.usbRemote.sendCommand(new MessageBundle(18456));
			}
			break;
		}
	
		// 8722 sends one firmware chunk, and the 18528 reply with result 0 posts 8722 again, so
		// chunks go strictly one at a time. A zeroed currentDataPartId (pause, detach, failure)
		// ends the chain at the next step.
		case 8722: {
			byte[] outData = new byte[liveViewController.modeMain.appState.view.fwChunkSize];
	
			if (liveViewController.modeMain.appState.view.currentDataPartId == 0) {
				log("Send FW interrupted!", 0);
				break;
			}
	
			log("filesize (" + liveViewController.modeMain.appState.view.fwFileSize + "), SendDataSize (" +
					liveViewController.modeMain.appState.view.fwSentSize + ")", 0);
			// Once fwSentSize reaches fwFileSize the upload is complete: progress jumps to 85% and
			// the checksum is computed in the background (20485).
			if (liveViewController.modeMain.appState.view.fwFileSize <= liveViewController.modeMain.appState.view.fwSentSize) {
				liveViewController.setProgressText(liveViewController.getResources().getString(R.string.camera_update_progress) + "\n\n85%");
				liveViewController.sendBackgroundMessage(20485);
				break;
			}
			int readDataSize;
			// Chunk size is the smaller of fwChunkSize and what is left. Example: file 10,000,
			// chunk 4,096, already sent 8,192 → 1,808 bytes are read. outData is always
			// fwChunkSize long, so the last packet has unused tail bytes and transferSize carries
			// the real length.
			if ((liveViewController.modeMain.appState.view.fwFileSize - liveViewController.modeMain.appState.view.fwSentSize) >= liveViewController.modeMain.appState.view.fwChunkSize) {
				readDataSize = liveViewController.modeMain.appState.view.fwChunkSize;
			} else {
				readDataSize = liveViewController.modeMain.appState.view.fwFileSize - liveViewController.modeMain.appState.view.fwSentSize;
			}
	
			// A read error fails the whole update through 8749.
			try {
				liveViewController.modeMain.appState.view.fwInputStream.read(outData, 0, readDataSize);
			} catch (IOException e) {
				liveViewController.sendEmptyMessage(8749);
				e.printStackTrace();
				break;
			}
			liveViewController.modeMain.appState.view.fwSentSize = liveViewController.modeMain.appState.view.fwSentSize + readDataSize;
			log("fileSize " + liveViewController.modeMain.appState.view.fwFileSize + " lCurrentSendDataSize " + liveViewController.modeMain.appState.view.fwSentSize, 4);
			FwDataPacket pFwData = new FwDataPacket();
			pFwData.data = outData;
			pFwData.totalPart = liveViewController.modeMain.appState.view.fwTotalParts;
			// The post-increment gives this packet the current id and advances currentDataPartId
			// for the next one.
			pFwData.partId = liveViewController.modeMain.appState.view.currentDataPartId++;
			pFwData.totalSize = liveViewController.modeMain.appState.view.fwFileSize;
			pFwData.transferSize = readDataSize;
			pFwData.transferId = liveViewController.modeMain.appState.view.fwTransferId;
	
			log("Send FW Data - TotalPart: " + pFwData.totalPart + ", PartID: " + pFwData.partId + ", TotalSize: " + pFwData.totalSize + ", TransferSize: " + pFwData.transferSize, 0);
			// Upload progress spans 5%–85% as partId × 80 / totalPart + 5 in integer math.
			// Example: part 50 of 100 → 4000 / 100 + 5 = 45%.
			int percent = pFwData.partId * 80 / pFwData.totalPart + 5;
			liveViewController.setProgressText(liveViewController.getResources().getString(R.string.camera_update_progress) + "\n\n" + Integer.toString(percent) + "%");
			MessageBundle objMsgEx = new MessageBundle(18528);
			objMsgEx.putObject("FWImage", new MessageBundle.BitmapValue(pFwData));
			liveViewController.modeMain.sendUsbCommand(objMsgEx);
			break;
		}
	
		// After the upload, currentDataPartId keeps climbing past fwTotalParts as a progress
		// counter (20485 and 20503 increment it), and each step adds one percent from 85%: 103
		// with 100 parts shows 88%. Nothing is shown while it is 0 or below fwTotalParts.
		case 8723: {
			if ((liveViewController.modeMain.appState.view.currentDataPartId != 0) && (liveViewController.modeMain.appState.view.currentDataPartId >= liveViewController.modeMain.appState.view.fwTotalParts)) {
				int percent = liveViewController.modeMain.appState.view.currentDataPartId - liveViewController.modeMain.appState.view.fwTotalParts + 85;
				liveViewController.setProgressText(liveViewController.getResources().getString(R.string.camera_update_progress) + "\n\n" + Integer.toString(percent) + "%");
			}
			break;
		}
	
		// 8724 follows the checksum reply (18518). For a forced upgrade the camera's 18457 step is
		// replaced by a local 18552 success and the flag is cleared so this happens once; either
		// way the firmware input stream is closed because all data has been sent.
		case 8724: {
			if (forceFwUpgrade) {
				MessageBundle objMsgEx = new MessageBundle(18552);
				objMsgEx.putInt("result", 0);
				liveViewController.modeMain.sendUiMessage(objMsgEx);
				forceFwUpgrade = false;
			} else {
				liveViewController.modeMain.sendUsbCommand(new MessageBundle(18457));
			}
			liveViewController.closeStream(liveViewController.modeMain.appState.view.fwInputStream);
			break;
		}
	
		// 8726: phone battery at 10 or below. The camera is told to power off (18455) if
		// connected, connection progress stops, battery monitoring restarts and the leave button
		// is enabled before the low-battery dialog (8846).
		case 8726: {
			if (liveViewController.modeMain.usbRemote.isConnected()) {
				liveViewController.modeMain.usbRemote.sendCommand(new MessageBundle(18455));
			}
			liveViewController.showProgress(false, ""); // stop connection reminder
			liveViewController.setBatteryMonitor(true, false);
			liveViewController.enableLeaveButton();
			liveViewController.sendEmptyMessage(8846);
			break;
		}
	
		// 8728: the firmware could not be unpacked or merged; the transfer marker is zeroed and a
		// fixed English message is shown.
		case 8728:
			liveViewController.modeMain.appState.view.currentDataPartId = 0;
			liveViewController.showProgress(false, "");
			DialogHelper.showOneButtonDialog(liveViewController, true, false, true,
					liveViewController.getResources().getString(R.string.camera_update),
					"Unzip FW data fail", liveViewController.getResources().getString(R.string.ok), 12039);
			break;
	
		// 8731 arrives 800 ms after 18553 reports success: the completion dialog is shown and the
		// unpacked firmware directory is emptied.
		case 8731: {
			liveViewController.showProgress(false, "");
			DialogHelper.showOneButtonDialog(liveViewController, true, true, true,
					liveViewController.getResources().getString(R.string.camera_update),
					liveViewController.getResources().getString(R.string.camera_update_complete),
					liveViewController.getResources().getString(R.string.ok),
					12039);
			FileUtil.clearDirectory(StoragePaths.fwDataDir);
	
			break;
		}
	
		// 8742 reports whether the MP4 muxer could be created. On success the stop handshake is
		// reset and the camera record command 18451 is built: clip mode (4) starts fresh clip
		// lists and the clip recorder, normal mode (1) the normal recorder, time-lapse (3) the
		// time-lapse recorder with an fps from the time-lapse setting. Modes 1 and 4 send fps 0;
		// other capture modes send no fps.
		case 8742: {
			log("MSG_UI_VIEW_INIT_MP4_MUXER_DONE:" + bundle.getBoolean("muxerInitResult"), 0);
			if (bundle.getBoolean("muxerInitResult") == true) {
				stopPending = false;
				MessageBundle objRecordingSetting = new MessageBundle(18451);
				objRecordingSetting.putInt("resolution", ValueConverter.toVideoResolution(CameraSettings.getVideoResolution()));
				if (liveViewController.modeMain.appState.view.captureMode == 4) {
					liveViewController.clipDurations = new ArrayList<>();
					liveViewController.clipPaths = new ArrayList<>();
					liveViewController.clipFrameCounts = new ArrayList<>();
					liveViewController.startClipRecorder();
					objRecordingSetting.putInt("fps", 0);
				} else if (liveViewController.modeMain.appState.view.captureMode == 1) {
					liveViewController.startNormalRecorder();
					liveViewController.setMenuVisible(false);
					objRecordingSetting.putInt("fps", 0);
				} else if (liveViewController.modeMain.appState.view.captureMode == 3){
					liveViewController.startTimelapseRecorder();
					objRecordingSetting.putInt("fps", ValueConverter.toFps(CameraSettings.getTimelapse()));
				}
				liveViewController.updateThumbnail(1);
				liveViewController.disableControls();
				liveViewController.showProcessing(true);	// show processing dialog
				// If the camera is gone by now, 8751 runs the start-failure path instead of
				// sending the command.
				if (liveViewController.modeMain.usbRemote.isConnected()) {
					liveViewController.modeMain.sendUsbCommand(objRecordingSetting);
				} else {
					liveViewController.sendEmptyMessageDelayed(8751, 0L);
				}
			} else {
				log("MSG_UI_VIEW_INIT_MP4_MUXER Fail", 0);
				releaseWakeLock();
				liveViewController.setMenuVisible(false);
				liveViewController.enableControls();
				liveViewController.globalState.view.currentAction = 288;
				Toast.makeText(liveViewController, "Recorder start fail.", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	
		// 8745 returns from the background ping (20509); the average time is only logged. Without
		// a camera link only the progress is hidden; with one, no network shows the no-internet
		// dialog, connection type 2 shows the mobile-data warning, and anything else starts the
		// stream.
		case 8745: {
			log("MSG_UI_VIEW_CHECK_AVG_PING_TIME_DONE, ping result: " + bundle.getInt("avgPingTime"), 3);
	
			if (!liveViewController.modeMain.usbRemote.isConnected()) {
				liveViewController.showProgress(false, "");
				break;
			}
	
			if (!NetworkUtil.isNetworkAvailable(liveViewController)) {
				// Not connect to internet
				liveViewController.showNoInternetDialog();
			} else if (NetworkUtil.getConnectionType(liveViewController) == 2) {
				liveViewController.showMobileDataDialog();
			} else {
				liveViewController.startLiveStreaming();
			}
			liveViewController.showProgress(false, "");
			break;
		}
	
		// 8749 handles any firmware upload failure: the transfer marker is zeroed, the input
		// stream is closed, the failure dialog shown, the unpacked directory cleared and the wake
		// lock released.
		case 8749: {
			liveViewController.modeMain.appState.view.currentDataPartId = 0;
			liveViewController.closeStream(liveViewController.modeMain.appState.view.fwInputStream);
			liveViewController.showProgress(false, "");
			DialogHelper.showOneButtonDialog(liveViewController, true, false, true,
					liveViewController.getResources().getString(R.string.camera_update_for_newer_program),
					liveViewController.getResources().getString(R.string.camera_update_failed_reconnect_camera),
					liveViewController.getResources().getString(R.string.ok),
					12039);
			liveViewController.closeStream(liveViewController.modeMain.appState.view.fwInputStream);
			FileUtil.clearDirectory(StoragePaths.fwDataDir);

			releaseWakeLock();
	
			break;
		}
	
		// Recording could not start, either locally (8751 from 8742) or on the camera (17935): the
		// capture-mode recorder started in 8742 is stopped, then the common recorder. Normal mode
		// (1) only gets the common stop.
		case 8751:
		case 17935: {
			log("MSG_REMOTE_EVENT_RECORDING_START_FAIL", 4);
			if (liveViewController.globalState.view.captureMode == 4) {
				liveViewController.stopClipRecorder();
			} else if (liveViewController.globalState.view.captureMode == 3) {
				liveViewController.stopTimelapseRecorder();
			}
			liveViewController.stopRecorder();
			break;
		}
	
		// 8754 queries a camera value (17153); the reply stores value1 in the settings and posts
		// 8755, which sends 17154. 8714 posts 8754 after a recording ends, once the mode is back
		// to 272.
		case 8754:
			liveViewController.modeMain.sendUsbCommand(new MessageBundle(17153));
			break;
	
		case 8755:
			liveViewController.modeMain.sendUsbCommand(new MessageBundle(17154));
			break;
	
		case 8756:
			log("MSG_UI_VIEW_GET_THUMBNAIL_IMAGE", 4);
			liveViewController.modeMain.sendUsbCommandDelayed(new MessageBundle(18466), 0L);
			break;
	
		// 8772, 8773, 8776, 8779 and 8780 store the requested action in currentAction and post the
		// matching follow-up code; 8773 leads to 8454 (settings) and 8779 to 8449 (switch
		// preparation).
		case 8772:
			liveViewController.globalState.view.currentAction = 303;
			liveViewController.sendEmptyMessageDelayed(8458, 0L);
			break;
	
		case 8773:
			liveViewController.globalState.view.currentAction = 304;
			liveViewController.sendEmptyMessageDelayed(8454, 0L);
			break;
	
		// 8774 starts recording only with a camera and a ready live view. The wake lock keeps the
		// screen on while recording and mergePending is cleared for a new clip session; time-lapse
		// passes false to startRecording, all other modes true.
		case 8774: {
			if (!liveViewController.modeMain.usbRemote.isConnected()) {
				log("USB detached, ignore record msg", 0);
				break;
			}
			if (liveViewController.isLiveViewNotReady()) {
				log("Live view not ready, ignore record msg", 0);
				break;
			}
			
			acquireWakeLock();
			liveViewController.globalState.view.currentAction = 294;
			liveViewController.globalState.view.mergePending = false;
			if (liveViewController.modeMain.appState.view.captureMode == 3) {
				log("MSG_UI_VIEW_KEY_RECORD_START in MODE_TIMELAPSE", 0);
				liveViewController.startRecording(false);
			} else {
				liveViewController.startRecording(true);
			}
			log("MSG_UI_VIEW_KEY_RECORD_START", 0);

			break;
		}
	
		// 8775 takes a photo: controls are disabled and the mode becomes 288 so further codes go
		// to handleCaptureState, and the capture command 18453 carries the current orientation.
		// 8710 ends it.
		case 8775: {
			if (!liveViewController.modeMain.usbRemote.isConnected()) {
				log("USB detached, ignore record msg", 0);
				break;
			}
			
			if (liveViewController.isLiveViewNotReady()) {
				log("Live view not ready, ignore record msg", 0);
				break;
			}
	
			log("[CaptureDBG] Capture!", 1);
	
			liveViewController.disableControls();
			liveViewController.modeMain.setMode(288, liveViewController);
			liveViewController.showProcessingDialog(0, true);
			liveViewController.globalState.view.currentAction = 289;
			liveViewController.setMenuVisible(false);
			MessageBundle objCaptureSetting = new MessageBundle(18453);
			objCaptureSetting.putInt("orientation", liveViewController.globalState.view.orientation);
			liveViewController.modeMain.sendUsbCommand(objCaptureSetting);
			break;
		}
	
		case 8776:
			liveViewController.globalState.view.currentAction = 307;
			liveViewController.sendEmptyMessageDelayed(8459, 0L);
			break;
	
		case 8779:
			liveViewController.globalState.view.currentAction = 305;
			liveViewController.sendEmptyMessageDelayed(8449, 0L);
			break;
	
		case 8780:
			liveViewController.globalState.view.currentAction = 306;
			liveViewController.sendEmptyMessageDelayed(8460, 0L);
			break;
	
		// 8782 enters mode 320, which has no per-mode handler, sends 16941 and posts 8715, which
		// the shared cases consume without action.
		case 8782:
			liveViewController.modeMain.setMode(320, liveViewController);
			liveViewController.globalState.view.currentAction = 291;
			liveViewController.modeMain.sendUsbCommand(new MessageBundle(16941));
			liveViewController.sendEmptyMessageDelayed(8715, 0L);
			break;
	
		// 8784 and 8803 show 'initializing' and run the ping in the background; 8745 continues
		// with the result.
		case 8784:
			liveViewController.showProgress(true, liveViewController.getResources().getString(R.string.youtubelive_initialize));
			liveViewController.sendBackgroundMessage(20509);
			break;
	
		// Cycles viewMode 0 → 1 → 2 → 0 and applies the view type and interactive mode of the new
		// value (0: 4/0, 1: 1/3, 2: 3/1), the same mapping 8718 uses.
		case 8786: {
			if (liveViewController.globalState.view.viewMode == 0) {
				liveViewController.globalState.view.viewMode = 1;
				liveViewController.player.setViewType(1);
				liveViewController.player.setInteractiveMode(3);
			} else if (liveViewController.globalState.view.viewMode == 1) {
				liveViewController.globalState.view.viewMode = 2;
				liveViewController.player.setViewType(3);
				liveViewController.player.setInteractiveMode(1);
			} else if (liveViewController.globalState.view.viewMode == 2) {
				liveViewController.globalState.view.viewMode = 0;
				liveViewController.player.setViewType(4);
				liveViewController.player.setInteractiveMode(0);
			}
			liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
			break;
		}
	
		// Toggles the date stamp, keeping the on flag and the converted camera value in step; no
		// command is sent to the camera here.
		case 8787: {
			if (CameraSettings.isDateStampOn()) {
				CameraSettings.setDateStampOn(false); 
				CameraSettings.setDateStampValue(ValueConverter.toDateStamp(false));
			} else {
				CameraSettings.setDateStampOn(true); 
				CameraSettings.setDateStampValue(ValueConverter.toDateStamp(true));
			}
			liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
			break;
		}
	
		// Switching silently to mode 336 and re-posting 8788 makes the YouTube handler process it
		// when it comes back through handleMessage: there it shows progress, sends 18450 and
		// starts the stream and the timer.
		case 8788: {
			liveViewController.modeMain.setModeSilently(336);
			liveViewController.sendEmptyMessage(8788);
			break;
		}
	
		// Toggles flashStatus between 0 and 1; any non-zero value becomes 0.
		case 8789: {
			if (liveViewController.globalState.view.flashStatus == 0) {
				liveViewController.globalState.view.flashStatus = 1;
			} else {
				liveViewController.globalState.view.flashStatus = 0;
			}
			liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
			break;
		}
	
		// 8790 toggles the effect menu. Opening switches to mode 400 and initialises the menu;
		// closing here only hides it without a mode change, because in mode 400 the effect-menu
		// handler takes 8790 and returns to 272 itself.
		case 8790:
			if (liveViewController.modeMain.appState.view.effectMenuShown == 0) {
				liveViewController.modeMain.setMode(400, liveViewController);
				liveViewController.initEffectMenu();
				liveViewController.showEffectMenu(true);
				liveViewController.modeMain.appState.view.effectMenuShown = 1;
				break;
			}
			liveViewController.showEffectMenu(false);
			liveViewController.modeMain.appState.view.effectMenuShown = 0;
			break;
	
		// 8801 starts a Facebook stream; mode 416 is set first so follow-up codes reach
		// handleFacebookState. With a network and a logged-in account a two-button dialog offers
		// sign-out (10753) or continue (8800); without a login 10752 starts one; without a network
		// the no-internet dialog is shown and the mode stays 416.
		case 8801:
			liveViewController.modeMain.setMode(416, liveViewController);
			if (NetworkUtil.isNetworkAvailable(liveViewController)) {
				liveViewController.modeMain.getFacebookAccount();
				if (FacebookLogin.isLoggedIn()) {
					log("MSG_UI_VIEW_KEY_START_FACEBOOK_STREAM", 3);
					DialogHelper.showTwoButtonDialog(liveViewController, true, false, true, "Facebook Account",
							liveViewController.modeMain.getFacebookAccount().getUserName(),
							new String[] {
								liveViewController.getResources().getString(R.string.broadcast_sign_out),
								liveViewController.getResources().getString(R.string.broadcast_continue) },
							new int[] { 10753, 8800 });
					break;
				}
				log("MSG_UI_LIVE_STREAMING_FACEBOOK_LOGIN", 2);
				liveViewController.sendEmptyMessageDelayed(10752, 0L);
				break;
			}
			DialogHelper.dismissFor(liveViewController);
			DialogHelper.showOneButtonDialogAt(liveViewController, true, 257, true, true,
					liveViewController.getResources().getString(R.string.youtubelive_no_internet_title),
					liveViewController.getResources().getString(R.string.youtubelive_warning_description),
					liveViewController.getResources().getString(R.string.ok), 12039);
			break;
	
		case 8803:
			liveViewController.showProgress(true, liveViewController.getResources().getString(R.string.youtubelive_initialize));
			liveViewController.sendBackgroundMessage(20509);
			break;
	
		// 8805 starts a Weibo stream after authorisation (10847): the mode is set silently to 448,
		// 18450 is sent, and the stream parameters go out as 10774. An empty preset description is
		// first replaced by the default string resource and stored back in the preset.
		case 8805: {
			liveViewController.modeMain.setModeSilently(448);
			liveViewController.showProgress(true, liveViewController.getResources().getString(R.string.youtubelive_wait_active));
			liveViewController.modeMain.sendUsbCommand(new MessageBundle(18450));
			liveViewController.startStreamTimer();
			WeiboShareParams weiboParams = new WeiboShareParams();
			weiboParams.setDeviceName("Orbit Cam");
			if (liveViewController.globalState.liveConfig.weiboPreset.getDescription().isEmpty()) {
				liveViewController.globalState.liveConfig.weiboPreset.setDescription(liveViewController.getString(R.string.weibo_live_default_string));
			}
			weiboParams.setTitle(liveViewController.globalState.liveConfig.weiboPreset.getDescription());
			MessageBundle weiboBundle = new MessageBundle(10774);
			weiboBundle.putObject("weiboParameter", new MessageBundle.BitmapValue(weiboParams));
			liveViewController.sendMessage(weiboBundle);
			break;
		}
	
		case 8806:
			liveViewController.closeLivePlatform();
			break;
	
		case 8807:
			liveViewController.startLiveStreaming();
			break;
	
		case 8847:
			liveViewController.showApkUpdate(liveViewController.modeMain.appState.updateInfo.apkVersionInfo);
			break;
	
		// 9248 offers an app update unless 'later' was chosen before; 9249 stores that choice and
		// 9250 marks update-now and leaves through 8454.
		case 9248:
			if (!PrefsProvider.getPreferences(liveViewController.modeMain).getBoolean("apkUpdateLater", false)) {
				DialogHelper.showTwoButtonDialog(liveViewController, true, true, true,
						liveViewController.getResources().getString(R.string.application_update),
						liveViewController.getResources().getString(R.string.application_update_opimization) + "\n"
						+ Logger.formatNotes(liveViewController.modeMain.appState.updateInfo.apkReleaseNotes) + "\n",
						new String[] {
							liveViewController.getResources().getString(R.string.application_update_update_later),
							liveViewController.getResources().getString(R.string.application_update_update_now) },
						new int[] { 9249, 9250 });
			}
			break;
	
		case 9249:
			PrefsProvider.getEditor(liveViewController.modeMain).putBoolean("apkUpdateLater", true).apply();
			break;
	
		case 9250:
			liveViewController.modeMain.appState.updateInfo.apkUpdateNow = true;
			liveViewController.sendEmptyMessage(8454);
			break;
	
		// 10847 carries the Weibo authorisation result; success posts 8805, failure shows a
		// message bar.
		case 10847:
			if (bundle.getBoolean("result")) {
				liveViewController.sendEmptyMessageDelayed(8805, 0L);
				break;
			}
			liveViewController.showMessageBar(true, liveViewController.getResources().getString(R.string.weibo_not_authorized));
			break;
	
		// 12032 ends the whole process; finish is called after killProcess.
		case 12032:
			android.os.Process.killProcess(android.os.Process.myPid());
			liveViewController.finish();
			break;
	
		// 12041 (new intent): an empty current folder reloads the file list, battery monitoring
		// restarts, and the player is started from STAND_BY with the default view (type 3,
		// interactive 1), or rebuilt when it is NOT_READY or missing.
		case 12041: {
			log("MSG_UI_SYSTEM_ACTIVITY_NEW_INTENT", 3);
			if (liveViewController.modeMain.appState.fileManager.fileDb.dbHelper.queryFirstFile(liveViewController.globalState.fileManager.currentFolder.getName(), 0) == null) {
				liveViewController.reloadFileList();
				liveViewController.refreshThumbnail();
			}
			liveViewController.setBatteryMonitor(true, false);
			if(null != liveViewController.player) {
				log("[onNewIntent] liveviewSphericalVideoPlayer != null " + liveViewController.player.getStatus(), 0);
				if (liveViewController.player.getStatus() == SphericalVideoPlayer.STAND_BY) {
					if (CameraSettings.getVideoMode() == 0) {
						if (liveViewController.modeMain.appState.view.thumbnailSetting == 0) {
							liveViewController.player.setIsShowThumbNail(false);
						} else {
							liveViewController.player.setIsShowThumbNail(true);
						}
					}
					liveViewController.player.setPlayerMode(2);
					liveViewController.player.setViewType(3);
					liveViewController.player.setInteractiveMode(1);
					liveViewController.player.startPlayer();
				} else if(liveViewController.player.getStatus() == SphericalVideoPlayer.NOT_READY) {
					//reset 360 player
					liveViewController.resetPlayer();
				}
			} else {
				log("[onNewIntent] liveviewSphericalVideoPlayer == null", 0);
				liveViewController.resetPlayer();
			}
			break;
		}
	
		case 12326:
			log("MSG_FILE_DOWNLOAD_QUICKVIE_DONE", 4);
			break;
	
		case 17153:
			log("objMsgEx.getIntData(value1): " + bundle.getInt("value1"), 3);
			CameraSettings.setCameraValue(bundle.getInt("value1"));
			liveViewController.sendEmptyMessageDelayed(8755, 0L);
			break;
	
		case 17924:
			log("MSG_REMOTE_EVENT_CAPTURE_DONE2", 4);
			break;
	
		// 17934: the camera started recording. Mode 304 makes the frame handler begin writing
		// frames and routes further codes to handleRecordingState; 8716 cancels the event timer.
		case 17934: {
			log("MSG_REMOTE_EVENT_RECORDING_START_OK", 3);
	
			liveViewController.modeMain.setMode(304, liveViewController);
			liveViewController.globalState.view.currentAction = 295;
			liveViewController.startRecordingTimer(15);
			liveViewController.globalState.view.isRecording = true;
			if (liveViewController.globalState.view.captureMode == 3) {
				log("MSG_REMOTE_EVENT_RECORDING_START_OK MODE_TIMELAPSE", 0);
			}
			liveViewController.sendEmptyMessageDelayed(8716, 0L);
			break;
		}
	
		case 18501: {
			CameraDateTime objCameraDateTime = (CameraDateTime) bundle.getObject("DateTime").getValue();
			log("[CameraDateTime] " +
					objCameraDateTime.year + "/" + objCameraDateTime.month + "/" + objCameraDateTime.day + " " +
					objCameraDateTime.hour + ":" + objCameraDateTime.minute + ":" + objCameraDateTime.second, 2);
			break;
		}
	
		case 18503:
			if (bundle.getInt("result") != 0) {
				log("Get camera all setting fail", 0);
			}
			break;
	
		// After the camera accepts the date and time, all settings are read back (18503).
		case 18517: {
			if (bundle.getInt("result") != 0) {
				log("Set camera date time fail", 0);
			} else {
				liveViewController.modeMain.sendUsbCommand(new MessageBundle(18503));
			}
			break;
		}
	
		case 18518: {
			liveViewController.sendEmptyMessage(8724);
			break;
		}
	
		// 18528 answers one firmware chunk: 0 sends the next, 5 is ignored, anything else fails
		// the update.
		case 18528:
			if (bundle.getInt("result") == 0) {
				liveViewController.sendEmptyMessage(8722);
				break;
			}
			if (bundle.getInt("result") != 5) {
				log("*****Send FW data ERROR*****", 0);
				liveViewController.sendEmptyMessage(8749);
			}
			break;
	
		// 18551: 0 opens the unpacked FPUPDATE.DAT and sends the first chunk; 1 asks again after 5
		// ms; 5 is ignored; other results zero the marker, show the upgrade-mode failure and
		// release the wake lock.
		case 18551: {
			if (bundle.getInt("result") == 0) {
				liveViewController.openFwFile(StoragePaths.fwDataDir + "FPUPDATE.DAT");
				liveViewController.sendEmptyMessage(8722);
				break;
			}
			if (bundle.getInt("result") == 1) {
				liveViewController.modeMain.sendUsbCommandDelayed(new MessageBundle(18551), 5L);
				break;
			}
			if (bundle.getInt("result") != 5) {
				liveViewController.showProgress(false, "");
				liveViewController.modeMain.appState.view.currentDataPartId = 0;
				DialogHelper.showOneButtonDialog(liveViewController, true, false, true,
						liveViewController.getResources().getString(R.string.camera_update_for_newer_program),
						liveViewController.getResources().getString(R.string.camera_update_failed_fw_upgrade_mode),
						liveViewController.getResources().getString(R.string.ok),
						12039);
				releaseWakeLock();
			}
			break;
		}
	
		// 18552: the camera accepted the image. A zero currentDataPartId means the app paused
		// meanwhile, so nothing continues. Otherwise isFwUpdating is set, which keeps pause and
		// resume from closing or reopening the link, the timed progress (20503) starts and 18458
		// is sent; 1 retries after 100 ms.
		case 18552: {
			if (bundle.getInt("result") == 0) {
				if (liveViewController.modeMain.appState.view.currentDataPartId == 0) {
					log("APP had been paused, restart FW upgrade", 0);
					break;
				}
				liveViewController.globalState.updateInfo.isFwUpdating = true;
				liveViewController.sendBackgroundMessage(20503);
				liveViewController.modeMain.sendUsbCommand(new MessageBundle(18458));
				break;
			}
			if (bundle.getInt("result") == 1) {
				liveViewController.modeMain.sendUsbCommandDelayed(new MessageBundle(18552), 100L);
				break;
			}
			if (bundle.getInt("result") != 5) {
				liveViewController.showProgress(false, "");
				liveViewController.modeMain.appState.view.currentDataPartId = 0;
				DialogHelper.showOneButtonDialog(liveViewController, true, false, true,
						liveViewController.getResources().getString(R.string.camera_update_for_newer_program),
						liveViewController.getResources().getString(R.string.camera_update_failed_error_status) + bundle.getInt("result"),
						liveViewController.getResources().getString(R.string.ok),
						12039);
				releaseWakeLock();
			}
			break;
		}
	
		// 18553 is the final status of the camera's write. Success shows 100%, zeroes the marker
		// (which ends the 20503 loop) and posts the completion dialog 800 ms later; 1 retries
		// after 100 ms; 5 is ignored; other results show the reconnect-camera failure.
		case 18553: {
			if (bundle.getInt("result") == 0) {
				liveViewController.setProgressText(liveViewController.getResources().getString(R.string.camera_update_progress) + "\n\n100%");
				liveViewController.modeMain.appState.view.currentDataPartId = 0;
				liveViewController.sendEmptyMessageDelayed(8731, 800L);
				releaseWakeLock();
				break;
			}
			if (bundle.getInt("result") == 1) {
				liveViewController.modeMain.sendUsbCommandDelayed(new MessageBundle(18553), 100L);
				break;
			}
			if (bundle.getInt("result") != 5) {
				log("[UsbRemote] FW update fail!", 0);
				liveViewController.modeMain.appState.view.currentDataPartId = 0;
				liveViewController.showProgress(false, "");
				DialogHelper.showOneButtonDialog(liveViewController, true, false, true,
						liveViewController.getResources().getString(R.string.camera_update_for_newer_program),
						liveViewController.getResources().getString(R.string.camera_update_failed_reconnect_camera),
						liveViewController.getResources().getString(R.string.ok),
						12039);
				releaseWakeLock();
			}
			break;
		}
	
		// Back key in live view: an open overlay is closed first; during a firmware transfer
		// nothing else happens; otherwise a message bar, then a popup is closed, and only when
		// neither is shown does 8452 leave for the gallery. Keys are unlocked on every path.
		case 32768: {
			if (liveViewController.closeOverlayIfShown()) {
				liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
				break;
			}
			if (liveViewController.modeMain.appState.view.currentDataPartId == 0) {
				if (liveViewController.isMessageBarShown()) {
					liveViewController.showMessageBar(false, "");
				} else if (liveViewController.modeMain.appState.view.popupShown) {
					liveViewController.modeMain.appState.view.popupDismissed = true;
					liveViewController.closePopup();
					liveViewController.setMenuVisible(false);
				} else {
					liveViewController.sendEmptyMessage(8452);
				}
			}
			liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
			break;
		}
	
		default:
			break;
		}
	}

	/**
	 * Handles codes while a photo is being taken (mode 288). Back is ignored, and a low-battery
	 * request (8726) is deferred until the capture finishes.
	 */
	public void handleCaptureState(Message msg) {
		switch (msg.what) {
		case 8710:
			log("MSG_UI_VIEW_CAPTURE_DONE", 3);
	
			// With no downloads running the leave button comes back and the newest file becomes
			// the thumbnail; otherwise 8730 enables the button when downloads finish.
			if (liveViewController.modeMain.getDownloadingCount() == 0) {
				liveViewController.enableLeaveButton();
				// last captured photo
				liveViewController.showThumbnail(liveViewController.globalState.fileManager.fileDb.dbHelper.queryLastFile(liveViewController.globalState.fileManager.currentFolder.getName(), 0));
			}
	
			liveViewController.globalState.view.currentAction = 288;
			liveViewController.modeMain.setMode(272, liveViewController);
			liveViewController.showProcessingDialog(0, false);
			liveViewController.sendEmptyMessageDelayed(8716, 0L);
	
			// If live view is still active the camera is asked for status (18464); otherwise the
			// link is closed, but only once no downloads remain.
			if (true == liveViewController.isLiveViewActive()) {
				log("[CaptureDBG] Keep get frame", 1);
				liveViewController.modeMain.sendUsbCommandDelayed(new MessageBundle(18464), 0L);
			} else if (liveViewController.modeMain.getDownloadingCount() == 0) {
				log("Capture and download complete, close communication", 1);
				liveViewController.modeMain.sendUsbCommandDelayed(new MessageBundle(18443), 0L);
			}
			// A low-battery request that arrived during the capture is replayed now that the mode
			// is back to 272, then the flag is cleared.
			if (liveViewController.globalState.view.lowBatteryPending == true) {
				liveViewController.sendEmptyMessage(8726);
				liveViewController.globalState.view.lowBatteryPending = false;
			}
			break;
	
		case 8726:
			liveViewController.globalState.view.lowBatteryPending = true;
			break;
	
		case 8729:
			liveViewController.updateThumbnail(0);
			break;
	
		case 18466:
			liveViewController.onThumbnailReceived();
			break;
	
		case 32768: {
			log("UI_LiveviewCapturing MSG_KEY_BACK", 3);
			break;
		}
	
		default:
			break;
		}
	}

	/**
	 * Handles codes in mode 304 while a video is recorded: timer ticks, pause and resume of clips,
	 * clip deletion, and the several ways a recording can end (key, time limit, activity pause,
	 * USB detach, back key), each of which moves to mode 305.
	 */
	public void handleRecordingState(Message msg) {
		MessageBundle bundle = new MessageBundle(msg);
		switch (msg.what) {
		// 8714 returns to live view after a recording: auto-playback is armed when enabled, a
		// camera value is queried (8754) and the event timer is cancelled.
		case 8714:
			liveViewController.globalState.view.currentAction = 288;
			liveViewController.modeMain.setMode(272, liveViewController);
			if (CameraSettings.isAutoPlayback()) {
				liveViewController.globalState.view.autoPlayback = true;
			}
			liveViewController.sendEmptyMessageDelayed(8754, 0L);
			liveViewController.sendEmptyMessageDelayed(8716, 0L);
			break;
	
		// 8725: the recording time limit was reached. Clip mode ends through 8796 after a final
		// progress update; other modes hide the time and end through 8778.
		case 8725:
			if (liveViewController.modeMain.appState.view.captureMode == 4) {
				log("MSG_UI_VIEW_RECORDING_WITH_TIMEOUT", 1);
				liveViewController.updateClipProgress(true);
				liveViewController.sendEmptyMessage(8796);
				break;
			}
			liveViewController.showRecordingTime(false, liveViewController.globalState.view.recordingSeconds, 0);
			liveViewController.sendEmptyMessage(8778);
			break;
	
		// 8727 matters here only for a paused clip session (action 308 in clip mode). The clip
		// durations are summed, and at 15000 or more the session is merged and stopped. Example:
		// 6000 + 5000 + 4500 = 15500 ≥ 15000; below the limit only the playback button and
		// processing indicator change.
		case 8727: {
			log("MSG_UI_VIEW_SAVE_VIDEO_FILE_DONE for pause", 0);
	
			if (liveViewController.globalState.view.currentAction == 308 &&
					liveViewController.modeMain.appState.view.captureMode == 4) {
				int totalRecordTime = 0;
				if (liveViewController.clipDurations.size() > 0) {
					for (int i = 0; i < liveViewController.clipDurations.size(); i++) {
						totalRecordTime += liveViewController.clipDurations.get(i).intValue();
					}
				}
				if (totalRecordTime >= 15000) {
					log("MSG_UI_VIEW_SAVE_VIDEO_FILE_DONE Reach the max recording time! " + totalRecordTime, 2);
	
					liveViewController.modeMain.setMode(305, liveViewController);
					liveViewController.mergeShortVideo();
					liveViewController.modeMain.sendUsbCommand(new MessageBundle(18452));
					liveViewController.stopClipRecorder();
					liveViewController.updateClipBar(0, false);
					liveViewController.showProcessingDialog(1, true);
					liveViewController.showPlaybackButton(true);
					liveViewController.showRecordingTime(false, 0, 0);
					liveViewController.resetRecordingUi();
					break;
				}
				log("MSG_UI_VIEW_SAVE_VIDEO_FILE_DONE", 2);
				liveViewController.showPlaybackButton(false); // show playback button
				liveViewController.showProcessing(false);
			}
			break;
		}
	
		// 8736: the first frame reached the file. The menu is hidden unless in time-lapse or with
		// recording time 0, the recording UI is shown and processing is dismissed.
		case 8736: {
			log("MSG_UI_VIEW_RECORDING_FIRST_FRAME_INPUTED", 0);
	
			if (liveViewController.globalState.view.captureMode != 3 && CameraSettings.getRecordingTime() != 0) {
				liveViewController.setMenuVisible(false);
			}
	
			liveViewController.setRecordingUi(true, true);
			liveViewController.enableLeaveButton();
			liveViewController.showProcessing(false);	// dismiss processing
	
			break;
		}
	
		// A muxer failure while in mode 304 releases the wake lock and goes straight to mode 305
		// with action 288.
		case 8742: {
			if (bundle.getBoolean("muxerInitResult") == false) {
				releaseWakeLock();
				liveViewController.setMenuVisible(false);
				liveViewController.globalState.view.currentAction = 288;
				liveViewController.modeMain.setMode(305, liveViewController);
				Toast.makeText(liveViewController, "Recorder start fail.", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	
		case 8756: 
			log("MSG_UI_VIEW_GET_PIV_THUMBNAIL_IMAGE", 4);
			liveViewController.modeMain.sendUsbCommandDelayed(new MessageBundle(18466), 0L);
			break;
	
		// 8760 asks the camera for picture data (18465) with IsMiddleData 0.
		case 8760: {
			log("MSG_UI_VIEW_GET_PICTURE_IMAGE", 4);
			MessageBundle objMsgEx = new MessageBundle(18465);
			objMsgEx.putInt("IsMiddleData", 0);
			liveViewController.modeMain.sendUsbCommandDelayed(objMsgEx, 0L);
			break;
		}
	
		// 8778 ends a non-clip recording. Stop case 2 (activity paused) closes the link with
		// 18443, saves only if frames were written, releases the held time-lapse key frame and
		// resets all recording UI; every other case saves unconditionally and sends 18452. Both
		// branches return, ending the method.
		case 8778: {
			log("MSG_UI_VIEW_KEY_RECORD_END " + liveViewController.modeMain.appState.view.recordStopCase, 0);
			switch (liveViewController.modeMain.appState.view.recordStopCase) {
			case 2:
				liveViewController.modeMain.setMode(305, liveViewController);
				if (liveViewController.globalState.view.recordedFrameCount > 0L) {
					liveViewController.saveRecording();
				} else {
					liveViewController.enableLeaveButton();
					liveViewController.showProcessing(false);
				}
				liveViewController.modeMain.sendUsbCommand(new MessageBundle(18443));
				releaseWakeLock();
				if (liveViewController.modeMain.appState.view.captureMode == 3) {
					liveViewController.stopTimelapseRecorder();
					// The time-lapse stop releases the held key frame so the next recording picks
					// a fresh one.
					if (pendingFrame != null) {
						pendingFrame.buffer.release();
						pendingFrame = null;
					}
				} else {
					liveViewController.stopNormalRecorder();
				}
				liveViewController.showProcessingDialog(1, true);
				liveViewController.showPlaybackButton(true);
				liveViewController.showRecordingTime(false, 0, 0);
				liveViewController.resetRecordingUi();
				liveViewController.setRecordingUi(false, true);
				liveViewController.stopRecorder();
				liveViewController.setMenuVisible(false);
				if (liveViewController.globalState.view.recordedFrameCount > 0L) {
					liveViewController.updateThumbnail(1);
				}
				return;
			default:
				liveViewController.modeMain.setMode(305, liveViewController);
				liveViewController.saveRecording();
				releaseWakeLock();
				liveViewController.modeMain.sendUsbCommand(new MessageBundle(18452));
				if (liveViewController.modeMain.appState.view.captureMode == 3) {
					liveViewController.stopTimelapseRecorder();
				} else {
					liveViewController.stopNormalRecorder();
				}
				liveViewController.showProcessingDialog(1, true);
				liveViewController.showPlaybackButton(true);
				liveViewController.showRecordingTime(false, 0, 0);
				liveViewController.resetRecordingUi();
				return;
			}
		}
	
		// 8779 and 8780 store the next action (305 or 306) and end the recording through the clip
		// or normal end code.
		case 8779:
			liveViewController.globalState.view.nextAction = 305;
			if (liveViewController.globalState.view.captureMode == 4) {
				liveViewController.sendEmptyMessageDelayed(8796, 0L);
			} else {
				liveViewController.sendEmptyMessageDelayed(8778, 0L);
			}
			break;
	
		case 8780:
			liveViewController.globalState.view.nextAction = 306;
			if (liveViewController.globalState.view.captureMode == 4) {
				liveViewController.sendEmptyMessageDelayed(8796, 0L);
				break;
			}
			liveViewController.sendEmptyMessageDelayed(8778, 0L);
			break;
	
		// 8791: the camera was detached during recording (recordStopCase 4 from 18435). Clip mode
		// stops the clip recorder and either stops the running clip (action 295) or merges the
		// clips saved so far; normal and time-lapse modes stop their recorder and the common one.
		// Mode 305 follows.
		case 8791: {
			log("*****MSG_UI_VIEW_KEY_RECORD_END_BY_USB_DETACH", 0);
			releaseWakeLock();
			if (liveViewController.modeMain.appState.view.captureMode == 4) {
				liveViewController.stopClipRecorder();
				liveViewController.updateClipBar(0, false);
				if (liveViewController.globalState.view.currentAction == 295) {
					liveViewController.stopRecorder();
				} else {
					if (liveViewController.clipDurations.size() > 0) {
						liveViewController.mergeShortVideo();
					}
				}
			} else if (liveViewController.modeMain.appState.view.captureMode == 1) {
				liveViewController.stopNormalRecorder(); // For UiEngine MediaCodec reset flag
				liveViewController.stopRecorder();
			} else if (liveViewController.modeMain.appState.view.captureMode == 3) {
				liveViewController.stopTimelapseRecorder();
				liveViewController.stopRecorder();
			}
	
			liveViewController.showProcessingDialog(1, true);
			liveViewController.showPlaybackButton(true);
			liveViewController.modeMain.setMode(305, liveViewController);
			liveViewController.setRecordingUi(false, true);
			liveViewController.updateThumbnail(1);
			break;
		}
	
		// 8794 toggles clip recording. From 295 it requests a pause with action 309, and the frame
		// handler stops the clip at the next frame count divisible by 15; otherwise it resumes
		// with 295, a new wake lock and a new startRecording.
		case 8794: {
			if (liveViewController.globalState.view.currentAction == 295) {
				liveViewController.globalState.view.currentAction = 309;
				liveViewController.showProcessing(true); // Show processing dialog
				liveViewController.showPauseMark(false); // P mark of record timer
				liveViewController.showPlaybackButton(true); // show playback button
			} else {
				liveViewController.globalState.view.currentAction = 295;
				liveViewController.showProcessing(true); // Show processing dialog
				liveViewController.showPauseMark(true); // P mark of record timer
				acquireWakeLock();
				liveViewController.startRecording(true);
			}
			break;
		}
	
		// 8795 asks before deleting the last clip: the delete button posts 8797, cancel posts
		// 12039.
		case 8795: {
			DialogHelper.buildTwoButtonDialog(liveViewController, true, 261, true, true,
					liveViewController.getResources().getString(R.string.delete_clip_title),
					liveViewController.getResources().getString(R.string.delete_clip_msg),
					new String[] {
						liveViewController.getResources().getString(R.string.delete_clip_cancel),
						liveViewController.getResources().getString(R.string.delete_clip_delete) }, new int[] {
						12039,
						8797 });
			break;
		}
	
		// 8796 ends a clip session. A running clip (295) is stopped and a paused one merged; stop
		// case 2 closes the link with 18443, other cases send 18452. The recording UI is reset in
		// both.
		case 8796: {
			switch (liveViewController.modeMain.appState.view.recordStopCase) {
			case 2:
				liveViewController.modeMain.setMode(305, liveViewController);
				liveViewController.modeMain.sendUsbCommand(new MessageBundle(18443));
				if (liveViewController.globalState.view.currentAction == 295) {
					releaseWakeLock();
					liveViewController.stopRecorder();
				} else {
					liveViewController.mergeShortVideo();
				}
				liveViewController.stopClipRecorder();
				liveViewController.updateClipBar(0, false);
				liveViewController.showProcessingDialog(1, true);
				liveViewController.showPlaybackButton(true);
				liveViewController.showRecordingTime(false, 0, 0);
				liveViewController.resetRecordingUi();
				liveViewController.setRecordingUi(false, true);
				liveViewController.updateThumbnail(1);
				return;
			default:
				liveViewController.modeMain.setMode(305, liveViewController);
				if (liveViewController.globalState.view.currentAction == 295) {
					releaseWakeLock();
					log("[MVB010Z-390] stopRecorder() lCurrentAction: " + liveViewController.globalState.view.currentAction, 3);
					liveViewController.stopRecorder();
				} else {
					log("[MVB010Z-390] MergeShortVideo() lCurrentAction: " + liveViewController.globalState.view.currentAction, 3);
					liveViewController.mergeShortVideo();
				}
				liveViewController.modeMain.sendUsbCommand(new MessageBundle(18452));
				liveViewController.stopClipRecorder();
				liveViewController.updateClipBar(0, false);
				liveViewController.showProcessingDialog(1, true);
				liveViewController.showPlaybackButton(true);
				liveViewController.showRecordingTime(false, 0, 0);
				liveViewController.setRecordingUi(false, true);
				liveViewController.resetRecordingUi();
				liveViewController.updateThumbnail(1);
				return;
			}
		}
	
		// 8797 deletes the newest clip file and drops its entry from all three parallel lists,
		// which keeps them the same length. With no clips left the session is abandoned back to
		// mode 272 and the camera gets 18452.
		case 8797: {
			if (liveViewController.clipDurations.size() >= 1) {
				int lastIndex = liveViewController.clipDurations.size() - 1;
				FileUtil.deleteMediaFile(liveViewController.clipPaths.get(lastIndex), liveViewController);
				liveViewController.clipDurations.remove(lastIndex);
				liveViewController.clipPaths.remove(lastIndex);
				liveViewController.clipFrameCounts.remove(lastIndex);
	
				if (liveViewController.clipDurations.size() == 0) {
					liveViewController.modeMain.setMode(272, liveViewController);
	
					liveViewController.globalState.view.currentAction = 288;
					liveViewController.modeMain.sendUsbCommand(new MessageBundle(18452));
	
					liveViewController.updateClipBar(0, false);
					liveViewController.stopClipRecorder();
					liveViewController.resetRecordingUi();
					liveViewController.setRecordingUi(false, true);
					break;
				}
	
				// The remaining total is derived from frame counts: clips of 150 and 300 frames
				// give 450, passed as 450 / 30 = 15 and as the raw 450.
				int totalRecordTime = 0;
				if (liveViewController.clipFrameCounts.size() > 0) {
					for (int i = 0; i < liveViewController.clipFrameCounts.size(); i++) {
						totalRecordTime = totalRecordTime + liveViewController.clipFrameCounts.get(i).intValue();
					}
				}
	
				liveViewController.updateClipBar(0, false);
				liveViewController.showRecordingTime(true, totalRecordTime / 30, totalRecordTime);
				liveViewController.updateClipBar(totalRecordTime, false);
			}
	
			break;
		}
	
		// 8825 refreshes the timer: clip mode updates clip progress (false while paused at 308),
		// other modes show recordingSeconds.
		case 8825:
			if (liveViewController.modeMain.appState.view.captureMode == 4) {
				log("MSG_UI_VIEW_UPDATE_OSD_RECORDING_SEC", 3);
				if (liveViewController.globalState.view.currentAction == 308) {
					liveViewController.updateClipProgress(false);
					break;
				}
				liveViewController.updateClipProgress(true);
				break;
			}
			liveViewController.showRecordingTime(true, liveViewController.globalState.view.recordingSeconds, 0);
			break;
		   
		case 12326: {
			log("MSG_FILE_DOWNLOAD_PIV_QUICKVIE_DONE", 4);
			liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
			break;
		}
	
		// 17966 reports a picture taken during recording; result -17 posts 8712, anything else
		// 8711.
		case 17966:
			log("MSG_REMOTE_EVENT_PIV_DONE2 result: " + bundle.getInt("result"), 4);
			if (bundle.getInt("result") == -17) {
				liveViewController.sendEmptyMessageDelayed(8712, 0L);
				break;
			}
			liveViewController.sendEmptyMessageDelayed(8711, 0L);
			break;
	
		// Back during recording sets stop case 1, so the stop handler in mode 305 later posts 8452
		// and leaves for the gallery. Clip mode stops or merges as 8796 does; other modes send
		// 18452 and stop their recorder without calling saveRecording.
		case 32768: {
			log("MSG_KEY_BACK stop recording", 4);
			liveViewController.modeMain.appState.view.recordStopCase = 1;
			if (liveViewController.globalState.view.captureMode == 4) {
				liveViewController.modeMain.setMode(305, liveViewController);
				if (liveViewController.globalState.view.currentAction == 295) {
					releaseWakeLock();
					liveViewController.stopRecorder();
				} else {
					liveViewController.mergeShortVideo();
				}
	
				liveViewController.modeMain.sendUsbCommand(new MessageBundle(18452));
				liveViewController.stopClipRecorder();
				liveViewController.updateClipBar(0, false);
				liveViewController.showProcessingDialog(1, true);
				liveViewController.showPlaybackButton(true);
				liveViewController.showRecordingTime(false, 0, 0);
				liveViewController.setRecordingUi(false, true);
				liveViewController.updateThumbnail(1);
				liveViewController.resetRecordingUi();
				break;
			}
	
			releaseWakeLock();
			liveViewController.modeMain.sendUsbCommand(new MessageBundle(18452));
			if (liveViewController.modeMain.appState.view.captureMode == 3) {
				liveViewController.stopTimelapseRecorder();
			} else {
				liveViewController.stopNormalRecorder();
			}
	
			liveViewController.showProcessingDialog(1, true);
			liveViewController.showPlaybackButton(true);
			liveViewController.showRecordingTime(false, 0, 0);
			liveViewController.resetRecordingUi();
			liveViewController.modeMain.setMode(305, liveViewController);
			break;
		}
	
		default:
			break;
		}
	}

	/**
	 * Handles codes in mode 305 while a finished recording is saved or merged. Completion needs
	 * two events (see stopPending), and recordStopCase decides what follows: the back key leaves
	 * for the gallery, low battery powers the camera off, disconnect shows the 'no camera' state.
	 */
	public void handleRecordStopState(Message msg) {
		MessageBundle bundle = new MessageBundle(msg);
		switch (msg.what) {
		// A low battery during saving is remembered as stop case 3 unless the stop was already
		// caused by the back key (1) or a detach (4).
		case 8726:
			if (liveViewController.globalState.view.recordStopCase == 1 || liveViewController.globalState.view.recordStopCase == 4) {
				break;
			}
			liveViewController.globalState.view.recordStopCase = 3;
			break;
	
		// 8727: the file is saved. In clip mode with mergePending the clips are merged and this
		// event does not count toward the handshake; otherwise the thumbnail is refreshed and the
		// stop reason applied.
		case 8727: {
			if (liveViewController.modeMain.appState.view.captureMode == 4 && liveViewController.globalState.view.mergePending) {
				liveViewController.mergeShortVideo();
				break;
			}
			if (liveViewController.globalState.fileManager.fileDb.dbHelper.queryLastFile(liveViewController.globalState.fileManager.currentFolder.getName(), 0) != null) {
				liveViewController.showThumbnail(liveViewController.globalState.fileManager.fileDb.dbHelper.queryLastFile(liveViewController.globalState.fileManager.currentFolder.getName(), 0));
			}
			liveViewController.refreshThumbnail();
			switch (liveViewController.modeMain.appState.view.recordStopCase) {
			case 0:
				log("[lRecordStopCase] RECORD_STOP_NORMAL", 3);
				break;
			case 1:
				log("[lRecordStopCase] RECORD_STOP_BACK_KEY", 3);
				liveViewController.sendEmptyMessage(8452);
				break;
			case 2:
				stopPending = true;
				log("[lRecordStopCase] RECORD_STOP_HOME_KEY", 3);
				break;
			case 3:
				log("[lRecordStopCase] RECORD_STOP_PHONE_LOW_BATTERY", 3);
				stopPending = true;
				liveViewController.sendEmptyMessage(8726);
				break;
			case 4:
				log("[lRecordStopCase] RECORD_STOP_DISCONNECT_CAMERA", 3);
				stopPending = true;
				liveViewController.showProgress(false, ""); // stop connection reminder
				liveViewController.showStatusHint(true, liveViewController.getResources().getString(R.string.no_camera));
				liveViewController.setBatteryMonitor(true, true); // Start battery monitor
				break;
			case 5:
				log("[lRecordStopCase] RECORD_STOP_REMOVE_SD_CARD", 3);
				break;
			default:
				break;
			}
	
			// The stop reason is used once and reset; then the handshake decides whether
			// finishRecordStop runs now or on the next event.
			liveViewController.modeMain.appState.view.recordStopCase = 0;
			if (stopPending) {
				stopPending = false;
				liveViewController.finishRecordStop();
			} else {
				stopPending = true;
			}
			break;
		}
	
		// 8750 ends the merge-and-metadata path (20510): the separate clip files are deleted and
		// the clip lists emptied before the stop reason is applied exactly as in 8727.
		case 8750: {
			liveViewController.refreshThumbnail();
			liveViewController.showProcessingDialog(1, false);
			liveViewController.refreshLayout();
			for (int i = 0; i < liveViewController.clipPaths.size(); i++) {
				FileUtil.deleteMediaFile(liveViewController.clipPaths.get(i), liveViewController);
			}
			liveViewController.clipDurations.clear();
			liveViewController.clipPaths.clear();
			liveViewController.clipFrameCounts.clear();
	
			switch (liveViewController.modeMain.appState.view.recordStopCase) {
			case 0:
				log("[lRecordStopCase] RECORD_STOP_NORMAL", 3);
				break;
			case 1:
				log("[lRecordStopCase] RECORD_STOP_BACK_KEY", 3);
				liveViewController.sendEmptyMessage(8452);
				break;
			case 2:
				stopPending = true;
				log("[lRecordStopCase] RECORD_STOP_HOME_KEY", 3);
				break;
			case 3:
				log("[lRecordStopCase] RECORD_STOP_PHONE_LOW_BATTERY", 3);
				stopPending = true;
				liveViewController.sendEmptyMessage(8726);
				break;
			case 4:
				log("[lRecordStopCase] RECORD_STOP_DISCONNECT_CAMERA", 3);
				stopPending = true;
				liveViewController.showProgress(false, ""); // stop connection reminder
				liveViewController.showStatusHint(true, liveViewController.getResources().getString(R.string.no_camera));
				liveViewController.setBatteryMonitor(true, true); // Start battery monitor
				break;
			case 5:
				log("[lRecordStopCase] RECORD_STOP_REMOVE_SD_CARD", 3);
				break;
			default:
				break;
			}
	
			liveViewController.modeMain.appState.view.recordStopCase = 0;
			if (stopPending) {
				stopPending = false;
				liveViewController.finishRecordStop();
			} else {
				stopPending = true;
			}
			break;
		}
	
		case 8778: {
			log("Receive MSG_UI_VIEW_KEY_RECORD_END in UI_LiveviewStopRecording!", 1);
			break;
		}
	
		// Merged clips get metadata written in the background (20510), which posts 8750.
		case 8798: {
			log("MSG_UI_VIEW_KEY_SHORT_RECORD_MERGE_DONE", 0);
			liveViewController.sendBackgroundMessage(20510);
			break;
		}
	
		// 17967: the camera finished its side of the recording; it counts as one handshake event.
		case 17967: {
			log("MSG_REMOTE_EVENT_RECORDING_DONE_2", 0);
			if (stopPending) {
				stopPending = false;
				liveViewController.finishRecordStop();
			} else {
				stopPending = true;
			}
			break;
		}
	
		// 18452 in mode 305: for non-clip recordings the held time-lapse frame is released and the
		// recorder stopped; clip sessions are finished by the merge path instead.
		case 18452:
			log("*****lVideoTime: " + liveViewController.modeMain.appState.view.videoTime, 0);
			if (liveViewController.modeMain.appState.view.captureMode != 4) {
				if (pendingFrame != null) {
					pendingFrame.buffer.release();
					pendingFrame = null;
				}
				liveViewController.setRecordingUi(false, true);
				liveViewController.stopRecorder();
				liveViewController.updateThumbnail(1);
			}
			break;
	
		case 32768:{
			log("Receive MSG_KEY_BACK in UI_LiveviewStopRecording!", 1);
			break;
		}
	
		default:
			break;
		}
	}

	/**
	 * Handles codes in mode 336 while a YouTube broadcast starts or runs. Stop requests switch to
	 * mode 352 and post a stop code that handleYoutubeStopState carries out; error codes from the
	 * streaming side map to 8743, 8747 or 8748 there.
	 */
	public void handleYoutubeState(Message msg) {
		switch (msg.what) {
		case 8719:
			liveViewController.modeMain.setMode(352, liveViewController);
			liveViewController.sendEmptyMessageDelayed(10756, 0L);
			break;
	
		// 8741 stops a broadcast that is live (action 299) through 8785; thermal stage 2 posts it.
		case 8741: {
			if (liveViewController.globalState.view.currentAction == 299) {
				liveViewController.sendEmptyMessageDelayed(8785, 0L);
				break;
			}
			log("error case of btnYoutubeStop ", 4);
			break;
		}
	
		case 8779:
			liveViewController.globalState.view.nextAction = 305;
			liveViewController.modeMain.setMode(352, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8785, 0L);
			break;
	
		case 8780:
			liveViewController.globalState.view.nextAction = 306;
			liveViewController.modeMain.setMode(352, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8785, 0L);
			break;
	
		case 8785:
			liveViewController.modeMain.setMode(352, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8785, 0L);
			break;
	
		// 8788 (re-posted from mode 272) starts the broadcast: progress, 18450 to the camera,
		// 10763 to the streaming side, action 298, a restarted stream timer and a wake lock. 10845
		// later marks it live (299).
		case 8788: {
			liveViewController.showProgress(true, liveViewController.getResources().getString(R.string.youtubelive_wait_active));
			liveViewController.modeMain.sendUsbCommand(new MessageBundle(18450));
			liveViewController.sendMessage(new MessageBundle(10763));
			liveViewController.globalState.view.currentAction = 298;
			liveViewController.stopStreamTimer();
			liveViewController.postLiveStreamingEvent(10759);
			liveViewController.startStreamTimer();
			// acquire wake lock
			acquireWakeLock();
			break;
		}
	
		case 8792:
			liveViewController.showStreamingInfo();
			break;
	
		// 8793 from a detach is moved to mode 352, where it ends the stream.
		case 8793:
			liveViewController.modeMain.setMode(352, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8793, 0L);
			break;
	
		// 8799: phone battery low during a broadcast; the camera is powered off, the low-battery
		// dialog shown and the broadcast stopped through 8785.
		case 8799:
			if (liveViewController.modeMain.usbRemote.isConnected()) {
				liveViewController.modeMain.usbRemote.sendCommand(new MessageBundle(18455));
			}
			liveViewController.showProgress(false, "");
			liveViewController.setBatteryMonitor(true, false);
			liveViewController.enableLeaveButton();
			liveViewController.sendEmptyMessage(8846);
			liveViewController.sendEmptyMessage(8785);
			break;
	
		// Streaming time is shown only once the broadcast is live (299).
		case 8825:
			if (liveViewController.modeMain.appState.view.currentAction == 299) {
				liveViewController.showStreamingTime(true, liveViewController.globalState.view.recordingSeconds);
			}
			break;
	
		// Builds the encoder description for the stream: 1280×640 video with the
		// CodecConfig.spsPps1280x640 bytes (size 27), 30 fps, bitrate 2621440, GOP 15, and 44100
		// Hz audio; 10760 sends it on.
		case 10837:
		case 10838:
		case 10839: {
			MessageBundle objStreaming = new MessageBundle(10760);
			objStreaming.putInt("StreamingType", 1);
			objStreaming.putInt("Width", 1280);
			objStreaming.putInt("Height", 640);
			objStreaming.putInt("AudioSampleRate", 44100);
			objStreaming.putBytes("SpsPpsBuffer", CodecConfig.spsPps1280x640);
			objStreaming.putInt("SpsPpsSize", 27);
			objStreaming.putInt("VideoFps", 30);
			objStreaming.putInt("VideoBitrate", 2621440);
			objStreaming.putInt("VideoGOP", 15);
			liveViewController.sendMessage(objStreaming);
			break;
		}
	
		case 10840:
			liveViewController.enableControls();
			liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
			liveViewController.showProgress(false, "");
			liveViewController.setStreamingState(true);
			break;
	
		// Only a refusal ('havePermission' false) hides the progress; a grant keeps waiting.
		case 10842:
			if (!new MessageBundle(msg).getBoolean("havePermission")) {
				liveViewController.showProgress(false, "");
			}
			break;
	
		case 10845:
			liveViewController.globalState.view.currentAction = 299;
			liveViewController.sendEmptyMessage(8737);
			break;
	
		// Stores the broadcast link for later display.
		case 10846: {
			MessageBundle bundle = new MessageBundle(msg);
			liveViewController.modeMain.appState.view.streamingLink = bundle.getString("streamingLink");
			log("[YOUTUBE TEST] Link: " + liveViewController.modeMain.appState.view.streamingLink, 0);
			break;
		}
	
		// Broadcast creation failed: the action returns to 288 and a matching dialog is shown for
		// results -2, -3, -5, -6 and -9; -8 shows nothing and any other value shows the network
		// error. Mode 272 follows in all cases.
		case 10917:
		case 10918: {
			liveViewController.globalState.view.currentAction = 288;
			liveViewController.showProgress(false, "");
			liveViewController.resetStreamingUi();
			MessageBundle bundle = new MessageBundle(msg);
			if (bundle.getInt("youtubeApiResult") == -2) {
				DialogHelper.showOneButtonDialog(liveViewController, true, true, true,
						liveViewController.getResources().getString(R.string.youtubelive_title_client),
						liveViewController.getResources().getString(R.string.youtubelive_create_event_fail_client),
						liveViewController.getResources().getString(R.string.ok), 12039);
			} else if (bundle.getInt("youtubeApiResult") == -3) {
				DialogHelper.showOneButtonDialog(liveViewController, true, true, true,
						liveViewController.getResources().getString(R.string.youtubelive_title_server),
						liveViewController.getResources().getString(R.string.youtubelive_create_event_fail_server),
						liveViewController.getResources().getString(R.string.ok), 12039);
			} else if (bundle.getInt("youtubeApiResult") == -5) {
				DialogHelper.showOneButtonDialog(liveViewController, true, true, true,
						liveViewController.getResources().getString(R.string.youtubelive_title_not_enable),
						liveViewController.getResources().getString(R.string.youtubelive_not_enable),
						liveViewController.getResources().getString(R.string.ok), 12039);
			} else if (bundle.getInt("youtubeApiResult") == -6) {
				DialogHelper.showOneButtonDialogSimple(liveViewController, true, true,
						liveViewController.getResources().getString(R.string.youtubelive_invalid_title),
						liveViewController.getResources().getString(R.string.youtubelive_invalid_title_content),
						liveViewController.getResources().getString(R.string.ok), 12039);
			} else if (bundle.getInt("youtubeApiResult") == -9) {
				DialogHelper.showOneButtonDialogSimple(liveViewController, true, true,
						liveViewController.getResources().getString(R.string.youtubelive_invalid_description),
						liveViewController.getResources().getString(R.string.youtubelive_invalid_description_content),
						liveViewController.getResources().getString(R.string.ok), 12039);
			} else if (bundle.getInt("youtubeApiResult") != -8) {
				DialogHelper.showOneButtonDialog(liveViewController, true, true, true,
						liveViewController.getResources().getString(R.string.youtubelive_title_internet),
						liveViewController.getResources().getString(R.string.youtubelive_create_event_fail_network),
						liveViewController.getResources().getString(R.string.ok), 12039);
			}
			liveViewController.modeMain.setMode(272, liveViewController);
			break;
		}
	
		// Streaming errors 10921, 10922 and 10923 switch to mode 352 and post 8743, 8747 or 8748
		// to the stop handler.
		case 10921:
			liveViewController.modeMain.setMode(352, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8743, 0L);
			break;
	
		case 10922:
			liveViewController.modeMain.setMode(352, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8747, 0L);
			break;
	
		case 10923:
			liveViewController.modeMain.setMode(352, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8748, 0L);
			break;
	
		// Back closes an overlay first, otherwise stops the broadcast through mode 352 and 8785.
		case 32768: {
			log("MSG_KEY_BACK youtube", 4);
			if (liveViewController.closeOverlayIfShown()) {
				liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
				break;
			}
			liveViewController.modeMain.setMode(352, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8785, 0L);
			break;
		}
	
		default:
			break;
		}
	}

	/**
	 * Shared teardown of a YouTube stream: 10761 tells the streaming side to stop type 1, the
	 * recording UI and stream timer stop, and the wake lock taken in 8788 is released.
	 */
	private void resetStreamingState() {
		MessageBundle bundle = new MessageBundle(10761);
		bundle.putInt("StreamingType", 1);
		liveViewController.sendMessage(bundle);
	
		liveViewController.setRecordingUi(false, false);
	
		liveViewController.stopStreamTimer();
		liveViewController.resetStreamingUi();
	
		// release wake lock
		releaseWakeLock();
	}

	/**
	 * Handles codes in mode 352 while a YouTube broadcast is being stopped or has failed. Each
	 * error case shows its dialog, returns to mode 272, sends 18450 and tears the stream down;
	 * 10836, 10841 and 10919 complete the stop.
	 */
	public void handleYoutubeStopState(Message msg) {
		switch (msg.what) {
		case 8743:
			liveViewController.globalState.view.currentAction = 288;
			DialogHelper.showOneButtonDialog(liveViewController, true, false, true,
					liveViewController.getResources().getString(R.string.youtubelive_title_internet),
					liveViewController.getResources().getString(R.string.youtubelive_create_event_fail_network),
					liveViewController.getResources().getString(R.string.ok), 12039);
			liveViewController.setStreamingState(false);
			liveViewController.modeMain.setMode(272, liveViewController);
			liveViewController.modeMain.sendUsbCommand(new MessageBundle(18450));
			liveViewController.enableControls();
			resetStreamingState();
			break;
	
		// 8747 falls through to 8785 after its own cleanup, so it also shows the 'stopping'
		// progress and runs resetStreamingState; the second releaseWakeLock finds the lock already
		// null and does nothing.
		case 8747:
			liveViewController.globalState.view.currentAction = 288;
			DialogHelper.showOneButtonDialog(liveViewController, true, false, true,
					liveViewController.getResources().getString(R.string.youtubelive_title_internet),
					liveViewController.getResources().getString(R.string.youtubelive_create_event_fail_network),
					liveViewController.getResources().getString(R.string.ok), 12039);
			liveViewController.showProgress(false, "");
			liveViewController.setStreamingState(false);
			liveViewController.modeMain.setMode(272, liveViewController);
			liveViewController.modeMain.sendUsbCommand(new MessageBundle(18450));
			liveViewController.resetStreamingUi();
			liveViewController.enableControls();
			releaseWakeLock();
			// fall through to stop the broadcast
	
		case 8785:
			liveViewController.globalState.view.currentAction = 288;
			liveViewController.showProgress(true, liveViewController.getResources().getString(R.string.youtubelive_stop_brocast));
			resetStreamingState();
			break;
	
		case 8748:
			liveViewController.globalState.view.currentAction = 288;
			DialogHelper.showOneButtonDialog(liveViewController, true, false, true,
					liveViewController.getResources().getString(R.string.youtubelive_no_internet_title),
					liveViewController.getResources().getString(R.string.youtubelive_warning_description),
					liveViewController.getResources().getString(R.string.ok), 12039);
			liveViewController.setStreamingState(false);
			liveViewController.modeMain.setMode(272, liveViewController);
			liveViewController.modeMain.sendUsbCommand(new MessageBundle(18450));
			liveViewController.enableControls();
			resetStreamingState();
			break;
	
		// 8793 (detach): if the streamer was initialised the broadcast is stopped through 8785,
		// otherwise the screen returns directly to mode 272.
		case 8793: {
			if(FfmpegStreamer.getInstance().isInitialized()){
				liveViewController.sendEmptyMessage(8785);
			} else {
				liveViewController.globalState.view.currentAction = 288;
				liveViewController.modeMain.setMode(272, liveViewController);
			}
			liveViewController.setStreamingState(false);
			liveViewController.stopStreamTimer();
			liveViewController.enableControls();
			liveViewController.showProgress(false, "");
			liveViewController.resetStreamingUi();
			// release wake lock.
			releaseWakeLock();
			break;
		}
	
		// 10836 completes the stop and unlocks keys; 10841 and 10919 also clear the streaming
		// state, the stream timer and the wake lock.
		case 10836:
			liveViewController.modeMain.setMode(272, liveViewController);
			liveViewController.globalState.view.currentAction = 288;
			liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
			break;
	
		case 10841:
		case 10919: {
			liveViewController.showProgress(false, "");
			liveViewController.setStreamingState(false);
			liveViewController.stopStreamTimer();
			liveViewController.modeMain.setMode(272, liveViewController);
			liveViewController.globalState.view.currentAction = 288;
			liveViewController.enableControls();
			// release wake lock.
			releaseWakeLock();
			break;
		}
	
		default:
			break;
		}
	}

	/**
	 * Handles codes in mode 416 while a Facebook stream starts or runs. It follows the YouTube
	 * flow but stops through mode 432 and 8802, and the stream URL comes from the service in
	 * 10834.
	 */
	public void handleFacebookState(Message msg) {
		switch (msg.what) {
		case 8741: {
			if (liveViewController.globalState.view.currentAction == 299) {
				liveViewController.sendEmptyMessageDelayed(8785, 0L);
				break;
			}
			log("error case of btnfacebookStop ", 4);
			break;
		}
	
		case 8779:
			liveViewController.globalState.view.nextAction = 305;
			liveViewController.modeMain.setMode(432, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8802, 0L);
			break;
	
		case 8780:
			liveViewController.globalState.view.nextAction = 306;
			liveViewController.modeMain.setMode(432, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8802, 0L);
			break;
	
		case 8785:
			liveViewController.modeMain.setMode(432, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8802, 0L);
			break;
	
		// 8800 (continue in the account dialog) shows progress, sets action 298 and asks the
		// streaming side to start (10754).
		case 8800: {
			liveViewController.showProgress(true, liveViewController.getResources().getString(R.string.youtubelive_wait_active));
			liveViewController.globalState.view.currentAction = 298;
			liveViewController.sendMessage(new MessageBundle(10754));
			break;
		}
	
		case 8825:
			if (liveViewController.modeMain.appState.view.currentAction == 299) {
				liveViewController.showStreamingTime(true, liveViewController.globalState.view.recordingSeconds);
			}
			break;
	
		// 10834 carries the RTMP URL, which is forwarded in 10764 with the same encoder
		// description as the YouTube case.
		case 10834: {
			MessageBundle bundle = new MessageBundle(msg);
			MessageBundle objStreaming = new MessageBundle(10764);
			objStreaming.putInt("StreamingType", 1);
			objStreaming.putInt("Width", 1280);
			objStreaming.putInt("Height", 640);
			objStreaming.putInt("AudioSampleRate", 44100);
			objStreaming.putBytes("SpsPpsBuffer", CodecConfig.spsPps1280x640);
			objStreaming.putInt("SpsPpsSize", 27);
			objStreaming.putInt("VideoFps", 30);
			objStreaming.putInt("VideoBitrate", 2621440);
			objStreaming.putInt("VideoGOP", 15);
			objStreaming.putString("rtmpURL", bundle.getString("rtmpURL"));
			liveViewController.sendMessage(objStreaming);
			break;
		}
	
		// 10845: the stream is live; progress and streaming state are updated here as well.
		case 10845:
			liveViewController.globalState.view.currentAction = 299;
			liveViewController.sendEmptyMessage(8737);
			liveViewController.showProgress(false, "");
			liveViewController.setStreamingState(true);
			break;
	
		// Creation failure only resets the action and shows a toast; the mode stays 416.
		case 10917: {
			liveViewController.globalState.view.currentAction = 288;
			liveViewController.showProgress(false, "");
			Toast.makeText(liveViewController, "Create 360 evevt fail.", Toast.LENGTH_SHORT).show();
			break;
		}
	
		// Back stops the stream unless an overlay was open; keys are not unlocked here.
		case 32768: {
			log("MSG_KEY_BACK facebook", 4);
			if (!liveViewController.closeOverlayIfShown()) {
				liveViewController.modeMain.setMode(432, liveViewController);
				liveViewController.sendEmptyMessageDelayed(8802, 0L);
			}
			break;
		}
	
		default:
			break;
		}
	}

	/**
	 * Handles mode 432 while a Facebook stream stops: 8802 sends the stop (10761 with type 1) and
	 * the result codes return to mode 272.
	 */
	public void handleFacebookStopState(Message msg) {
		switch (msg.what) {
		case 8802: {
			liveViewController.globalState.view.currentAction = 288;
			liveViewController.showProgress(true, liveViewController.getResources().getString(R.string.youtubelive_stop_brocast));
			MessageBundle bundle = new MessageBundle(10761);
			bundle.putInt("StreamingType", 1);
			liveViewController.sendMessage(bundle);
			liveViewController.setRecordingUi(false, false);
			liveViewController.stopStreamTimer();
	
			break;
		}
	
		case 10836:
			liveViewController.modeMain.setMode(272, liveViewController);
			liveViewController.globalState.view.currentAction = 288;
			liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
			break;
	
		case 10841:
		case 10919: {
			liveViewController.showProgress(false, "");
			liveViewController.setStreamingState(false);
			liveViewController.modeMain.setMode(272, liveViewController);
			liveViewController.globalState.view.currentAction = 288;
			liveViewController.enableControls();
			break;
		}
	
		default:
			break;
		}
	}

	/**
	 * Handles codes in mode 448 while a Weibo stream starts or runs; stops go through mode 464 and
	 * 8804, errors through 8747 or 8748 there.
	 */
	private void handleWeiboState(Message msg) {
		switch (msg.what) {
		case 8793:
			liveViewController.modeMain.setMode(464, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8793, 0L);
			break;
	
		// 8804 switches silently to 464 and is re-posted so the stop handler performs it.
		case 8804:
			liveViewController.modeMain.setModeSilently(464);
			liveViewController.sendEmptyMessageDelayed(8804, 0L);
			break;
	
		case 8825:
			if (liveViewController.modeMain.appState.view.currentAction == 299) {
				liveViewController.showStreamingTime(true, liveViewController.globalState.view.recordingSeconds);
			}
			break;
	
		// 10845: the stream is live; the recording UI is also turned on.
		case 10845:
			liveViewController.globalState.view.currentAction = 299;
			liveViewController.sendEmptyMessage(8737);
			liveViewController.showProgress(false, "");
			liveViewController.setStreamingState(true);
			liveViewController.setRecordingUi(true, true);
			break;
	
		// 10848 takes the wake lock for the broadcast.
		case 10848:
			acquireWakeLock();
			break;
	
		// 10921 and 10922 both map to the network error (8747); 10923 maps to the no-internet case
		// (8748).
		case 10921:
			liveViewController.modeMain.setMode(464, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8747, 0L);
			break;
	
		case 10922:
			liveViewController.modeMain.setMode(464, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8747, 0L);
			break;
	
		case 10923:
			liveViewController.modeMain.setMode(464, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8748, 0L);
			break;
	
		// 10924: client error; the stream is abandoned back to mode 272 with a dialog.
		case 10924: {
			liveViewController.globalState.view.currentAction = 288;
			liveViewController.showProgress(false, "");
			liveViewController.resetStreamingUi();
			DialogHelper.showOneButtonDialog(liveViewController, true, true, true,
					liveViewController.getResources().getString(R.string.weibo_client_error),
					liveViewController.getResources().getString(R.string.weibo_client_error_description),
					liveViewController.getResources().getString(R.string.ok),
					12039);
			liveViewController.modeMain.setMode(272, liveViewController);
			break;
		}
	
		case 32768: {
			if (liveViewController.closeOverlayIfShown()) {
				liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
				break;
			}
			liveViewController.modeMain.setMode(464, liveViewController);
			liveViewController.sendEmptyMessageDelayed(8804, 0L);
			break;
		}
	
		default:
			break;
		}
	}

	/**
	 * Handles mode 464 while a Weibo stream stops or fails. Error cases post 10777, return to mode
	 * 272 and send 18450.
	 */
	private void handleWeiboStopState(Message msg) {
		switch (msg.what) {
		// 8747 falls through into 8804, so after its own cleanup it also sends 10775, stops the
		// timer and sends 18450 a second time.
		case 8747:
			liveViewController.globalState.view.currentAction = 288;
			DialogHelper.showOneButtonDialog(liveViewController, true, false, true,
					liveViewController.getResources().getString(R.string.youtubelive_title_internet),
					liveViewController.getResources().getString(R.string.youtubelive_create_event_fail_network),
					liveViewController.getResources().getString(R.string.ok),
					12039);
			liveViewController.sendEmptyMessage(10777);
			liveViewController.showProgress(false, "");
			liveViewController.setStreamingState(false);
			liveViewController.modeMain.setMode(272, liveViewController);
			liveViewController.modeMain.sendUsbCommand(new MessageBundle(18450));
			liveViewController.resetStreamingUi();
			liveViewController.enableControls();
			// fall through to stop the broadcast
	
		case 8804: {
			// 8804 sends the Weibo stop (10775 with type 1), stops the timer, resets the UI and
			// sends 18450; 10849 completes it.
			liveViewController.globalState.view.currentAction = 288;
			liveViewController.showProgress(true, liveViewController.getResources().getString(R.string.youtubelive_stop_brocast));
			MessageBundle bundle = new MessageBundle(10775);
			bundle.putInt("StreamingType", 1);
			liveViewController.sendMessage(bundle);
			liveViewController.setRecordingUi(false, false);
			liveViewController.stopStreamTimer();
			liveViewController.resetStreamingUi();
			liveViewController.modeMain.sendUsbCommand(new MessageBundle(18450));
			break;
		}
	
		case 8748: {
			liveViewController.globalState.view.currentAction = 288;
			DialogHelper.showOneButtonDialog(liveViewController,
					true, false, true,
					liveViewController.getResources().getString(R.string.youtubelive_no_internet_title),
					liveViewController.getResources().getString(R.string.youtubelive_warning_description),
					liveViewController.getResources().getString(R.string.ok),
					12039);
			liveViewController.sendEmptyMessage(10777);
			liveViewController.setStreamingState(false);
			liveViewController.modeMain.setMode(272, liveViewController);
			liveViewController.modeMain.sendUsbCommand(new MessageBundle(18450));
			liveViewController.resetStreamingUi();
			liveViewController.enableControls();
			break;
		}
	
		// 8793 (detach) re-posts 8804 to stop the stream and releases the wake lock at once.
		case 8793: {
			liveViewController.sendEmptyMessage(8804);
			liveViewController.showProgress(false, "");
			liveViewController.setStreamingState(false);
			liveViewController.enableControls();
	
			// release wake lock.
			releaseWakeLock();
			break;
		}
	
		// 10849 completes the stop, returns to mode 272 and releases the wake lock.
		case 10849: {
			liveViewController.showProgress(false, "");
			liveViewController.setStreamingState(false);
			liveViewController.modeMain.setMode(272, liveViewController);
			liveViewController.globalState.view.currentAction = 288;
			liveViewController.enableControls();
	
			// release wake lock.
			releaseWakeLock();
			break;
		}
	
		default:
			break;
		}
	}

	/**
	 * Handles mode 400, the effect menu: each setting change is sent to the camera at once from
	 * the stored setting, and back or 8790 closes the menu and returns to mode 272.
	 */
	public void handleEffectMenuState(Message msg) {
		switch (msg.what) {
		case 8753: {
			// Throttle EVB changes sent to the camera
			if (System.currentTimeMillis() - liveViewController.modeMain.appState.view.lastEvbChangeTime <= 200L) {
				liveViewController.sendEmptyMessage(8753);
				break;
			}
	
			MessageBundle objCaptureSetting = new MessageBundle(18514);
			objCaptureSetting.putInt("setting", ValueConverter.toEvb(CameraSettings.getEvb()));
			liveViewController.modeMain.sendUsbCommand(objCaptureSetting);
	
			liveViewController.modeMain.appState.view.lastEvbChangeTime = System.currentTimeMillis();
	
			break;
		}
	
		case 8758: {
			MessageBundle whiteBalanceSetting = new MessageBundle(18515);
			whiteBalanceSetting.putInt("setting", ValueConverter.toWhiteBalance(CameraSettings.getWhiteBalance()));
			liveViewController.modeMain.sendUsbCommand(whiteBalanceSetting);
			break;
		}
	
		case 8759: {
			MessageBundle filterSetting = new MessageBundle(18516);
			filterSetting.putInt("setting", ValueConverter.toFilter(CameraSettings.getFilter()));
			liveViewController.modeMain.sendUsbCommand(filterSetting);
			break;
		}
	
		case 8790:
			if (liveViewController.modeMain.appState.view.effectMenuShown == 0) {
				liveViewController.modeMain.setMode(400, liveViewController);
				liveViewController.showEffectMenu(true);
				liveViewController.modeMain.appState.view.effectMenuShown = 1;
			} else {
				liveViewController.modeMain.setMode(272, liveViewController);
				liveViewController.showEffectMenu(false);
				liveViewController.modeMain.appState.view.effectMenuShown = 0;
			}
			liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
			break;
	
		// 17158 only unlocks keys.
		case 17158: {
			liveViewController.modeMain.unlockKeys(UI_LiveViewController.ALL_KEYS);
			break;
		}
	
		case 32768: {
			log("MSG_KEY_BACK hide effect tool menu", 3);
			liveViewController.sendEmptyMessage(8790);
			break;
		}
			
		default:{
			break;
		}
		}
	}

	// If the user response "NO" USB permission request, we will access USB again
	// at onResume
	private void startUsbInit() {
		// Requires phone battery above 10. With an open USB link communication is opened and the
		// connect timeout started; without one USB init is requested once, guarded by
		// usbInitRequested until 8452, 8454, 18435 or 18436 clears it. A low battery goes to 8726
		// instead.
		if (liveViewController.modeMain.appState.view.batteryLevel > 10) {
			if (liveViewController.modeMain.usbRemote.isConnected()) {
				liveViewController.modeMain.openCommunication();
				liveViewController.startConnectTimeout();
			} else {
				if (!liveViewController.modeMain.appState.view.usbInitRequested) {
					liveViewController.modeMain.appState.view.usbInitRequested = true;
					liveViewController.modeMain.initUsb();
				}
			}
		} else {
			liveViewController.sendEmptyMessageDelayed(8726, 0L);
		}
	}

	/**
	 * Stops playback and clears the surface; unlike 8452 and 8454, the player is not released
	 * here.
	 */
	private void stopLiveViewPlayer() {
		liveViewController.player.stopPlayback();
		liveViewController.player.clearSurface();
	}

	/**
	 * Runs the slow steps that the UI handlers hand off through sendBackgroundMessage; each case
	 * reports back with a UI code. Several cases read currentDataPartId and getPauseState while
	 * working, so zeroing the marker or pausing stops them.
	 */
	public void handleBackgroundMessage(Message msg) {
		switch (msg.what) {
			// 20481 empties the firmware directory and unpacks the bundled firmware resource into
			// it. If FPUPDATE.DAT is missing after the first attempt the resource is reopened and
			// unpacked once more; still missing means 8728.
			case 20481: {
				FileUtil.clearDirectory(StoragePaths.fwDataDir);
				InputStream FWFile = liveViewController.getResources().openRawResource(R.raw.fw11126);
				try {
					liveViewController.unzipFirmware(FWFile, StoragePaths.fwDataDir);
				} catch (IOException e) {
					e.printStackTrace();
					log("UNZIP IOException : " + e, 3);
				}
	
				File checkFWFile = new File(StoragePaths.fwDataDir + "FPUPDATE.DAT");
				if (!checkFWFile.exists()) {
					log("Unzip Fail! retry again", 0);
					try {
						FWFile = liveViewController.getResources().openRawResource(R.raw.fw11126);
						liveViewController.unzipFirmware(FWFile, StoragePaths.fwDataDir);
					} catch (IOException e) {
						e.printStackTrace();
						log("UNZIP IOException : " + e, 3);
					}
				}
				
				//check FW
				checkFWFile = new File(StoragePaths.fwDataDir + "FPUPDATE.DAT");
				if( !checkFWFile.exists() ) {
					liveViewController.sendEmptyMessage(8728);
					break;
				}
				
				// Optional merge: FPUPDATE.DAT and V35MA.prm produce FPUPDATE.tmp, which replaces
				// the image by delete and rename. A non-zero merge result fails with 8728, while
				// delete or rename failures are only logged.
				if( useV35maUpdate ) {
					log("Update with V35MA.", 2);
					String imagePath = StoragePaths.fwDataDir + "FPUPDATE.DAT";
					String mergedPath = StoragePaths.fwDataDir + "FPUPDATE.tmp";
					String prmPath = StoragePaths.fwDataDir + "V35MA.prm";
					FirmwareMerger fwMerger = new FirmwareMerger();
					int result = fwMerger.merge(imagePath, mergedPath, prmPath);
					if( 0 != result ){
						liveViewController.sendEmptyMessage(8728);
						break;  
					} 
					
					File imageFile = new File(imagePath);
					if( !imageFile.delete() ) {
						log("Delete fail:"+imagePath, 0);							
					}
					
					File mergedFile = new File(mergedPath);
					if( !mergedFile.renameTo(new File(imagePath)) ) {
						log("Rename fail.", 0);
					}
				} else {
					log("Update with V35.", 2);
				}
				//Start upgrade
				liveViewController.sendEmptyMessage(8721);
				break;
			}
	
			// 20485 computes the checksum over the unpacked image as the sum of all bytes read as
			// unsigned values, modulo 256. Reading uses chunks of fwFileSize / 20 bytes, and every
			// fourth read after the first advances the progress counter and posts 8723.
			case 20485: {
				// Example: a 2,000,000-byte file uses 100,000-byte chunks, so about 20 reads and
				// about four progress steps above 85%.
				byte[] FWByte = new byte[liveViewController.modeMain.appState.view.fwFileSize / 20];
	
				InputStream openfile = null;
				long lChecksum = 0L;
				try {
					int offset = 0;
					openfile = new FileInputStream(StoragePaths.fwDataDir + "FPUPDATE.DAT");
					offset = openfile.read(FWByte);
					int readCount = 0;
					// The loop also ends when currentDataPartId becomes 0, and breaks when a
					// progress step is due while the app is paused; the checksum is then not sent.
					while ((offset != -1) && (0 != liveViewController.modeMain.appState.view.currentDataPartId)) {
						for (int i = 0; i < offset; i++) {
							lChecksum += FWByte[i] & 0xFF;
						}
	
						offset = openfile.read(FWByte);
						readCount++;
						if (offset != -1 && readCount == 4) {
							if (0 != liveViewController.modeMain.appState.view.currentDataPartId && liveViewController.getPauseState() == 0) {
								liveViewController.sendEmptyMessage(8723);
								liveViewController.modeMain.appState.view.currentDataPartId++;
								readCount = 0;
							} else {
								log("MSG_AID_SETUP_CAMERA_UPGRADE_COMPUTE_CHECKSUM interrupted", 0);
								break;
							}
						}
					}
	
				} catch (IOException e) {
					e.printStackTrace();
				}
	
				if (null != openfile) {
					try {
						openfile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
	
				// Example: bytes 0xFF and 0x02 sum to 257, sent as 257 % 256 = 1. The result goes
				// out with the size and file name as 18518.
				if (0 != liveViewController.modeMain.appState.view.currentDataPartId && liveViewController.getPauseState() == 0) {
					lChecksum = lChecksum % 256L;
	
					log("FileSize = " + liveViewController.modeMain.appState.view.fwFileSize + ", Checksum = " + lChecksum, 2);
					MessageBundle objMsgEx = new MessageBundle(18518);
					objMsgEx.putInt("data_size", liveViewController.modeMain.appState.view.fwFileSize);
					objMsgEx.putInt("check_sum", (int) lChecksum);
					objMsgEx.putString("file_name", "FPUPDATE.DAT");
					liveViewController.modeMain.sendUsbCommand(objMsgEx);
				} else {
					log("MSG_AID_SETUP_CAMERA_UPGRADE_COMPUTE_CHECKSUM interrupted", 0);
				}
				break;
			}
	
			// 20503 ticks progress while the camera writes the firmware; it blocks for at most 8
			// ticks × 2 s = 16 s, polling every 20 ms.
			case 20503: {
				// Advance the progress every 2 seconds while the camera writes the firmware
				long startTime = System.currentTimeMillis();
				// The loop stops early when currentDataPartId passes fwTotalParts + 14, where 8723
				// shows 99%, when it becomes 0, or when the app is paused while isFwUpdating is
				// false.
				int nextPart = liveViewController.modeMain.appState.view.fwTotalParts + 14;
				int timeoutcount = 1;
				while (timeoutcount < 9) {
					long estimateTime = System.currentTimeMillis();
					if ((liveViewController.getPauseState() != 0 && !liveViewController.modeMain.appState.updateInfo.isFwUpdating)
							|| liveViewController.modeMain.appState.view.currentDataPartId == 0
							|| liveViewController.modeMain.appState.view.currentDataPartId > nextPart) {
						break;
					}
					if (estimateTime - startTime >= 2000L) {
						liveViewController.sendEmptyMessage(8723);
						liveViewController.modeMain.appState.view.currentDataPartId++;
						timeoutcount++;
						startTime = estimateTime;
						continue;
					}
	
					try {
						Thread.sleep(20L);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
				break;
			}
	
			// 20507 measures free space at the chosen store location (0 is the video directory,
			// otherwise the USB mount, looked up if not yet known) and reports isMemoryFull
			// through 8744. If no mount path is found, availableSpace keeps its previous value.
			case 20507: {
				if (CameraSettings.getStoreLocation() == 0) {
					liveViewController.modeMain.appState.view.availableSpace = Logger.getAvailableSize(StoragePaths.videoRootDir);		
				} else {
					if (null == liveViewController.modeMain.appState.fileManager.fileDb.usbMountPath) {
						liveViewController.modeMain.appState.fileManager.fileDb.usbMountPath = liveViewController.findUsbMountPath();
					}
	
					if (null != liveViewController.modeMain.appState.fileManager.fileDb.usbMountPath) {
						liveViewController.modeMain.appState.view.availableSpace = Logger.getAvailableSize(liveViewController.modeMain.appState.fileManager.fileDb.usbMountPath);
					}
				}
	
				// 50 × 1024 × 1024 = 52,428,800 bytes; less free space than this counts as full.
				final long MEMORY_FULL_LIMIT = 50 * 1024 * 1024;
				liveViewController.globalState.view.isMemoryFull = liveViewController.modeMain.appState.view.availableSpace < MEMORY_FULL_LIMIT;
	
				MessageBundle bundle = new MessageBundle(8744);
				bundle.putBoolean("isMemoryFull", liveViewController.globalState.view.isMemoryFull);
				liveViewController.sendMessage(bundle);
				break;
	
			}
	
			// 20509 pings the service of the selected live platform and reports the average time
			// through 8745; any other platform reports 0.
			case 20509: {
				int resultTime = 0;
				switch (liveViewController.globalState.liveConfig.livePlatform) {
					case LIVE_PLATFORM_WEIBO:
						resultTime = (int) PingUtil.getInstance(liveViewController).ping(0);
						break;
					case LIVE_PLATFORM_YOUTUBE:
						resultTime = (int) PingUtil.getInstance(liveViewController).ping(1);
						break;
					default:
						break;
				}
				MessageBundle bundle = new MessageBundle(8745);
				bundle.putInt("avgPingTime", resultTime);
				liveViewController.sendMessage(bundle);
				break;
			}
	
			// 20510 writes metadata into the merged recording: the .tmp file next to
			// recordFilePath gets serial, firmware version and product name, is renamed to the
			// record path and then to a new file name, scanned and shown as thumbnail. A metadata
			// write error is only logged.
			case 20510: {
				//merge meta data
				String szFilePath = liveViewController.globalState.view.recordFilePath;
				
				// do/while(false) lets each missing-input check break out to the 8750 below, which
				// is posted in every case.
				do {
					if ( null == szFilePath) {
						log("szFilePath is null", 0);
						break;
					}
					
					String szFilePathTmp = FileUtil.replaceExtension( szFilePath, "tmp" );
					File objFile = new File( szFilePathTmp );
					if ( false == objFile.exists( )) {
						log("objFile not exist", 0);
						break;
					}
					
					MetadataWriter objMetadataWriter = new MetadataWriter( );
					MetadataInfo objMetadataInfo = new MetadataInfo( );
					objMetadataInfo.serialNumber = liveViewController.modeMain.getCameraSerial( );
					objMetadataInfo.firmwareVersion = liveViewController.modeMain.appState.versionInfo.cameraFwVersion;
					objMetadataInfo.productName = "Orbit Cam";
					int iRet = objMetadataWriter.write(szFilePathTmp, objMetadataInfo);
					if ( 0 != iRet ) {
						log("addMetaDataInfo fail: " + iRet, 1);
					}
					objFile.renameTo( new File(szFilePath) );
					
					String strFileNewName = FileUtil.getNewFileName(szFilePath);
					FileUtil.renameFile(szFilePath, strFileNewName);
					
					liveViewController.scanMediaFile();
					liveViewController.showThumbnail(strFileNewName);
					
				} while ( false );
				liveViewController.sendEmptyMessage(8750);
				break;
			}
	
			default: {
	
				break;
			}
		}
	}

	/**
	 * Releases and forgets the controller's wake lock; with no lock held it does nothing, so stop
	 * paths can call it repeatedly.
	 */
	private void releaseWakeLock() {
		if (null != liveViewController.wakeLock) {
			liveViewController.wakeLock.release();
			liveViewController.wakeLock = null;
		}
	}

	/**
	 * Replaces any held lock with a new one, so repeated calls never stack locks.
	 * SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright while held, and ON_AFTER_RELEASE
	 * keeps it on a little longer after release.
	 */
	@SuppressLint("Wakelock")
	private void acquireWakeLock() {

		PowerManager pm = (PowerManager) liveViewController.getSystemService(Context.POWER_SERVICE);
		if (null != liveViewController.wakeLock) {
			releaseWakeLock();
		}
		liveViewController.wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Lexiconda");
		liveViewController.wakeLock.acquire();
	}
}
