/*
 * Exercises the MediaInfo database under Robolectric. Rows are inserted the way a gallery scan
 * would write them. They are then read back through column-range queries, deletes, flag updates
 * and record updates, and through MediaList and EntryList, which load from the same database using
 * the buffers of one SessionState. Each test gets a fresh database in setUp and closes it in
 * tearDown, so rows never carry over between tests. The checks cover keeping phone, card and album
 * rows apart, grouping by day with the newest first, and first and last file lookups per folder.
 */
package GeneralFunction.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import GeneralFunction.entries.EntryList;
import GeneralFunction.file.FileGroup;
import ui_Controller.state.SessionState;

@RunWith(RobolectricTestRunner.class)
public class MediaInfoTest {

    private MediaInfo db;
    private final SessionState session = new SessionState();

    @Before
    public void setUp() {
        db = new MediaInfo(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * clear() zeroes the minutes, seconds and milliseconds, so calls with equal arguments give
     * equal values, and every value falls in the same month and year in local time.
     */
    private static long at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MAY, day, hour, 0, 0);
        return c.getTimeInMillis();
    }

    /** A row as the gallery scan writes it: a camera file of the phone or the card, or an album file. */
    private void add(String name, String dir, long size, int type, long taken, boolean sd, boolean album) {
        // The row index is the current row count plus one. After one of two rows is deleted, this
        // repeats the index of the row that remains, and newIndexAfterDeleteFlagsOnlyTheNewRow
        // relies on that case.
        int index = db.getCount() + 1;
        // The taken time is passed for both time arguments. The last four arguments are !album,
        // !album, sd and album, so an album row has the first two cleared.
        db.insertFile(name, dir, size, type, 1, 3840, 1920, 0L, taken, taken, index, 0,
                false, false, false, false, false, !album, !album, sd, album);
    }

    @Test
    public void storageQueriesKeepPhoneCardAndAlbumApart() {
        add("IMG_1.jpg", "/phone/DCIM/Sample Cam/", 10, 0, at(1, 9), false, false);
        add("IMG_2.jpg", "/card/DCIM/Madv Mini/", 20, 0, at(1, 9), true, false);
        add("IMG_3.jpg", "/phone/DCIM/Sample Cam_Edit/", 30, 0, at(1, 9), false, true);

        // Storage queries split rows by the sd flag and leave album rows out, so the phone query
        // returns only IMG_1 and the card query returns only IMG_2's size. getColumnRange covers
        // all three rows in insertion order, so starting at offset 1 gives the second and third
        // rows.
        assertEquals(Arrays.asList("IMG_1.jpg"), db.getColumnRangeForStorage("FileName", false, 0, 499));
        assertEquals(Arrays.asList("20"), db.getColumnRangeForStorage("FileSize", true, 0, 499));
        assertEquals(3, db.getColumnRange("FileName", 0, 499).size());
        assertEquals(Arrays.asList("IMG_2.jpg", "IMG_3.jpg"), db.getColumnRange("FileName", 1, 2));

        MediaList album = new MediaList();
        // The album buffer selects only the album row, and the list builds its path as the
        // directory followed by the name.
        album.load(db.getDatabase(), session.albumBuffer);
        assertEquals(1, album.getItemCount());
        assertEquals("/phone/DCIM/Sample Cam_Edit/IMG_3.jpg", album.getFilePath(0));
    }

    @Test
    public void deleteNeedsNameAndSize() {
        add("VID_1.mp4", "/phone/DCIM/Sample Cam/", 500, 1, at(2, 9), false, false);
        // Deletion matches both the name and the size string, so a wrong size removes nothing.
        db.deleteFile("VID_1.mp4", "501");
        assertEquals(1, db.getColumnRange("FileName", 0, 499).size());
        db.deleteFile("VID_1.mp4", "500");
        assertTrue(db.getColumnRange("FileName", 0, 499).isEmpty());
    }

    @Test
    public void newIndexAfterDeleteFlagsOnlyTheNewRow() {
        add("IMG_1.jpg", "/p/", 1, 0, at(1, 9), false, false);
        add("IMG_2.jpg", "/p/", 2, 0, at(1, 10), false, false);
        db.deleteFile("IMG_1.jpg", "1");
        int index = db.getCount() + 1;
        add("IMG_3.jpg", "/p/", 3, 0, at(1, 11), false, false);
        // IMG_2 and IMG_3 now carry the same index, 2. The assertions require that only IMG_3,
        // which is first in the newest-first list, gets the flag.
        db.setFlag(index, 0, true);

        MediaList list = new MediaList();
        list.load(db.getDatabase(), session.phoneBuffer);
        assertEquals("IMG_3.jpg", list.getFileName(0));
        assertTrue(list.isOptimized(0));
        assertFalse(list.isOptimized(1));
    }

    @Test
    public void listGroupsByDayNewestFirstSamplesLast() {
        add("IMG_a.jpg", "/p/", 1, 0, at(3, 8), false, false);
        // A zero taken time: this row must sort after every dated row, in a group whose date is 0.
        add("Mini360_Photo.jpg", "/p/", 2, 0, 0L, false, false);
        add("VID_b.mp4", "/p/", 3, 1, at(5, 20), false, false);
        add("IMG_c.jpg", "/p/", 4, 0, at(3, 22), false, false);

        MediaList list = new MediaList();
        list.load(db.getDatabase(), session.phoneBuffer);
        assertEquals(Arrays.asList("VID_b.mp4", "IMG_c.jpg", "IMG_a.jpg", "Mini360_Photo.jpg"),
                Arrays.asList(list.getFileName(0), list.getFileName(1), list.getFileName(2), list.getFileName(3)));
        // getHeaderIndex maps an item position to its group. The undated item 3 is in group 2, and
        // items 1 and 2 share the day-3 group, whose items list holds those positions. Type 0
        // there matches two photos, and a position past the last item gives file type -1.
        assertEquals(2, list.getHeaderIndex(3));
        FileGroup day3 = list.getFileGroup(list.getHeaderIndex(1));
        assertEquals(Arrays.asList(1, 2), day3.items);
        assertEquals(0, day3.type);
        assertEquals(list.getHeaderIndex(1), list.getHeaderIndex(2));
        assertEquals(0, list.getFileGroup(list.getHeaderIndex(3)).date);
        assertEquals(-1, list.getFileType(4));

        EntryList videos = new EntryList();
        // Type 1 keeps only video rows, so of the four rows only VID_b remains, with its full
        // path.
        videos.loadEntries(db.getDatabase(), session.phoneBuffer, 1);
        assertEquals(1, videos.size());
        assertEquals("/p/VID_b.mp4", videos.getFullPath(0));
    }

    @Test
    public void movedRecordChangesStorageAndOptimizeUpdatesItsRow() {
        add("IMG_1.jpg", "/phone/DCIM/Sample Cam/", 10, 0, at(1, 9), false, false);
        MediaList phone = new MediaList();
        phone.load(db.getDatabase(), session.phoneBuffer);

        // All three calls locate the row by the group id and item index taken from the phone list.
        // After the reload, the phone list is empty and the card list shows the new directory,
        // with the size and optimized flag set by the two updates.
        db.addFileRecord(phone.getGroupId(0), phone.getItemIndex(0), true, "/card/DCIM/Madv Mini/");
        db.updateOptimized(phone.getGroupId(0), phone.getItemIndex(0), true);
        db.updateFileSize(phone.getGroupId(0), phone.getItemIndex(0), 12);

        phone.load(db.getDatabase(), session.phoneBuffer);
        assertEquals(0, phone.getItemCount());
        MediaList card = new MediaList();
        card.load(db.getDatabase(), session.sdCardBuffer);
        assertEquals("/card/DCIM/Madv Mini/IMG_1.jpg", card.getFilePath(0));
        assertEquals(12, card.getFileSize(0));
        assertTrue(card.isOptimized(0));
    }

    @Test
    public void lastAndFirstFileOfAFolder() {
        // On an empty table the lookup returns null.
        assertNull(db.queryLastFile("Sample Cam", 0));
        add("IMG_1.jpg", "/phone/DCIM/Sample Cam/", 1, 0, at(1, 9), false, false);
        add("VID_2.mp4", "/phone/DCIM/Sample Cam/", 2, 1, at(2, 9), false, false);
        add("IMG_3.jpg", "/phone/DCIM/Sample Cam_Edit/", 3, 0, at(3, 9), false, true);
        add("IMG_4.jpg", "/card/DCIM/Sample Cam/", 4, 0, at(4, 9), true, false);
        // The album row in Sample Cam_Edit and the card row are both newer than VID_2, yet neither
        // counts for storage 0. First and last go by taken time within the matching rows: IMG_1 on
        // day 1 and VID_2 on day 2.
        assertEquals("/phone/DCIM/Sample Cam/VID_2.mp4", db.queryLastFile("Sample Cam", 0));
        assertEquals("/phone/DCIM/Sample Cam/IMG_1.jpg", db.queryFirstFile("Sample Cam", 0));
        assertEquals("/card/DCIM/Sample Cam/IMG_4.jpg", db.queryLastFile("Sample Cam", 1));
    }
}
