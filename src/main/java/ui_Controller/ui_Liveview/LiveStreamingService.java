/*
 * Turns the live view's streaming requests into calls on the sign-in and live-video helpers,
 * WeiboManager and FfmpegStreamer, and answers through the controller's messages. route runs on
 * the UI message path, while onResult arrives on the streamer's thread and the Weibo callbacks on
 * either thread; this is why the stream flags are volatile. A stream starts in startStreamer,
 * which arms the flags and asks the streamer to set up (8192). pushing turns on only when that
 * set-up reports 0, and from then on pushFrame forwards copies of camera frames, starting at a
 * video key frame. stopStreamer and onResult(8195) share stopAnswered, so a stop is reported at
 * most once.
 */
package ui_Controller.ui_Liveview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import GeneralFunction.FrameUtil;
import GeneralFunction.Logger;
import GeneralFunction.facebook.FacebookLogin;
import GeneralFunction.video.FrameData;
import GeneralFunction.youtube.YoutubeLive;
import ThirdParty.FFMPEG.FfmpegStreamer;
import ThirdParty.weibo.WeiboCallback;
import ThirdParty.weibo.WeiboManager;
import common.message.MessageBundle;
import core.usb.data.LiveViewFrame;
import ui_Controller.state.CodecConfig;

/**
 * The live view's streaming side. It takes the requests LiveViewHandler posts (10752-10777),
 * runs them through the sign-ins, the platforms' live services, WeiboManager and FfmpegStreamer,
 * and answers with the results LiveViewHandler waits for (10834-10849, 10914-10924). While a
 * stream is up, the camera's frames go on to the streamer.
 */
public class LiveStreamingService implements FfmpegStreamer.ResultListener, WeiboCallback {

	/**
	 * These are the values of platform. reportStopped always puts it back to NONE.
	 */
	private static final int NONE = 0, YOUTUBE = 1, FACEBOOK = 2, WEIBO = 3;

	private final UI_LiveViewController controller;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final FfmpegStreamer streamer = FfmpegStreamer.getInstance();
	private boolean weiboReady;
	/** The platform of the stream being set up or running. */
	private volatile int platform = NONE;
	/**
	 * streamerStarted: a set-up was sent and no stop since. pushing: frames may go to the
	 * streamer. keyFrameSent: the first video key frame went out, so later frames of both kinds
	 * follow. stopAnswered: the stop has already been reported, or must not be.
	 */
	private volatile boolean streamerStarted, pushing, keyFrameSent, stopAnswered;
	/**
	 * Timestamp of the first pushed key frame; every pushed pts is measured from it.
	 */
	private long firstTimestamp;
	/** The camera's audio channel count, from its last audio frame (0: no sound yet). */
	private int audioChannels;

	public LiveStreamingService(UI_LiveViewController controller) {
		this.controller = controller;
	}

	/** Handles one UI message; false when it is LiveViewHandler's. */
	public boolean route(Message msg) {
		MessageBundle bundle = new MessageBundle(msg);
		switch (msg.what) {
			// Facebook: sign in, then on to the live video (8800).
			case 10752:
				FacebookLogin.logIn(Build.MODEL);
				// The live-video step is queued as a message, so it runs only after this one
				// returns.
				controller.sendEmptyMessage(8800);
				break;
			// Facebook: sign out and sign in again.
			case 10753:
				FacebookLogin.logOut();
				// Re-queues 10752, so the new sign-in runs as a message of its own.
				controller.sendEmptyMessage(10752);
				break;
			// Facebook: a live video and its stream address (10834).
			case 10754: {
				String url = FacebookLogin.createLiveVideo(controller);
				// With no address, the failure goes back as 10917 and no stream is started.
				if (url == null) {
					controller.sendEmptyMessage(10917);
					break;
				}
				MessageBundle result = new MessageBundle(10834);
				result.putString("rtmpURL", url);
				controller.sendMessage(result);
				break;
			}
			// YouTube: Google sign-in (10835, or 10914).
			case 10755:
				YoutubeLive.signIn(controller);
				// The answer depends only on what isSignedIn says right after signIn returns.
				controller.sendEmptyMessage(YoutubeLive.isSignedIn(controller) ? 10835 : 10914);
				break;
			// YouTube: sign out, which ends a broadcast still live (10836).
			case 10756:
				YoutubeLive.signOut(controller);
				controller.sendEmptyMessage(10836);
				break;
			// YouTube: watch the broadcast until its stream is active.
			case 10759:
				// The first check runs 500 ms later. broadcastWatch then reposts itself until the
				// broadcast goes live or platform stops being YOUTUBE.
				uiHandler.postDelayed(broadcastWatch, 500);
				break;
			// YouTube: the streamer pushes to the broadcast's ingestion address.
			case 10760:
				startStreamer(YOUTUBE, msg, YoutubeLive.getIngestionAddress(controller));
				break;
			// The stream ends (10841; Weibo 10849).
			case 10761:
			case 10775:
				stopStreamer(true);
				break;
			// YouTube: a broadcast with the chosen title and description (10837, or the API error 10917).
			case 10763: {
				int result = YoutubeLive.createBroadcast(controller, controller.globalState.liveConfig.youtubePreset.getTitle(),
						controller.globalState.liveConfig.youtubePreset.getDescription());
				// On failure platform stays as it was, and the API's result code travels along in
				// youtubeApiResult.
				if (result != YoutubeLive.OK) {
					MessageBundle fail = new MessageBundle(10917);
					fail.putInt("youtubeApiResult", result);
					controller.sendMessage(fail);
					break;
				}
				// Set here, before any streamer start, so broadcastWatch and reportStopped already
				// treat the session as YouTube.
				platform = YOUTUBE;
				controller.sendEmptyMessage(10837);
				break;
			}
			// Facebook: the streamer pushes to the live video's address.
			case 10764:
				startStreamer(FACEBOOK, msg, bundle.getString("rtmpURL"));
				break;
			// Weibo: a live room for the stream (onRoomInfoReady).
			case 10774: {
				// WeiboManager takes its own request codes: 3 asks for the room, 2 for
				// authorization, and 4 is sent once pushing starts.
				MessageBundle share = new MessageBundle(3);
				share.putObject("weiboParameter", bundle.getObject("weiboParameter"));
				weibo().sendMessage(share.getMessage());
				break;
			}
			// Weibo: authorization (10847).
			case 10776:
				weibo().sendMessageDelayed(2, 0);
				break;
			// Weibo: the streamer stops, with no answer.
			case 10777:
				stopStreamer(false);
				break;
			// A camera frame: a copy goes to the streamer; LiveViewHandler draws it.
			case 18176:
				// Returning false lets handleMessage pass the same frame on to LiveViewHandler,
				// which draws it and then releases its buffer.
				pushFrame((LiveViewFrame) bundle.getObject("LiveViewFrame").getValue());
				return false;
			default:
				return false;
		}
		return true;
	}

	private WeiboManager weibo() {
		// The first use sets WeiboManager up with this service as its callback; every later call
		// reuses it.
		if (!weiboReady) {
			WeiboManager.getInstance().init(controller.modeMain, controller, this);
			weiboReady = true;
		}
		return WeiboManager.getInstance();
	}

	/** Sets the streamer up for url with the camera's stream as 10760/10764 describe it. */
	private void startStreamer(int target, Message config, String url) {
		MessageBundle bundle = new MessageBundle(config);
		// The SPS/PPS bytes are read straight from the message's data Bundle. The other values
		// come through MessageBundle.
		startStreamer(target, bundle.getInt("Width"), bundle.getInt("Height"), bundle.getInt("VideoBitrate"),
				config.getData().getByteArray("SpsPpsBuffer"), bundle.getInt("SpsPpsSize"), bundle.getInt("AudioSampleRate"),
				bundle.getInt("VideoFps"), url);
	}

	/** The streamer pushes to url; the camera's sound goes along once it has sent some. */
	private void startStreamer(int target, int width, int height, int bitrate, byte[] spsPps, int spsPpsSize, int sampleRate,
			int fps, String url) {
		// Every flag is reset before configuring. No frame is pushed until onResult sees the 8192
		// set-up answer 0, and the first push after that must be a video key frame.
		platform = target;
		streamerStarted = true;
		pushing = false;
		keyFrameSent = false;
		stopAnswered = false;
		streamer.setResultListener(this);
		// audioChannels is whatever the last audio frame carried, or 0 if none has arrived since
		// the service was made.
		streamer.configureWithUrl(width, height, bitrate, spsPps, spsPpsSize, sampleRate, audioChannels, fps, url);
		streamer.sendWhat(8192);
	}

	/** answer: the platform waits for the stop to be reported. */
	private void stopStreamer(boolean answer) {
		// pushing goes off first, so pushFrame drops frames that arrive while the streamer shuts
		// down.
		pushing = false;
		uiHandler.removeCallbacks(broadcastWatch);
		if (streamerStarted) {
			streamerStarted = false;
			// With answer true, stopAnswered stays false and onResult(8195) reports the stop. With
			// answer false it is set, so the stop passes without a report.
			stopAnswered = !answer;
			streamer.sendWhat(8195);
		} else if (answer) {
			reportStopped();
		}
	}

	private void reportStopped() {
		int stopped = platform;
		// Cleared before the message goes out, so a broadcastWatch run that comes later finds no
		// YouTube session.
		platform = NONE;
		if (stopped == YOUTUBE) {
			YoutubeLive.transition(controller, "complete");
		}
		controller.sendEmptyMessage(stopped == WEIBO ? 10849 : 10841);
	}

	/** A copy of the camera's frame goes to the streamer; the frame itself stays LiveViewHandler's. */
	private void pushFrame(LiveViewFrame frame) {
		byte[] data = frame.buffer.getData();
		if (data == null) {
			return;
		}
		boolean video = frame.type.equals("V");
		// For ADTS audio, the first bytes hold the 12-bit sync word. The 3-bit channel
		// configuration spans the low bit of byte 2 and the top two bits of byte 3. Example: byte
		// 2 = 0x50 and byte 3 = 0x80 give (0 << 2) | 2 = 2 channels.
		if (!video && frame.buffer.size > 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xF0) == 0xF0) {
			audioChannels = ((data[2] & 1) << 2) | ((data[3] >> 6) & 3);
		}
		if (!pushing || !keyFrameSent && !(video && FrameUtil.isKeyFrame(data))) {
			return;
		}
		if (!keyFrameSent) {
			keyFrameSent = true;
			firstTimestamp = frame.buffer.timestamp;
		}
		// Only the buffer's first size bytes are valid. A copy is made because the controller
		// releases the frame's buffer once the frame is processed.
		byte[] copy = new byte[frame.buffer.size];
		System.arraycopy(data, 0, copy, 0, frame.buffer.size);
		MessageBundle push = new MessageBundle(video ? 8193 : 8194);
		push.putObject(video ? "streamVideoData" : "streamAudioData",
				new MessageBundle.BitmapValue(new FrameData(copy, copy.length, frame.buffer.timestamp)));
		// The pts counts from the first key frame, in the units of the frame timestamps, and is
		// narrowed to int.
		push.putInt(video ? "streamVideoPts" : "streamAudioPts", (int) (frame.buffer.timestamp - firstTimestamp));
		streamer.dispatch(push.getMessage());
	}

	/** The YouTube broadcast goes live once its stream is active (10845, then its link 10846). */
	private final Runnable broadcastWatch = new Runnable() {
		@Override
		public void run() {
			// The watch ends once the stream was stopped or another platform was set up.
			if (platform != YOUTUBE) {
				return;
			}
			// If the broadcast is not live yet, it tries again in 500 ms, with no limit on
			// attempts.
			if (!YoutubeLive.transition(controller, "live")) {
				uiHandler.postDelayed(this, 500);
				return;
			}
			controller.sendEmptyMessage(10845);
			MessageBundle link = new MessageBundle(10846);
			link.putString("streamingLink", YoutubeLive.getWatchLink(controller));
			controller.sendMessage(link);
		}
	};

	// ---------------------------------------------------------------------------------------------
	// FfmpegStreamer results (its thread)

	@Override
	public void onResult(int message, int returnData) {
		// Runs on the streamer's thread. Every answer leaves here as a controller message.
		switch (message) {
			case 8192:
				// A non-zero set-up result sends 10917 for Facebook and 10921 for the others, and
				// pushing stays false.
				if (returnData != 0) {
					Logger.log("LiveStreamingService", "streamer init failed: " + returnData, 0);
					controller.sendEmptyMessage(platform == FACEBOOK ? 10917 : 10921);
					break;
				}
				pushing = true;
				if (platform == YOUTUBE) {
					// YouTube answers 10840 here and gets its 10845 later from broadcastWatch; the
					// other platforms send 10845 at once.
					controller.sendEmptyMessage(10840);
				} else {
					controller.sendEmptyMessage(10845);
				}
				if (platform == WEIBO) {
					controller.sendEmptyMessage(10848);
					weibo().sendMessageDelayed(4, 0);
				}
				break;
			case 8193:
			case 8194:
				// The stream broke (ffmpeg gone, or the streamer's watchdog): the platform stops it.
				if (returnData < 0 && pushing) {
					pushing = false;
					Logger.log("LiveStreamingService", "stream broken: " + returnData, 0);
					controller.sendEmptyMessage(platform == FACEBOOK ? 8785 : 10922);
				}
				break;
			case 8195:
				// Reported only once, and not at all after stopStreamer(false).
				if (!stopAnswered) {
					stopAnswered = true;
					reportStopped();
				}
				break;
			default:
				break;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// WeiboManager results (its thread or the UI thread)

	@Override
	public void onAuthSuccess(Oauth2AccessToken accessToken, String userName) {
		// The token and user name are not used here; only the outcome reaches the controller, as
		// 10847.
		reportWeiboAuth(true);
	}

	@Override
	public void onAuthCancel() {
		reportWeiboAuth(false);
	}

	@Override
	public void onAuthFailed() {
		reportWeiboAuth(false);
	}

	private void reportWeiboAuth(boolean result) {
		MessageBundle auth = new MessageBundle(10847);
		auth.putBoolean("result", result);
		controller.sendMessage(auth);
	}

	@Override
	public void onRoomInfoReady(String id, String roomId, String url) {
		Logger.log("LiveStreamingService", "Weibo room " + roomId, 3);
		// The room takes the camera's stream as it is: 1280x640, 30 fps, 2.5 Mbit/s, 44100 Hz.
		startStreamer(WEIBO, 1280, 640, 2621440, CodecConfig.spsPps1280x640, 27, 44100, 30, url);
	}

	@Override
	public void onShareResult(boolean result) {
		Logger.log("LiveStreamingService", "Weibo room shared: " + result, 3);
	}

	@Override
	public void onAuthChecked(boolean result) {
		Logger.log("LiveStreamingService", "Weibo authorized: " + result, 3);
	}

	@Override
	public void onNotAuthorized() {
		controller.sendEmptyMessage(10924);
	}
}
