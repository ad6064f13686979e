/*
 * load builds three ImageViews inside the scroller, routes its swipes to swipe(), and calls
 * setPosition. setPosition keeps only images within one place of the current item, binds the pages
 * to position-1, position and position+1, and requests those three. request decodes on a single
 * worker thread and posts the result to the main thread, where a generation counter and the
 * scroller's tag drop stale results. cancel and onActivityPause stop the worker, and
 * onActivityResume reloads the current item. Call load first, since most methods do nothing while
 * params is null.
 */
package ui_Controller.ui_Gallery;

import GeneralFunction.Logger;
import GeneralFunction.Player.player.SphericalVideoPlayer;
import GeneralFunction.file.FileUtil;
import GeneralFunction.media.MediaList;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ui_Controller.CustomWidget.SingleHorizontalScrollView.SingleHorizontalScrollView;

/**
 * The swipe viewer's images: decodes the full image of the current item and its neighbours on a
 * worker thread, shows them as the three pages of the scroller, and reports on the main thread: the
 * current item's image is loaded (MainImageLoadListener), the user swiped to another item
 * (CurrentImageListener). Only the current item and its neighbours are kept in memory.
 */
public class GalleryDisplay {

    private static final String TAG = "GalleryDisplay";
    /** Widest decoded image; a 5760 px 360 photo is decoded at 1440 px. */
    private static final int MAX_WIDTH = 2048;

    public interface CurrentImageListener {
        void onCurrentImgChanged(int curIdx, Bitmap bgOld);
    }

    public interface MainImageLoadListener {
        void onMainImageLoadDone(int imgId, Bitmap bg);
    }

    public static class ImageParams {
        public int screenWidth;
        public int screenHeight;
        public SingleHorizontalScrollView scroller;
        public SphericalVideoPlayer videoPlayer;
        public MediaList settings;
        public CurrentImageListener currentImageListener;
        public MainImageLoadListener mainImageLoadListener;
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * When set, the pages are built with the activity as their context instead of the
     * constructor's.
     */
    private Activity activity = null;
    /**
     * Created on first need by request and set to null by cancel, so the first request after a
     * cancel starts a fresh thread.
     */
    private ExecutorService worker = null;
    private ImageParams params = null;
    /**
     * Stays -1 until setPosition. onActivityResume reloads only when it is 0 or more.
     */
    private int position = -1;
    private int textHeight = 0;
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private boolean paused = false;
    /** Raised by cancel(): results of loads started before it are dropped. */
    private int generation = 0;
    /**
     * Decoded bitmaps by item index. request stores only indexes within one of position and
     * setPosition prunes the rest, so at most three remain.
     */
    private final SparseArray<Bitmap> loaded = new SparseArray<Bitmap>();
    /**
     * Indexes queued or decoding, so one index is never decoded twice at once. cancel clears it.
     */
    private final Set<Integer> pending = new HashSet<Integer>();
    /**
     * Page 0 shows the previous item, page 1 the current one and page 2 the next.
     */
    private ImageView[] pages = null;

    public GalleryDisplay(Context context) {
        this.context = context;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    /** Shows item position in the scroller (its pages textHeight px short of the screen) and loads it. */
    public void load(ImageParams params, int position, int textHeight) {
        this.params = params;
        this.textHeight = textHeight;
        // The scroller belongs to the newest display: an older one's late results are dropped.
        params.scroller.setTag(this);
        buildPages();
        params.scroller.setSwipeListener(new SingleHorizontalScrollView.SwipeListener() {
            @Override
            public void onSwipe(int direction) {
                swipe(direction);
            }
        });
        setPosition(position);
    }

    private void buildPages() {
        Context ctx = activity != null ? activity : context;
        // A HorizontalScrollView takes only one direct child, so the old strip is removed before
        // the new one is added.
        params.scroller.removeAllViews();
        LinearLayout strip = new LinearLayout(ctx);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        pages = new ImageView[3];
        for (int i = 0; i < 3; i++) {
            pages[i] = new ImageView(ctx);
            pages[i].setScaleType(scaleType());
            pages[i].setBackgroundColor(Color.BLACK);
            // Each page is one screen wide and textHeight shorter than the screen. For example,
            // 1080x1920 with textHeight 120 gives 1080x1800 pages.
            strip.addView(pages[i], new LinearLayout.LayoutParams(params.screenWidth,
                    params.screenHeight - textHeight));
        }
        params.scroller.addView(strip);
    }

    /** Makes position the current item: shows it and its neighbours, loading what is missing. */
    public void setPosition(int position) {
        this.position = position;
        // Walks backwards so that removeAt doesn't shift entries not yet checked. For example,
        // moving to 5 keeps 4, 5 and 6.
        for (int i = loaded.size() - 1; i >= 0; i--) {
            if (Math.abs(loaded.keyAt(i) - position) > 1) {
                loaded.removeAt(i);
            }
        }
        showPages();
        // The current item is queued before its neighbours, and the single worker runs tasks in
        // order, so it is decoded first.
        request(position);
        // Out-of-range neighbours are skipped, so at item 0 the left page stays empty.
        preload(position - 1);
        preload(position + 1);
    }

    private void swipe(int direction) {
        int next = position + direction;
        // A swipe past either end is ignored: the scroller has already sprung back, and the item
        // stays the same.
        if (params == null || next < 0 || next >= params.settings.getItemCount()) {
            return;
        }
        // Read before setPosition, which keeps this entry because the old position stays within
        // one of the new one. It may be null if the image never loaded.
        Bitmap old = loaded.get(position);
        setPosition(next);
        if (params.currentImageListener != null) {
            params.currentImageListener.onCurrentImgChanged(next, old);
        }
    }

    private void showPages() {
        if (pages == null) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            // An index that is out of range or not yet loaded gives null, which leaves a black
            // page.
            pages[i].setImageBitmap(loaded.get(position - 1 + i));
        }
    }

    /** Loads an item's image ahead (no report). */
    public void preload(int index) {
        if (params != null && index >= 0 && index < params.settings.getItemCount()) {
            request(index);
        }
    }

    /** Loads the item's image again (its file changed). */
    public void refresh(int index) {
        // Dropping the bitmap first makes request decode again instead of reporting the old image.
        loaded.remove(index);
        request(index);
    }

    public boolean isLoaded(int index) {
        return loaded.get(index) != null;
    }

    /** Drops the loads under way. */
    public void cancel() {
        // Raising the generation makes every post still queued from older loads return without
        // effect.
        generation++;
        pending.clear();
        if (worker != null) {
            // shutdownNow interrupts the decoding thread. Nulling the field lets request build a
            // new executor.
            worker.shutdownNow();
            worker = null;
        }
    }

    public void onActivityPause() {
        // Set before cancel so that no request can start while paused.
        paused = true;
        cancel();
    }

    public void onActivityResume() {
        paused = false;
        if (params != null && position >= 0) {
            setPosition(position);
        }
    }

    public void setScreenSize(int width, int height) {
        if (params == null) {
            return;
        }
        params.screenWidth = width;
        params.screenHeight = height;
        for (int i = 0; pages != null && i < 3; i++) {
            // Only the page sizes change. Bitmaps already decoded are kept.
            pages[i].setLayoutParams(new LinearLayout.LayoutParams(width, height - textHeight));
        }
    }

    /** Configuration.ORIENTATION_PORTRAIT shows the whole image; _LANDSCAPE fills the screen with it. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        for (int i = 0; pages != null && i < 3; i++) {
            pages[i].setScaleType(scaleType());
        }
    }

    private ImageView.ScaleType scaleType() {
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? ImageView.ScaleType.CENTER_CROP
                : ImageView.ScaleType.FIT_CENTER;
    }

    private void request(final int index) {
        if (params == null || paused || index < 0 || index >= params.settings.getItemCount()) {
            return;
        }
        // An already-loaded item is reported at once, on the caller's thread, with no new decode.
        Bitmap done = loaded.get(index);
        if (done != null) {
            report(index, done);
            return;
        }
        if (!pending.add(index)) {
            return;
        }
        final String path = params.settings.getFilePath(index);
        final boolean video = params.settings.isVideo(index);
        final String thumbnail = params.settings.getThumbnailPath(index);
        // The generation at queue time, compared on the main thread when the result arrives.
        final int gen = generation;
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path, video, thumbnail);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation || params.scroller.getTag() != GalleryDisplay.this) {
                            return;
                        }
                        pending.remove(index);
                        if (bitmap == null) {
                            Logger.log(TAG, "can't decode " + path, 1);
                        } else if (Math.abs(index - position) <= 1) {
                            loaded.put(index, bitmap);
                            showPages();
                        }
                        // Reported even when null, so the listener learns that the current file
                        // couldn't be read. report ignores indexes other than the current one.
                        report(index, bitmap);
                    }
                });
            }
        });
    }

    /** Reports the current item's image (null when its file can't be read). */
    private void report(int index, Bitmap bitmap) {
        // Only the current index reaches the listener, so neighbour preloads stay silent.
        if (index == position && params.mainImageLoadListener != null) {
            params.mainImageLoadListener.onMainImageLoadDone(index, bitmap);
        }
    }

    private static Bitmap decode(String path, boolean video, String thumbnail) {
        // A missing file gives null, which request logs and reports.
        if (path == null || !new File(path).exists()) {
            return null;
        }
        if (!video) {
            return FileUtil.decodeSampled(path, MAX_WIDTH);
        }
        // A video shows its saved frame when one exists. Otherwise a full-screen frame is taken
        // from the video itself.
        if (thumbnail != null && new File(thumbnail).exists()) {
            return BitmapFactory.decodeFile(thumbnail);
        }
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
    }
}
