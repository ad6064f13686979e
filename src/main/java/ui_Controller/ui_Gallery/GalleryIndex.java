/*
 * Two static lookups turn a viewer position into the index of its neighbour in a MediaList, and -1
 * means there is none.
 */
package ui_Controller.ui_Gallery;

import GeneralFunction.media.MediaList;

/** The neighbours of the viewer's current item: the next one (the "edit" arrow) and the previous one (the "sample" arrow). */
public class GalleryIndex {

    /** The item after current, -1 at the end of the list. */
    public static int findEditIndex(MediaList list, int current) {
        // With 5 items, current 3 gives 4 and current 4 gives -1.
        return current + 1 < list.getItemCount() ? current + 1 : -1;
    }

    /** The item before current, -1 at the start of the list. */
    public static int findSampleIndex(MediaList list, int current) {
        return current > 0 && current - 1 < list.getItemCount() ? current - 1 : -1;
    }
}
