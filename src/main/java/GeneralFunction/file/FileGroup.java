package GeneralFunction.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of one day in a gallery list (one date header of the grid). items holds their
 * positions in the list; type is their file type (0 photo, 1 video, 6 animation), or -1 when the
 * day mixes types.
 */
public class FileGroup {
    public int type = -1;
    public List<Integer> items = new ArrayList<Integer>();
    /** The day's start, local time, in milliseconds; 0 for the undated samples. */
    public long date = 0;
}
