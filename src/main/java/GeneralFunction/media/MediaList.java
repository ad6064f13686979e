package GeneralFunction.media;

import GeneralFunction.file.FileGroup;
import GeneralFunction.file.FileUtil;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The files one gallery tab shows, newest first, grouped by day (the grid's date headers). The
 * grid and the viewer read it by position; a position out of range reads as empty (null, 0, -1,
 * false).
 */
public class MediaList {

    /** One row of the media table. */
    static class Row {
        String name;
        String dir;
        long size;
        int type;
        int width, height;
        long date;
        int itemIndex;
        int folderIndex;
        boolean optimized, localFile, uploaded, cameraFile, valid, supported;
        int group;
    }

    private ArrayList<Row> rows = new ArrayList<Row>();
    private final ArrayList<FileGroup> groups = new ArrayList<FileGroup>();

    /** Reads the buffer's tab (phone, SD card or album) from the media database. */
    public void load(SQLiteDatabase db, MediaBuffer buffer) {
        load(db, buffer, -1);
        buffer.rows.clear();
        buffer.rows.addAll(rows);
    }

    /** Reads the buffer's tab, only the files of one type (-1: every type). */
    public void load(SQLiteDatabase db, MediaBuffer buffer, int fileType) {
        ArrayList<Row> loaded = new ArrayList<Row>();
        Cursor c = MediaInfo.queryRows(db, buffer.storage, fileType);
        try {
            while (c.moveToNext()) {
                Row r = new Row();
                r.name = c.getString(c.getColumnIndexOrThrow("FileName"));
                r.dir = c.getString(c.getColumnIndexOrThrow("FileDir"));
                r.size = c.getLong(c.getColumnIndexOrThrow("FileSize"));
                r.type = c.getInt(c.getColumnIndexOrThrow("FileType"));
                r.width = c.getInt(c.getColumnIndexOrThrow("Width"));
                r.height = c.getInt(c.getColumnIndexOrThrow("Height"));
                r.date = c.getLong(c.getColumnIndexOrThrow("DateTaken"));
                r.itemIndex = c.getInt(c.getColumnIndexOrThrow("ItemIndex"));
                r.folderIndex = c.getInt(c.getColumnIndexOrThrow("FolderIndex"));
                r.optimized = c.getInt(c.getColumnIndexOrThrow("Optimized")) != 0;
                r.localFile = c.getInt(c.getColumnIndexOrThrow("LocalFile")) != 0;
                r.uploaded = c.getInt(c.getColumnIndexOrThrow("Uploaded")) != 0;
                r.cameraFile = c.getInt(c.getColumnIndexOrThrow("CameraFile")) != 0;
                r.valid = c.getInt(c.getColumnIndexOrThrow("Valid")) != 0;
                r.supported = c.getInt(c.getColumnIndexOrThrow("Supported")) != 0;
                loaded.add(r);
            }
        } finally {
            c.close();
        }
        rows = loaded;
        groupByDay();
    }

    /** Rows come sorted newest first, so each day's files are adjacent. */
    private void groupByDay() {
        groups.clear();
        Calendar cal = Calendar.getInstance();
        FileGroup group = null;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            long day = 0;
            if (r.date != 0) {
                cal.setTimeInMillis(r.date);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                day = cal.getTimeInMillis();
            }
            if (group == null || group.date != day) {
                group = new FileGroup();
                group.date = day;
                group.type = r.type;
                groups.add(group);
            } else if (group.type != r.type) {
                group.type = -1;
            }
            group.items.add(i);
            r.group = groups.size() - 1;
        }
    }

    private Row row(int index) {
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    /** The list position of the item-th file of date header group (FileGroup.items); -1 for none. */
    private int position(int group, int item) {
        FileGroup g = getFileGroup(group);
        return item >= 0 && item < g.items.size() ? g.items.get(item) : -1;
    }

    public String getPath(int group, int item) {
        return getFilePath(position(group, item));
    }

    public int getType(int group, int item) {
        return getFileType(position(group, item));
    }

    /** The size in pixels the media table holds for the item (0 when unknown). */
    public int getWidth(int group, int item) {
        Row r = row(position(group, item));
        return r == null ? 0 : r.width;
    }

    public int getHeight(int group, int item) {
        Row r = row(position(group, item));
        return r == null ? 0 : r.height;
    }

    public int getItemCount() {
        return rows.size();
    }

    public String getFilePath(int index) {
        Row r = row(index);
        return r == null ? null : r.dir + r.name;
    }

    public String getFileName(int index) {
        Row r = row(index);
        return r == null ? null : r.name;
    }

    public long getFileSize(int index) {
        Row r = row(index);
        return r == null ? 0 : r.size;
    }

    /** 0 photo, 1 video, 6 animation; -1 when there is no such item. */
    public int getFileType(int index) {
        Row r = row(index);
        return r == null ? -1 : r.type;
    }

    public boolean isVideo(int index) {
        return getFileType(index) == 1;
    }

    /** A video's thumbnail file; a photo is its own thumbnail. */
    public String getThumbnailPath(int index) {
        String path = getFilePath(index);
        if (path == null || !isVideo(index)) {
            return path;
        }
        return FileUtil.getThumbnailPath(path);
    }

    /** Capture time in milliseconds, 0 for the samples that carry none. */
    public long getDate(int index) {
        Row r = row(index);
        return r == null ? 0 : r.date;
    }

    public boolean isOptimized(int index) {
        Row r = row(index);
        return r != null && r.optimized;
    }

    public boolean isLocalFile(int index) {
        Row r = row(index);
        return r != null && r.localFile;
    }

    public boolean isUploaded(int index) {
        Row r = row(index);
        return r != null && r.uploaded;
    }

    public boolean isCameraFile(int index) {
        Row r = row(index);
        return r != null && r.cameraFile;
    }

    public boolean isValid(int index) {
        Row r = row(index);
        return r != null && r.valid;
    }

    public boolean isSupported(int index) {
        Row r = row(index);
        return r != null && r.supported;
    }

    /** The item's folder index: with getItemIndex, its key in the media database. */
    public int getGroupId(int index) {
        Row r = row(index);
        return r == null ? -1 : r.folderIndex;
    }

    public int getItemIndex(int index) {
        Row r = row(index);
        return r == null ? -1 : r.itemIndex;
    }

    /** The number of the day (date header) an item belongs to, -1 for none. */
    public int getHeaderIndex(int index) {
        Row r = row(index);
        return r == null ? -1 : r.group;
    }

    /** The files of one day, by header number. */
    public FileGroup getFileGroup(int header) {
        return header >= 0 && header < groups.size() ? groups.get(header) : new FileGroup();
    }
}
