/*
 * Robolectric tests for GalleryAdapter, the adapter that turns gallery items into list rows. The
 * first test writes real JPEGs and indexes them through the app. It then loads a MediaList from
 * the app's database, flattens its day groups into GalleryItems and lays out a ListView, checking
 * the row count, the order and the sizes. The second test calls getView directly to check that a
 * row shows its item's thumbnail and selection mark, and that a recycled row drops both.
 */
package ui_Controller.CustomWidget.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenrotor.mini.R;
import GeneralFunction.media.MediaList;
import ui_Controller.ui_StartMode.UI_ModeMain;

@RunWith(RobolectricTestRunner.class)
public class GalleryAdapterTest {

    /**
     * TemporaryFolder gives each test a fresh directory that is deleted afterwards, so photos from
     * one test never reach the next test's index.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A photo of the given size taken on the given day, put in the app's media index. */
    private File photo(UI_ModeMain app, String name, int width, int height, int day) throws Exception {
        File f = tmp.newFile(name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", f);
        // Sets the modified time to whole days since the epoch; day 2 gives 2 × 86400000 =
        // 172800000 ms. The two photos therefore fall on different days, and the newer one has the
        // larger time.
        f.setLastModified(day * 86400000L);
        app.indexMediaFile(f.getPath(), 0);
        return f;
    }

    @Test
    public void listViewShowsOneRowPerIndexedPhoto() throws Exception {
        UI_ModeMain app = (UI_ModeMain) RuntimeEnvironment.getApplication();
        File older = photo(app, "IMG_1.jpg", 64, 32, 1);
        File newer = photo(app, "IMG_2.jpg", 48, 16, 2);
        MediaList list = new MediaList();
        // Must run after both photo calls, because the list reads the rows that indexMediaFile has
        // already added to the session's database.
        list.load(app.appState.sessionState.mediaInfo.getDatabase(), app.appState.sessionState.phoneBuffer);

        GalleryAdapter adapter = new GalleryAdapter(app, 120, 60);
        adapter.items = new ArrayList<>();
        // The loop stops at the first empty group, so it assumes groups run without gaps from 0.
        // With one photo on each of two days, groups 0 and 1 hold one item each and group 2 is
        // empty, giving two items.
        for (int day = 0; !list.getFileGroup(day).items.isEmpty(); day++) {
            for (int i = 0; i < list.getFileGroup(day).items.size(); i++) {
                adapter.items.add(new GalleryItem(list, day, i));
            }
        }
        ListView listView = new ListView(app);
        listView.setAdapter(adapter);
        // The ListView creates child rows only during layout, so it needs an exact 480×800 measure
        // and layout before getChildCount can report the two rows.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);
        assertEquals(2, listView.getChildCount());

        // newest first, one day each
        assertEquals(newer.getPath(), adapter.getItemAt(0).getPath());
        assertEquals(48, adapter.getItemAt(0).getWidth());
        assertEquals(16, adapter.getItemAt(0).getHeight());
        assertEquals(older.getPath(), adapter.getItemAt(1).getPath());
        assertEquals(64, adapter.getItemAt(1).getWidth());
        assertEquals(32, adapter.getItemAt(1).getHeight());
    }

    @Test
    public void aRowShowsItsItemsThumbnailAndSelection() {
        GalleryAdapter adapter = new GalleryAdapter(RuntimeEnvironment.getApplication(), 120, 60);
        adapter.items = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // The items sit over an empty MediaList; only the thumbnail and selection set on them
            // below matter to getView.
            adapter.items.add(new GalleryItem(new MediaList(), 0, i));
        }
        Bitmap thumbnail = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        adapter.items.get(0).setThumbnail(thumbnail);
        adapter.items.get(0).setSelected(true);
        ListView listView = new ListView(RuntimeEnvironment.getApplication());
        // A null convertView makes the adapter inflate a new row for position 0.
        View row = adapter.getView(0, null, listView);
        ImageView image = row.findViewById(R.id.IV_listViewImage);
        assertSame(thumbnail, ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, row.findViewById(R.id.IV_FocusIcon).getVisibility());

        // recycled for the second item (no thumbnail, not selected): nothing of the first is left
        assertSame(row, adapter.getView(1, row, listView));
        // image still points at the ImageView inside the reused row, so it now reflects what was
        // bound for item 1.
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.IV_FocusIcon).getVisibility());
    }
}
