package GeneralFunction.media;

import java.util.ArrayList;

/**
 * The rows of one gallery tab as last read from the media database: the phone's camera media, the
 * SD card's, or the album (edit) folder's. MediaList and EntryList load into it.
 */
public class MediaBuffer {

    public static final int PHONE = 1;
    public static final int SD_CARD = 2;
    public static final int ALBUM = 3;

    /** Which rows this buffer holds: PHONE, SD_CARD or ALBUM. */
    public final int storage;

    final ArrayList<MediaList.Row> rows = new ArrayList<MediaList.Row>();

    public MediaBuffer(int storage) {
        this.storage = storage;
    }
}
