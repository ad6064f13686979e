// Stand-in for the 360 renderer (an OpenGL sphere player that is not to be had). It is a plain
// View: it keeps the last frame it was given, its view settings and a playback clock, and moves
// through the renderer's states as the app expects. It draws the last frame flat.
package GeneralFunction.Player.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SphericalVideoPlayer extends View {

    /** States reported by getStatus/getMode. */
    public static final int NOT_READY = 0, STAND_BY = 1, PLAY_READY = 2, PLAY_COMPLETE = 3, STOP = 4, DESTROY = 5;

    public interface StatusListener {
        void onStatusChanged(int status);
    }

    public interface PlayerControlListener {
        void onPlayerControl(int type);
    }

    public interface OnTapListener {
        void onTap(MotionEvent event);
    }

    private int status = NOT_READY;
    private StatusListener statusListener;
    private PlayerControlListener controlListener;
    private OnTapListener tapListener;
    private SphericalParameter parameter = new SphericalParameter();
    private Bitmap frame;
    private int playerMode, viewMode, videoWidth, videoHeight, screenWidth, screenHeight;
    private boolean showThumbnail, locked, vrEnabled, controlsShown, controllerHidden;
    private String videoPath;
    private long startedAt, positionMs;
    private boolean playing;
    private byte[] lastFrameData;
    private long lastFrameTimestamp, framesDrawn;
    /** The video's length (its file's metadata), -1 when unknown. */
    private long durationMs = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Ends playback (PLAY_COMPLETE) when the clock reaches the video's length. */
    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            if (playing && getCurrentPosition() >= durationMs) {
                positionMs = durationMs;
                playing = false;
                setStatus(PLAY_COMPLETE);
            } else {
                scheduleCompletion();
            }
        }
    };

    public SphericalVideoPlayer(Context context) {
        super(context);
    }

    public SphericalVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (status == NOT_READY) {
            setStatus(STAND_BY);
        }
    }

    private void setStatus(int newStatus) {
        status = newStatus;
        if (statusListener != null) {
            statusListener.onStatusChanged(newStatus);
        }
    }

    public int getStatus() {
        return status;
    }

    public int getMode() {
        return status;
    }

    public void setPlayerStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public void setAdditionalButtonCallback(PlayerControlListener listener) {
        controlListener = listener;
    }

    public void setOnClickListener(OnTapListener listener) {
        tapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && tapListener != null) {
            tapListener.onTap(event);
        }
        return true;
    }

    public void initSpherical() {
        if (status == NOT_READY || status == DESTROY) {
            setStatus(STAND_BY);
        }
    }

    public void setPlayerMode(int mode) {
        playerMode = mode;
    }

    public void setViewMode(int mode) {
        viewMode = mode;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setVideoFilePath(String path) {
        videoPath = path;
        durationMs = -1;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            // not a readable video: it plays on without an end
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing held
            }
        }
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (playing && playerMode == 1 && durationMs > 0) {
            handler.postDelayed(completion, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    public void setIsShowThumbNail(boolean show) {
        showThumbnail = show;
    }

    public void setViewType(int viewType) {
        parameter.viewType = viewType;
        invalidate();
    }

    public void changeViewType(int viewType, boolean animate) {
        setViewType(viewType);
    }

    public void setInteractiveMode(int mode) {
        parameter.interactiveMode = mode;
    }

    /** mode: 1 gyro, 2 drag (kept in the parameter as 3 gyro, 1 drag, as setInteractiveMode takes it). */
    public void changeInteractiveMode(int mode, boolean animate) {
        setInteractiveMode(mode == 1 ? 3 : 1);
    }

    public int getInteractiveMode() {
        return parameter.interactiveMode;
    }

    public void setSphericalParameter(SphericalParameter p) {
        parameter = p;
    }

    public SphericalParameter getSphericalParameter() {
        return parameter;
    }

    public float getLandscapeFovy() {
        return parameter.fieldOfView;
    }

    public void setLocked(boolean lock) {
        locked = lock;
    }

    public void setVrEnabled(boolean enabled) {
        vrEnabled = enabled;
        invalidate();
    }

    public void showControls(boolean show) {
        controlsShown = show;
    }

    public void setMediaControllerHide(boolean hide) {
        controllerHidden = hide;
    }

    /** Starts showing frames (live view or photo); -1 when the player is released. */
    public int play() {
        if (status == DESTROY) {
            return -1;
        }
        positionMs = 0;
        start();
        return 0;
    }

    public void startPlayer() {
        play();
    }

    public void start() {
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        setStatus(PLAY_READY);
        scheduleCompletion();
    }

    public void pause() {
        positionMs = getCurrentPosition();
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getCurrentPosition() {
        return (int) (playing ? positionMs + SystemClock.uptimeMillis() - startedAt : positionMs);
    }

    public void seekTo(int ms) {
        positionMs = ms;
        startedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
    }

    public void setSeekBarProgress(int ms) {
        seekTo(ms);
    }

    public void refreshPlayButton() {
        invalidate();
    }

    public void stop() {
        positionMs = getCurrentPosition();
        playing = false;
        setStatus(STOP);
    }

    public void stopPlayback() {
        stop();
    }

    public void release() {
        playing = false;
        frame = null;
        setStatus(DESTROY);
    }

    public void releasePlayer() {
        release();
    }

    public void destroy() {
        release();
    }

    public void reset() {
        frame = null;
        positionMs = 0;
        playing = false;
        setStatus(STAND_BY);
    }

    public void clearSurface() {
        frame = null;
        invalidate();
    }

    /** Shows bitmap as the current frame. */
    public void updateFrame(Bitmap bitmap, int rotation, boolean refresh) {
        frame = bitmap;
        if (refresh) {
            postInvalidate();
        }
    }

    /** Takes one encoded live-view frame (H.264); the stand-in keeps it as the current frame's data. */
    public void drawFrame(byte[] data, int size, long timestamp) {
        framesDrawn++;
        if (data == null) {
            return;
        }
        lastFrameData = java.util.Arrays.copyOf(data, size);
        lastFrameTimestamp = timestamp;
        postInvalidate();
    }

    /** The live-view frames it was given since it was created. */
    public long getFramesDrawn() {
        return framesDrawn;
    }

    /** The frame on screen, or null before the first. */
    public Bitmap getBitmap() {
        return frame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame != null && !frame.isRecycled()) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
