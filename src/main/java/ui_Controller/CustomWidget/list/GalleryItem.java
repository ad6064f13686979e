package ui_Controller.CustomWidget.list;

import GeneralFunction.media.MediaList;
import GeneralFunction.file.FileUtil;

import android.graphics.Bitmap;

import ui_Controller.CustomWidget.list.base.BaseListItem;

/**
 * Reads one entry of a MediaList by group and item index. Both indices start at -1 and source
 * starts null, so they must be set before the path or size getters are called.
 */
public class GalleryItem extends BaseListItem {
    private Bitmap thumbnail = null;
    private boolean selected = false;

    private MediaList source = null;
    private int groupIndex = -1;
    private int itemIndex = -1;

    @Override
    public String getPath() {
        String path = source.getPath(groupIndex, itemIndex);
        int type = source.getType(groupIndex, itemIndex);

        if(path == null) {
            path = null;
        }
        // entries of type 1 need their path resolved first
        else if(type == 1) {
            path = FileUtil.resolvePath(path);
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


    /**
     * The thumbnail and selection are held only on this item, not in the MediaList.
     */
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
