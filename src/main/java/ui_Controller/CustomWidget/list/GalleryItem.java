/*
 * Wraps one entry of a MediaList, addressed by group and item index. Path, type, width and height
 * are read from the source on every call and not cached, so they follow whatever the MediaList
 * holds at those indices. Only the thumbnail bitmap and the selected flag are stored here; callers
 * set them, and GalleryAdapter reads them to draw each row.
 */
package ui_Controller.CustomWidget.list;

import GeneralFunction.media.MediaList;
import GeneralFunction.file.FileUtil;

import android.graphics.Bitmap;

import ui_Controller.CustomWidget.list.base.BaseListItem;

/**
 * Reads one entry of a MediaList by group and item index: the day (date header) and the item's
 * place in that day.
 */
public class GalleryItem extends BaseListItem {
    /**
     * Null until setThumbnail is called, so a row drawn earlier gets a null bitmap.
     */
    private Bitmap thumbnail = null;
    private boolean selected = false;

    private MediaList source = null;
    /**
     * The -1 defaults are always overwritten by the constructor.
     */
    private int groupIndex = -1;
    private int itemIndex = -1;

    public GalleryItem(MediaList source, int groupIndex, int itemIndex) {
        this.source = source;
        this.groupIndex = groupIndex;
        this.itemIndex = itemIndex;
    }

    @Override
    public String getPath() {
        String path = source.getPath(groupIndex, itemIndex);
        int type = source.getType(groupIndex, itemIndex);

        // a video (type 1) is shown by its thumbnail
        if(path != null && type == 1) {
            // A null path skips this step and is returned as null.
            path = FileUtil.getThumbnailPath(path);
        }

        return path;
    }

    @Override
    public int getWidth() {
        return source.getWidth(groupIndex, itemIndex);
    }

    @Override
    public int getHeight() {
        return source.getHeight(groupIndex, itemIndex);
    }


    @Override
    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }
}
