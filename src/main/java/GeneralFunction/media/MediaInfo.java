package GeneralFunction.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The media database: one table of the photos and videos the app knows, on the phone, on the SD
 * card and in the album (edit) folder. A row is keyed by its folder index and item index; the
 * scans pass the item index as count + 1, and getCount() is the highest item index in use, so a
 * new index never lands on a row that is still there.
 */
public class MediaInfo extends SQLiteOpenHelper {

    public static final String DB_NAME = "media.db";
    public static final String TABLE = "media";

    /** Columns of the table, in insertFile's order (after the key). */
    static final String[] COLUMNS = {
            "FileName", "FileDir", "FileSize", "FileType", "Orientation", "Width", "Height",
            "Duration", "DateTaken", "DateModified", "ItemIndex", "FolderIndex",
            "Optimized", "LocalFile", "Uploaded", "CameraFile", "Downloaded",
            "Valid", "Supported", "OnSdCard", "InAlbum" };

    /** setFlag's flag numbers 0..4 name these columns. */
    static final String[] FLAGS = { "Optimized", "LocalFile", "Uploaded", "CameraFile", "Downloaded" };

    public MediaInfo(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " FileName TEXT NOT NULL, FileDir TEXT NOT NULL, FileSize INTEGER, FileType INTEGER,"
                + " Orientation INTEGER, Width INTEGER, Height INTEGER, Duration INTEGER,"
                + " DateTaken INTEGER, DateModified INTEGER, ItemIndex INTEGER, FolderIndex INTEGER,"
                + " Optimized INTEGER, LocalFile INTEGER, Uploaded INTEGER, CameraFile INTEGER,"
                + " Downloaded INTEGER, Valid INTEGER, Supported INTEGER, OnSdCard INTEGER, InAlbum INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    /** The highest item index in the table (0 when empty). */
    public int getCount() {
        Cursor c = getDatabase().rawQuery("SELECT IFNULL(MAX(ItemIndex), 0) FROM " + TABLE, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** One column of the rows from..to (both included, in row order) of the whole table. */
    public ArrayList<String> getColumnRange(String column, int from, int to) {
        return queryColumn(column, null, null, from, to);
    }

    /** Like getColumnRange, over the phone's or the SD card's camera media (not the album). */
    public ArrayList<String> getColumnRangeForStorage(String column, boolean sdCard, int from, int to) {
        return queryColumn(column, "OnSdCard = ? AND InAlbum = 0",
                new String[] { sdCard ? "1" : "0" }, from, to);
    }

    private ArrayList<String> queryColumn(String column, String where, String[] args, int from, int to) {
        checkColumn(column);
        ArrayList<String> values = new ArrayList<String>();
        if (to < from) {
            return values;
        }
        Cursor c = getDatabase().query(TABLE, new String[] { column }, where, args, null, null, "_id",
                from + "," + (to - from + 1));
        try {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return values;
    }

    private static void checkColumn(String column) {
        if (!Arrays.asList(COLUMNS).contains(column)) {
            throw new IllegalArgumentException("no column " + column);
        }
    }

    /** Removes the rows of the file with this name and size. */
    public void deleteFile(String fileName, String fileSize) {
        getDatabase().delete(TABLE, "FileName = ? AND FileSize = ?", new String[] { fileName, fileSize });
    }

    public void insertFile(String fileName, String fileDir, long fileSize, int fileType, int orientation,
            int width, int height, long duration, long dateTaken, long dateModified, int itemIndex,
            int folderIndex, boolean optimized, boolean localFile, boolean uploaded, boolean cameraFile,
            boolean downloaded, boolean valid, boolean supported, boolean onSdCard, boolean inAlbum) {
        ContentValues v = new ContentValues();
        v.put("FileName", fileName);
        v.put("FileDir", fileDir);
        v.put("FileSize", fileSize);
        v.put("FileType", fileType);
        v.put("Orientation", orientation);
        v.put("Width", width);
        v.put("Height", height);
        v.put("Duration", duration);
        v.put("DateTaken", dateTaken);
        v.put("DateModified", dateModified);
        v.put("ItemIndex", itemIndex);
        v.put("FolderIndex", folderIndex);
        boolean[] flags = { optimized, localFile, uploaded, cameraFile, downloaded, valid, supported, onSdCard, inAlbum };
        for (int i = 0; i < flags.length; i++) {
            v.put(COLUMNS[12 + i], flags[i] ? 1 : 0);
        }
        getDatabase().insert(TABLE, null, v);
    }

    /** Sets flag 0..4 (optimized, local, uploaded, camera file, downloaded) of the rows with this item index. */
    public void setFlag(int itemIndex, int flag, boolean value) {
        ContentValues v = new ContentValues();
        v.put(FLAGS[flag], value ? 1 : 0);
        getDatabase().update(TABLE, v, "ItemIndex = ?", new String[] { String.valueOf(itemIndex) });
    }

    /** Records a moved file at its new folder and storage. */
    public void addFileRecord(int folderIndex, int itemIndex, boolean toSdCard, String fileDir) {
        ContentValues v = new ContentValues();
        v.put("FileDir", fileDir);
        v.put("OnSdCard", toSdCard ? 1 : 0);
        updateRow(folderIndex, itemIndex, v);
    }

    public void updateOptimized(int folderIndex, int itemIndex, boolean optimized) {
        ContentValues v = new ContentValues();
        v.put("Optimized", optimized ? 1 : 0);
        updateRow(folderIndex, itemIndex, v);
    }

    public void updateFileSize(int folderIndex, int itemIndex, long fileSize) {
        ContentValues v = new ContentValues();
        v.put("FileSize", fileSize);
        updateRow(folderIndex, itemIndex, v);
    }

    private void updateRow(int folderIndex, int itemIndex, ContentValues v) {
        getDatabase().update(TABLE, v, "FolderIndex = ? AND ItemIndex = ?",
                new String[] { String.valueOf(folderIndex), String.valueOf(itemIndex) });
    }

    /** Full path of the newest file in the named folder of a storage (0 phone, 1 card), or null. */
    public String queryLastFile(String folderName, int storage) {
        return queryFolderFile(folderName, storage, "DESC");
    }

    /** Full path of the oldest file in the named folder of a storage (0 phone, 1 card), or null. */
    public String queryFirstFile(String folderName, int storage) {
        return queryFolderFile(folderName, storage, "ASC");
    }

    private String queryFolderFile(String folderName, int storage, String order) {
        Cursor c = getDatabase().query(TABLE, new String[] { "FileDir", "FileName" },
                "FileDir LIKE ? ESCAPE '\\' AND OnSdCard = ? AND InAlbum = 0",
                new String[] { "%/" + escapeLike(folderName) + "/", storage != 0 ? "1" : "0" },
                null, null, "DateTaken " + order + ", _id " + order, "1");
        try {
            return c.moveToFirst() ? c.getString(0) + c.getString(1) : null;
        } finally {
            c.close();
        }
    }

    private static String escapeLike(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** Rows of one kind of buffer, newest first; undated samples last. */
    static Cursor queryRows(SQLiteDatabase db, int storage, int fileType) {
        List<String> args = new ArrayList<String>();
        String where;
        if (storage == MediaBuffer.ALBUM) {
            where = "InAlbum = 1";
        } else {
            where = "InAlbum = 0 AND OnSdCard = ?";
            args.add(storage == MediaBuffer.SD_CARD ? "1" : "0");
        }
        if (fileType >= 0) {
            where += " AND FileType = ?";
            args.add(String.valueOf(fileType));
        }
        return db.query(TABLE, null, where, args.toArray(new String[0]), null, null,
                "DateTaken = 0, DateTaken DESC, FileName DESC");
    }
}
