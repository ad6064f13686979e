/*
 * Feeds a live stream through one shared instance: callers post numbered messages that a single
 * handler thread handles in order, either running a VideoOperation broadcast (0 starts, 1 cancels)
 * or driving FfmpegLive's encoder (8192 init, 8193 video, 8194 audio, 8195 shutdown).
 * configureWithUrl stores the settings and URL and starts that thread, so it must come before
 * dispatch or sendWhat. The video backlog in pendingVideoCount is throttled twice: dispatch stops
 * queuing frames above 210 and the handler stops encoding at 150 or more, each until a key frame
 * arrives with a smaller backlog. Each handled message reports its id and result to the
 * ResultListener, and a per-message 60 s watchdog can stop the thread.
 */
package ThirdParty.FFMPEG;

import GeneralFunction.Logger;
import GeneralFunction.FrameUtil;
import GeneralFunction.Mutex;
import GeneralFunction.video.FrameData;
import GeneralFunction.video.VideoOperation;
import common.message.MessageBundle;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class FfmpegStreamer {
    private static FfmpegStreamer instance = null;
    private byte[] aacConfig = new byte[]{1, 24, 32, 7};
    private int audioFrameCount = 0;
    private int bitrate;
    private int channels;
    private VideoOperation command = null;
    /**
     * Reset for each broadcast command and set by its first progress line, so 4096 is reported at
     * most once per command.
     */
    private boolean commandStarted = false;
    /**
     * Dispatch-side drop state: while set, video frames are discarded before they reach the queue.
     */
    private boolean dropFrameMode = false;
    /**
     * Handler-side drop state: while set, queued video frames and all audio frames are handled
     * without encoding.
     */
    private boolean dropFrames = false;
    private byte[] encoderTag = new byte[]{-34, 2, 0, 76, 97, 118, 99, 53, 54, 46, 54, 48, 46, 49, 48, 48, 0, 2, 48, 64, 14};
    private long encodeTimeTotal = 0;
    private byte[] extraData;
    private int frameCount = 0;
    private int frameRate;
    private Handler handler;
    private HandlerThread handlerThread;
    private int headerSize;
    private int height;
    private boolean initialized = false;
    /**
     * Highest backlog seen by dispatch, kept only for logging.
     */
    private int maxPending = 0;
    private final Mutex pendingLock = new Mutex();
    /**
     * Video messages queued but not yet handled: dispatch raises it, case 8193 lowers it, and the
     * watchdog resets it to 0.
     */
    private int pendingVideoCount = 0;
    public ResultListener resultListener = null;
    private int sampleRate;
    private int sessionCount = 0;
    private String streamUrl = null;
    /**
     * Volatile because both the handler thread and the Timer's thread read and clear it.
     */
    private volatile Timer timeoutTimer = null;
    private int videoFrameCount = 0;
    private int width;

    private FfmpegStreamer() {}

    class StreamerHandler extends Handler {
        StreamerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Stays -1 for unknown ids, for 0 while a command is still active, for 1 with no
            // command, and for frames while the encoder is not initialized.
            int returnVal = -1;
            super.handleMessage(msg);
            // Final copy used by the watchdog task and by the check after the switch.
            final int what = msg.what;
            // Watchdog: if handling a message takes too long, tear down the streamer thread
            timeoutTimer = new Timer();
            // The first check runs 60 s after the message starts. A stuck message stops the thread
            // and is reported as id 8193 with -999. The queued messages are dropped, so they no
            // longer count as pending. The encoder is shut down on this thread once the stuck
            // message returns (see the end of handleMessage).
            timeoutTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    FfmpegStreamer.log("[FFMPEG DEBUG] Timer timeout with msg id:" + what, 0);
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }
                    // interrupt only sets the thread's flag unless the stuck code reacts to it.
                    // quit stops the looper once the current message returns, so later dispatches
                    // go unhandled until configureWithUrl starts a new thread.
                    handlerThread.interrupt();
                    handlerThread.quit();
                    // The queue is emptied here, so setting the backlog to 0 keeps the counter in
                    // step with it.
                    handler.removeCallbacksAndMessages(null);
                    pendingVideoCount = 0;
                    FfmpegStreamer.this.notifyResult(8193, -999);
                }
            }, 60000, 60000);
            if (msg.what != 8194 && msg.what != 8193) {
                FfmpegStreamer.log("ffmpegStreamerThread: 0x" + Integer.toHexString(msg.what), 1);
            }
            switch (msg.what) {
                case 0: {
                    MessageBundle messageEx = new MessageBundle(msg);
                    // Only one broadcast runs at a time; a second start request is logged and
                    // reports -1.
                    if (command == null) {
                        commandStarted = false;
                        final VideoOperation operation = new VideoOperation();
                        VideoOperation.OperationListener operationListener = new VideoOperation.OperationListener() {
                            @Override
                            public void onEnd() {
                                // The ended command frees the slot on this thread, unless a cancel
                                // has already given it to a newer command.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (command == operation) {
                                            command = null;
                                        }
                                    }
                                });
                                // 4097 is reported at once, while clearing command waits its turn
                                // on the handler thread.
                                FfmpegStreamer.this.notifyResult(4097, 0);
                            }

                            @Override
                            public void onOutput(String line) {
                                // ffmpeg progress lines contain "frame=", so the first such line
                                // marks the broadcast as running and reports 4096.
                                if (!commandStarted && line.contains("frame=")) {
                                    commandStarted = true;
                                    FfmpegStreamer.this.notifyResult(4096, 0);
                                }
                            }
                        };
                        command = operation;
                        // The bundle must hold Context, FilePath and LiveStreamingURL; the value
                        // broadcast returns is the result reported for id 0.
                        returnVal = command.broadcast((Context) messageEx.getObject("Context").getValue(), messageEx.getString("FilePath"), messageEx.getString("LiveStreamingURL"), operationListener);
                        break;
                    }
                    FfmpegStreamer.log("Previous command not ending!!", 0);
                    break;
                }
                case 1:
                    // Clearing command at once lets a new id 0 start before the cancelled
                    // command's onEnd runs; the identity check in onEnd keeps that callback from
                    // clearing the new command.
                    if (command != null) {
                        command.cancel();
                        command = null;
                        returnVal = 0;
                        break;
                    }
                    break;
                case 8192: {
                    long lStartTime = System.currentTimeMillis();
                    // Per-session counters restart here; frameCount and encodeTimeTotal are reset
                    // by shutdownEncoder instead.
                    videoFrameCount = 0;
                    audioFrameCount = 0;
                    sessionCount = 0;
                    FfmpegStreamer.log("[TEST] init:" + width + " " + height + " " + bitrate + " " + extraData + " " + headerSize + " " + sampleRate + " " + channels + " " + frameRate, 0);
                    // On failure the result stays -1, initialized is false, and later frames are
                    // not encoded.
                    if (FfmpegStreamer.this.initEncoder(width, height, bitrate, extraData, headerSize, sampleRate, channels, frameRate)) {
                        returnVal = 0;
                    }
                    FfmpegStreamer.log("ffmpegInit spend: " + (System.currentTimeMillis() - lStartTime), 0);
                    break;
                }
                case 8193: {
                    // The backlog falls for every handled video message, even when the encoder is
                    // down or the frame is skipped, so it keeps matching the queue.
                    FfmpegStreamer.this.pendingLock.lock();
                    pendingVideoCount--;
                    FfmpegStreamer.this.pendingLock.unlock();

                    if (initialized) {
                        // Example: with 150 still pending after this decrement, dropping starts,
                        // and frames are skipped with result 0 until a key frame arrives while 120
                        // or fewer are pending.
                        if (pendingVideoCount >= 150) {
                            FfmpegStreamer.log("[FFMPEG DEBUG] lPendingVideoMsg >= 150", 3);
                            dropFrames = true;
                        }
                        MessageBundle messageEx = new MessageBundle(msg);
                        if (messageEx.getObject("streamVideoData") != null) {
                            FrameData streamVideoData = (FrameData) messageEx.getObject("streamVideoData").getValue();
                            int frameSize = streamVideoData.size;
                            byte[] frameData = streamVideoData.getData();
                            int pts = messageEx.getInt("streamVideoPts");
                            videoFrameCount = videoFrameCount + 1;
                            frameCount = frameCount + 1;

                            // While dropping, skip frames until a key frame arrives and the backlog has shrunk
                            if (dropFrames) {
                                if (!FrameUtil.isKeyFrame(frameData) || pendingVideoCount > 120) {
                                    returnVal = 0;
                                    break;
                                }
                                FfmpegStreamer.log("[FFMPEG DEBUG] bIsDropFrame = false", 3);
                                dropFrames = false;
                            }

                            long lStartTime = System.currentTimeMillis();
                            // Key frames lose their first headerSize bytes before encoding:
                            // frameSize 5000 and headerSize 30 send 4970 bytes taken from offset
                            // 30. Other frames go in whole, with size as the valid length.
                            if (FrameUtil.isKeyFrame(frameData)) {
                                byte[] notIDRFrameData = new byte[(frameSize - FfmpegStreamer.this.headerSize)];
                                System.arraycopy(frameData, FfmpegStreamer.this.headerSize, notIDRFrameData, 0, frameSize - FfmpegStreamer.this.headerSize);
                                returnVal = FfmpegLive.encodeVideoFrame(notIDRFrameData, frameSize - FfmpegStreamer.this.headerSize, pts, true);
                            } else {
                                returnVal = FfmpegLive.encodeVideoFrame(frameData, frameSize, pts, false);
                            }
                            FfmpegStreamer.log("[TEST] encodeVideoFrame:" + videoFrameCount + " " + returnVal + " " + pts + " " + FrameUtil.isKeyFrame(frameData) + " " + frameSize, 4);

                            long lEndTime = System.currentTimeMillis();
                            encodeTimeTotal = (lEndTime - lStartTime) + encodeTimeTotal;
                            // Every 30 frames the running average encode time in milliseconds is
                            // logged.
                            if (frameCount % 30 == 0) {
                                FfmpegStreamer.log("Frame cost:" + frameCount + "," + encodeTimeTotal + ",average:" + (encodeTimeTotal / frameCount), 0);
                            }
                            // A non-negative native result counts as success and is reported as 0;
                            // negative codes pass through.
                            if (returnVal >= 0) {
                                returnVal = 0;
                            }
                        } else {
                            FfmpegStreamer.log("messageEx.getObject(STREAM_VIDEO_DATA_KEY) == null", 3);
                            returnVal = -1;
                        }
                    }
                    break;
                }
                case 8194:
                    if (initialized) {
                        MessageBundle messageEx = new MessageBundle(msg);
                        if (messageEx.getObject("streamAudioData") != null) {
                            FrameData streamAudioData = (FrameData) messageEx.getObject("streamAudioData").getValue();
                            // Replaces the data with the payload after any ADTS header, so the
                            // size read next is the stripped length.
                            FfmpegStreamer.this.stripAdtsHeader(streamAudioData);
                            int frameSize = streamAudioData.size;
                            byte[] frameData = streamAudioData.getData();
                            int pts = messageEx.getInt("streamAudioPts");
                            audioFrameCount = audioFrameCount + 1;
                            // Audio is skipped while video is being dropped, and it never touches
                            // the backlog counter.
                            if (dropFrames) {
                                returnVal = 0;
                            } else {
                                returnVal = FfmpegLive.encodeAudioFrame(frameData, frameSize, pts);
                            }
                            FfmpegStreamer.log("[TEST] encodeAudioFrame:" + audioFrameCount + " " + returnVal + " " + pts, 4);
                            if (returnVal >= 0) {
                                returnVal = 0;
                            }
                        } else {
                            FfmpegStreamer.log("messageEx.getObject(STREAM_AAC_DATA_KEY) == null", 3);
                            returnVal = -1;
                        }
                    }
                    break;
                case 8195:
                    FfmpegStreamer.log("MORGAN MSG_LIVE_STREAMING_FFMPEG_STREAMER_DESTORY", 0);
                    // Dispatch puts 8195 at the front of the queue, so the encoder shuts down
                    // before the queued frames, which then report -1 as uninitialized.
                    if (initialized) {
                        shutdownEncoder();
                    }
                    returnVal = 0;
                    break;
                default:
                    break;
            }
            // Every handled message reports its id and result, and skipped frames report 0.
            FfmpegStreamer.this.notifyResult(msg.what, returnVal);
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            } else if (what != 8195) {
                // The watchdog fired during this message. 8195 has already shut the encoder down.
                shutdownEncoder();
            }
        }
    }

    private static void log(String message, int severity) {
        Logger.log("FFmpegStreamer", message, severity);
    }

    public interface ResultListener {
        void onResult(int message, int returnData);
    }

    /**
     * Lazily creates the single instance; the private constructor leaves this as the only way to
     * get one.
     */
    public static synchronized FfmpegStreamer getInstance() {
        if (instance == null) {
            instance = new FfmpegStreamer();
        }
        return instance;
    }

    public void sendWhat(int msgId) {
        Message msg = new Message();
        msg.what = msgId;
        dispatch(msg);
    }

    public void dispatch(Message streamerMsg) {
        int msgId = streamerMsg.what;
        // Example: once more than 210 frames are pending, each new video frame is discarded until
        // a key frame comes while 150 or fewer are pending. A discarded frame is never queued, so
        // no result is reported for it.
        if (streamerMsg.what == 8193) {
            if (pendingVideoCount > 210) {
                log("[FFMPEG DEBUG] lPendingVideoMsg > lPendingVideoMsg:" + pendingVideoCount, 0);
                dropFrameMode = true;
            }
            if (dropFrameMode) {
                if (FrameUtil.isKeyFrame(((FrameData) new MessageBundle(streamerMsg).getObject("streamVideoData").getValue()).getData()) && pendingVideoCount <= 150) {
                    log("[FFMPEG DEBUG] bIsDropFrameMsg = false", 0);
                    dropFrameMode = false;
                } else {
                    return;
                }
            }
            if (pendingVideoCount > maxPending) {
                maxPending = pendingVideoCount;
                log("MaxPending:" + maxPending, 1);
            }
            // The lock pairs with the decrement on the handler thread.
            pendingLock.lock();
            pendingVideoCount++;
            pendingLock.unlock();
        }
        if (streamerMsg.what == 8195) {
            // Shutdown jumps the queue so it does not wait behind buffered frames.
            handler.sendMessageAtFrontOfQueue(streamerMsg);
        } else {
            handler.sendMessage(streamerMsg);
        }
    }

    /**
     * Copies extraData so later changes to the caller's array do not reach the encoder. Unlike
     * configureWithUrl, it sets no URL and starts no thread, so the handler must already exist.
     */
    public void configure(int width, int height, int bitrate, byte[] extraData, int headerSize, int sampleRate, int channels, int frameRate) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        if (extraData != null) {
            this.extraData = new byte[extraData.length];
            System.arraycopy(extraData, 0, this.extraData, 0, extraData.length);
        } else {
            this.extraData = null;
        }
        this.headerSize = headerSize;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.frameRate = frameRate;
    }

    public void configureWithUrl(int width, int height, int bitrate, byte[] extraData, int headerSize, int sampleRate, int channels, int frameRate, String streamURL) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        if (extraData != null) {
            this.extraData = new byte[extraData.length];
            System.arraycopy(extraData, 0, this.extraData, 0, extraData.length);
        } else {
            this.extraData = null;
        }
        this.headerSize = headerSize;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.frameRate = frameRate;
        streamUrl = streamURL;
        // Each call creates and starts a new handler thread; the previous one ends once its queued
        // messages are handled.
        startThread();
    }

    /**
     * quitSafely lets the old looper finish the messages already due, and handler points at the
     * new thread for every later dispatch.
     */
    private void startThread() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        handlerThread = new HandlerThread("ffmpegStreamer");
        handlerThread.start();
        handler = new StreamerHandler(handlerThread.getLooper());
    }

    // Removes the ADTS header (9 bytes with CRC, 7 without) from an AAC frame
    private void stripAdtsHeader(FrameData streamData) {
        byte[] oldAac = streamData.getData();
        int oldLen = streamData.size;
        // Only frames that begin with the 12-bit ADTS sync word (all ones) are changed; others are
        // left as they are.
        if ((oldAac[0] & 255) == 255 && (oldAac[1] & 240) == 240) {
            boolean crc = false;
            int realLen;
            // The lowest bit of the second byte is protection_absent; a 0 there means a CRC
            // follows, which makes a 9-byte header.
            if ((oldAac[1] & 1) != 1) {
                crc = true;
            }
            if (crc) {
                realLen = 9;
            } else {
                realLen = 7;
            }
            // Example: a 200-byte frame starting FF F1 has no CRC, so 7 bytes go and 193 remain.
            byte[] newAac = new byte[(oldLen - realLen)];
            System.arraycopy(oldAac, realLen, newAac, 0, oldLen - realLen);
            streamData.setData(newAac);
            streamData.size = newAac.length;
        }
    }

    private boolean initEncoder(int width, int height, int bitrate, byte[] extraData, int headerSize, int sampleRate, int channels, int frameRate) {
        // Uses the URL stored by configureWithUrl, not a parameter.
        log("[TEST] ffmpegInit:" + streamUrl, 0);
        log("FFmpeg JNI ver. " + FfmpegLive.getVersion(), 3);
        // initialized holds the native init result, so frames are encoded only after a successful
        // init.
        initialized = FfmpegLive.init(width, height, bitrate, streamUrl, extraData, headerSize, sampleRate, channels, frameRate);
        return initialized;
    }

    /**
     * Returns to the uninitialized state, resets the drop flag and frame counters, and cancels the
     * watchdog so it cannot fire afterwards. The backlog counter stays: queued video messages
     * still count it down.
     */
    private void shutdownEncoder() {
        log("MORGAN ffmpegDestory()", 3);
        FfmpegLive.shutdown();
        initialized = false;
        frameCount = 0;
        encodeTimeTotal = 0;
        dropFrames = false;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Called on the handler thread and, by the watchdog, on the Timer's thread, so listeners may
     * run on either.
     */
    private void notifyResult(int message, int returnData) {
        if (this.resultListener != null) {
            this.resultListener.onResult(message, returnData);
        } else {
            // With no listener set, results are only logged.
            log("No register ffmpegStreamerOnResultHandler!", 0);
        }
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }
}
