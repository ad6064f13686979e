package GeneralFunction.entries;

import GeneralFunction.media.MediaBuffer;
import GeneralFunction.media.MediaList;

import android.database.sqlite.SQLiteDatabase;

/**
 * The files of one type (0 photo, 1 video) in one buffer's storage, read from the media database.
 */
public class EntryList {

    private final MediaList list = new MediaList();

    public void loadEntries(SQLiteDatabase db, MediaBuffer buffer, int fileType) {
        list.load(db, buffer, fileType);
    }

    public int size() {
        return list.getItemCount();
    }

    public String getFullPath(int index) {
        return list.getFilePath(index);
    }
}
