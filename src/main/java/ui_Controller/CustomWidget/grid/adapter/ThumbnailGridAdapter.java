/*
 * getView binds a new or recycled cell and shows the bitmap cached under the file's path. On a
 * miss it calls request, which queues makeThumbnail on the worker pool and posts the result back
 * to the main thread. That post updates pending, failed and the cache, then redraws or calls the
 * LoadCallback, and reports onLoadDone when pending empties. Checks are stored per position in a
 * SparseBooleanArray, with a separate running count. Once release has run, the pool is shut, and
 * later requests return at once.
 */
package ui_Controller.CustomWidget.grid.adapter;

import GeneralFunction.Logger;
import GeneralFunction.file.FileUtil;
import GeneralFunction.media.MediaList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrotor.mini.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ui_Controller.CustomWidget.GridConfig;

/**
 * The gallery grid's adapter: one cell per file of the list, under a header per day, with
 * thumbnails made on worker threads (saved in the config's thumbnail folder and kept in memory)
 * and, in selection mode (5), a check mark per cell. A file whose thumbnail can't be made is
 * reported to the LoadCallback and can't be shared.
 */
public class ThumbnailGridAdapter<T extends MediaList> extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private static final String TAG = "ThumbnailGrid";
    /**
     * getView compares mode with this value to show or hide each cell's check view.
     */
    public static final int MODE_SELECT = 5;

    public interface LoadCallback {
        void onLoadDone();

        void onLoadError(int position);
    }

    private final Context context;
    private final T list;
    private final int itemHeight;
    private final boolean showHeaders;
    private final GridConfig config;
    /**
     * Worker results are posted through this handler, so adapter state and views change on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache;
    private ExecutorService workers;
    /**
     * Holds the file paths that are queued or decoding, so the same path isn't queued twice.
     * Clearing it lets release drop results that arrive late.
     */
    private final Set<String> pending = new HashSet<String>();
    /**
     * Keyed by position, not path. request skips these positions until setGalleryMode switches to
     * a different tab.
     */
    private final Set<Integer> failed = new HashSet<Integer>();
    private final SparseBooleanArray checked = new SparseBooleanArray();
    /**
     * Kept beside checked so getSelectedCount needn't scan. setChecked and resetChecks keep it in
     * step, and setCheckedCount overwrites it.
     */
    private int checkedCount = 0;
    private int mode;
    private int galleryMode = 0;
    private LoadCallback loadCallback = null;

    public ThumbnailGridAdapter(Context context, T list, int itemHeight, int mode, boolean showHeaders, GridConfig config) {
        this.context = context;
        this.list = list;
        this.itemHeight = itemHeight;
        this.mode = mode;
        this.showHeaders = showHeaders;
        this.config = config;
        // LruCache rejects a maximum size below 1, hence the clamp. sizeOf makes the budget count
        // bytes: for example, a 500x375 bitmap at 4 bytes per pixel costs 750000 bytes, so the
        // default 4 MiB holds about five.
        cache = new LruCache<String, Bitmap>(Math.max(1, config.cacheSize)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        // newFixedThreadPool throws for fewer than one thread, hence the clamp.
        workers = Executors.newFixedThreadPool(Math.max(1, config.threadCount));
    }

    /** The tab shown (1 phone, 2 SD card, 3 album): a new tab starts with no thumbnails or failures. */
    public void setGalleryMode(int galleryMode) {
        // Only a real tab change clears the cache and the failures. Setting the same tab again
        // just redraws.
        if (this.galleryMode != galleryMode) {
            cache.evictAll();
            failed.clear();
        }
        this.galleryMode = galleryMode;
        notifyDataSetChanged();
    }

    public void setLoadCallback(LoadCallback callback) {
        loadCallback = callback;
    }

    /** 5 shows the check marks (selection); 0 the plain grid. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** Stops the thumbnail work and frees the thumbnails. */
    public void release() {
        // shutdownNow interrupts running work. Clearing pending makes result posts that are
        // already queued return early, so nothing is cached or reported after release.
        workers.shutdownNow();
        pending.clear();
        cache.evictAll();
    }

    public int getSelectedCount() {
        return checkedCount;
    }

    public void setCheckedCount(int count) {
        checkedCount = count;
    }

    public boolean isItemChecked(int position) {
        return checked.get(position);
    }

    public void setChecked(int position, boolean value) {
        // Only a real change moves the count, so checking an already-checked item leaves the count
        // as it is.
        if (checked.get(position) != value) {
            checked.put(position, value);
            checkedCount += value ? 1 : -1;
        }
    }

    /** Checks (or clears) every item; notify redraws the grid. */
    public void resetChecks(boolean value, boolean notify) {
        checked.clear();
        // With value false the loop never runs and everything stays cleared. With true, every
        // position from 0 to getCount()-1 is set.
        for (int i = 0; value && i < getCount(); i++) {
            checked.put(i, true);
        }
        checkedCount = value ? getCount() : 0;
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /** Whether the item's thumbnail failed: its file is missing or unreadable. */
    public boolean isShareRestricted(int position) {
        // True only after a load for this position came back with no bitmap.
        return failed.contains(position);
    }

    @Override
    public int getCount() {
        return list.getItemCount();
    }

    @Override
    public Object getItem(int position) {
        return list.getFilePath(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public long getHeaderId(int position) {
        // With headers off, every item returns 0, so all cells fall under one header.
        return showHeaders ? list.getHeaderIndex(position) : 0;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView header = (TextView) convertView;
        if (header == null) {
            header = new TextView(context);
            header.setTextColor(Color.WHITE);
            header.setBackgroundColor(Color.DKGRAY);
            // For example, itemHeight 200 gives pad 10, and 20 on the left.
            int pad = itemHeight / 20;
            header.setPadding(pad * 2, pad, pad, pad);
        }
        long day = list.getFileGroup(list.getHeaderIndex(position)).date;
        if (!showHeaders) {
            header.setText("");
        } else if (day == 0) {
            header.setText(R.string.media_undated);
        } else {
            header.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(day)));
        }
        return header;
    }

    private static class Cell {
        ImageView image;
        TextView label;
        View check;
        String key;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cell cell;
        // A cell's views are built only when no recycled view is offered. They are kept in a Cell
        // in the tag, so later binds skip the lookup.
        if (convertView == null) {
            FrameLayout frame = new FrameLayout(context);
            frame.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
            frame.setPadding(config.columnSpacing, config.columnSpacing, config.columnSpacing, config.columnSpacing);
            cell = new Cell();
            cell.image = new ImageView(context);
            cell.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.image.setBackgroundColor(Color.BLACK);
            frame.addView(cell.image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            cell.label = new TextView(context);
            cell.label.setTextColor(Color.WHITE);
            cell.label.setBackgroundColor(0x80000000);
            frame.addView(cell.label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            cell.check = new View(context);
            // The check square is a sixth of the row height and at least 1 px. For example, 200
            // gives a 33 px square with 8 px margins.
            int side = Math.max(1, itemHeight / 6);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(side, side, Gravity.TOP | Gravity.END);
            lp.setMargins(side / 4, side / 4, side / 4, side / 4);
            frame.addView(cell.check, lp);
            frame.setTag(cell);
            convertView = frame;
        } else {
            cell = (Cell) convertView.getTag();
        }
        // Every shown property is set again on each bind, because a recycled cell still holds the
        // previous item's state.
        cell.label.setVisibility(config.showLabels ? View.VISIBLE : View.GONE);
        cell.label.setText(list.getFileName(position));
        cell.check.setVisibility(mode == MODE_SELECT ? View.VISIBLE : View.GONE);
        cell.check.setBackgroundColor(isItemChecked(position) ? 0xFFFF8C00 : 0x80C0C0C0);
        // The path is both the cache key and the request key. A null path shows an empty image and
        // queues nothing.
        cell.key = list.getFilePath(position);
        Bitmap bitmap = cell.key == null ? null : cache.get(cell.key);
        cell.image.setImageBitmap(bitmap);
        if (bitmap == null) {
            request(position);
        }
        // Queues thumbnails for the next prefetchCount positions. For example, 2 at position 10
        // queues 11 and 12.
        for (int i = 1; i <= config.prefetchCount; i++) {
            request(position + i);
        }
        return convertView;
    }

    private void request(final int position) {
        final String path = list.getFilePath(position);
        // Skips a position that has no path, a known failure, a cached path, a path already queued
        // (pending.add returns false) or a shut pool. pending.add also records the path as queued.
        if (path == null || failed.contains(position) || cache.get(path) != null || !pending.add(path)
                || workers.isShutdown()) {
            return;
        }
        // The list is read here, on the calling thread, so the worker only ever receives plain
        // values.
        final String name = list.getFileName(position);
        final boolean video = list.isVideo(position);
        final String frame = list.getThumbnailPath(position);
        workers.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = makeThumbnail(path, name, video, frame);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Returns false once release has cleared pending, so a result from before
                        // the release is dropped.
                        if (!pending.remove(path)) {
                            return;
                        }
                        if (bitmap == null) {
                            Logger.log(TAG, "no thumbnail for " + path, 1);
                            // Marks the position so that request won't retry it and
                            // isShareRestricted reports it.
                            failed.add(position);
                            if (loadCallback != null) {
                                loadCallback.onLoadError(position);
                            }
                        } else {
                            if (config.enableCache) {
                                cache.put(path, bitmap);
                            }
                            // The redraw makes getView find the new bitmap in the cache.
                            notifyDataSetChanged();
                        }
                        // onLoadDone fires each time the queue drains, which can happen many times
                        // as the user scrolls.
                        if (pending.isEmpty() && loadCallback != null) {
                            loadCallback.onLoadDone();
                        }
                    }
                });
            }
        });
    }

    /**
     * The saved thumbnail in the thumbnail folder, or one made from the photo (or the video's
     * frame, made first when missing) at most maxFileSize pixels, then saved there.
     */
    private Bitmap makeThumbnail(String path, String name, boolean video, String frame) {
        // A missing source file means failure, even when a saved thumbnail for it exists.
        if (!new File(path).exists()) {
            return null;
        }
        String saved = config.thumbnailDirectory == null ? null : config.thumbnailDirectory + FileUtil.toThumbnailName(name);
        if (saved != null && new File(saved).exists()) {
            // An unreadable saved file falls through to rebuilding, and the rebuilt thumbnail then
            // overwrites it.
            Bitmap bitmap = BitmapFactory.decodeFile(saved);
            if (bitmap != null) {
                return bitmap;
            }
        }
        String source = path;
        if (video) {
            // A video needs its frame file. The frame is made when absent, and if it can't be
            // made, the thumbnail fails.
            if (!new File(frame).exists() && !FileUtil.createThumbnail(path, frame)) {
                return null;
            }
            source = frame;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the size without loading pixels. A size of 0 or less means
        // BitmapFactory can't read the file.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample size until the pixel count fits maxFileSize. For example, 4000x3000
        // against 250000 gives 12000000, 3000000, 750000, then 187500 at sample 8. The long cast
        // keeps the product from overflowing an int.
        while ((long) (options.outWidth / sample) * (options.outHeight / sample) > config.maxFileSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(source, options);
        if (bitmap != null && saved != null) {
            try {
                // The folder is made on demand. A write failure is only logged, and the decoded
                // bitmap is still returned.
                new File(saved).getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(saved);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                Logger.log(TAG, "can't save " + saved + ": " + e, 1);
            }
        }
        return bitmap;
    }
}
