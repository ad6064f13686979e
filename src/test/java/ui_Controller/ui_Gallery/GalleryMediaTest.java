/*
 * Tests ThumbnailGridAdapter and GalleryDisplay against a MediaInfo database filled directly with
 * two photo rows: the newer one is backed by a real JPEG, the older has no file on disk. setUp
 * builds the database, inserts both rows and loads the shared MediaList once, and tearDown closes
 * the database. Both adapters do their work on worker threads and report back through callbacks.
 * Each test records the callback arguments in lists, and waitFor sleeps and drains the main looper
 * until enough entries arrive.
 */
package ui_Controller.ui_Gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import GeneralFunction.media.MediaInfo;
import GeneralFunction.media.MediaList;
import ui_Controller.CustomWidget.GridConfig;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.SingleHorizontalScrollView;
import ui_Controller.CustomWidget.grid.adapter.ThumbnailGridAdapter;
import ui_Controller.state.SessionState;

/** The grid's thumbnails and the viewer's images, made from real files on workers. */
@RunWith(RobolectricTestRunner.class)
public class GalleryMediaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context activity;
    private MediaInfo db;
    private final MediaList list = new MediaList();
    private File dir;

    @Before
    public void setUp() throws Exception {
        activity = RuntimeEnvironment.getApplication();
        // Each test gets its own MediaInfo over the application context, closed again in tearDown.
        db = new MediaInfo(activity);
        dir = tmp.newFolder("DCIM");
        // newest first: IMG_2 (present), IMG_1 (missing on disk)
        photo("IMG_1.jpg", 1, false);
        photo("IMG_2.jpg", 2, true);
        // Loaded once, after both inserts, using a fresh SessionState's phone buffer. The list is
        // ordered newest first, so position 0 is IMG_2 and position 1 is IMG_1.
        list.load(db.getDatabase(), new SessionState().phoneBuffer);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Writes a 64×32 JPEG only when onDisk is true, but inserts a row either way. For the missing
     * file, f.length() is 0 because File.length returns 0 for a file that does not exist.
     */
    private void photo(String name, int day, boolean onDisk) throws Exception {
        File f = new File(dir, name);
        if (onDisk) {
            Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }
        // The folder is passed with a trailing slash, and db.getCount() + 1 gives each new row the
        // next number. The time is in whole days, as in the file names' order: day 2 sorts before
        // day 1.
        db.insertFile(name, dir.getPath() + "/", f.length(), 0, 1, 64, 32, 0L, day * 86400000L, 0L,
                db.getCount() + 1, 0, false, false, false, false, false, true, true, false, false);
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, about five seconds. On timeout it returns without
     * failing and leaves the assertions that follow to report the problem.
     */
    private static void waitFor(List<?> events, int count) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
            // Results posted from worker threads sit in Robolectric's paused main looper until it
            // is idled, so the callbacks run only here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void gridMakesThumbnailsAndRestrictsAMissingFile() throws Exception {
        GridConfig.Builder b = new GridConfig.Builder();
        // Thumbnails go to a folder under the temporary root, so the test can check that they were
        // written, and they are discarded afterwards.
        b.thumbnailDirectory = tmp.newFolder("thumbs").getPath() + "/";
        b.threadCount = 2;
        ThumbnailGridAdapter<MediaList> adapter = new ThumbnailGridAdapter<>(activity, list, 100, 0, true, new GridConfig(b));
        final List<Integer> errors = new ArrayList<>();
        final List<Boolean> done = new ArrayList<>();
        adapter.setLoadCallback(new ThumbnailGridAdapter.LoadCallback() {
            public void onLoadDone() { done.add(true); }
            public void onLoadError(int position) { errors.add(position); }
        });
        // Requesting both views with a null parent starts thumbnail loads for positions 0 and 1.
        adapter.getView(0, null, null);
        adapter.getView(1, null, null);
        // Waits for a single onLoadDone; the error for the missing file is expected to be recorded
        // by then.
        waitFor(done, 1);

        // Position 1 is the older IMG_1, which has no file, so it is the only error, and it marks
        // that item as share-restricted.
        assertEquals(List.of(1), errors);
        assertTrue(adapter.isShareRestricted(1));
        assertFalse(adapter.isShareRestricted(0));
        assertTrue(new File(b.thumbnailDirectory + "IMG_2.jpg").exists());
        // The two rows fall on different days, so they get different header ids.
        assertTrue(adapter.getHeaderId(0) != adapter.getHeaderId(1));

        adapter.setChecked(0, true);
        // Checking the same position twice still counts one selection.
        adapter.setChecked(0, true);
        assertEquals(1, adapter.getSelectedCount());
        // resetChecks(true, true) checks every item here, so both the present and the missing
        // photo count.
        adapter.resetChecks(true, true);
        assertEquals(2, adapter.getSelectedCount());
        assertTrue(adapter.isItemChecked(1));
        adapter.release();
    }

    @Test
    public void viewerReportsTheCurrentImageAndSwipes() throws Exception {
        GalleryDisplay.ImageParams params = new GalleryDisplay.ImageParams();
        // The 320×480 screen matches the size swipe lays the scroller out at.
        params.screenWidth = 320;
        params.screenHeight = 480;
        params.scroller = new SingleHorizontalScrollView(activity);
        params.settings = list;
        final List<Integer> loaded = new ArrayList<>();
        final List<Bitmap> bitmaps = new ArrayList<>();
        final List<Integer> current = new ArrayList<>();
        params.mainImageLoadListener = new GalleryDisplay.MainImageLoadListener() {
            public void onMainImageLoadDone(int imgId, Bitmap bg) { loaded.add(imgId); bitmaps.add(bg); }
        };
        params.currentImageListener = new GalleryDisplay.CurrentImageListener() {
            public void onCurrentImgChanged(int curIdx, Bitmap bgOld) { current.add(curIdx); }
        };
        GalleryDisplay display = new GalleryDisplay(activity);
        // Starts the viewer at index 0, the newest photo, which exists on disk and so loads a
        // bitmap.
        display.load(params, 0, 0);
        waitFor(loaded, 1);
        assertEquals(List.of(0), loaded);
        assertNotNull(bitmaps.get(0));
        assertTrue(display.isLoaded(0));

        // swiping on to the missing photo: the move is reported and its load reports no image
        swipe(params.scroller, -200);
        waitFor(loaded, 2);
        assertEquals(List.of(1), current);
        assertEquals(Integer.valueOf(1), loaded.get(1));
        // The missing file's load still calls back, but with a null bitmap, and the display does
        // not count it as loaded.
        assertEquals(null, bitmaps.get(1));
        assertFalse(display.isLoaded(1));
    }

    private static void swipe(SingleHorizontalScrollView view, float dx) {
        // The view is laid out first so the touch points fall inside it. Only DOWN and UP events
        // are sent, 50 ms apart, with no MOVE events between them.
        view.layout(0, 0, 320, 480);
        long t = android.os.SystemClock.uptimeMillis();
        view.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 250, 10, 0));
        view.onTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 250 + dx, 10, 0));
    }
}
