/*
 * Abstract contract only. Subclasses supply the path, pixel size, a settable thumbnail bitmap and
 * a selection flag. Nothing here holds state or defines defaults.
 */
package ui_Controller.CustomWidget.list.base;

import android.graphics.Bitmap;

/** One row of a BaseListAdapter: a media file, its size, thumbnail and selection. */
public abstract class BaseListItem {

    public abstract String getPath();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void setThumbnail(Bitmap thumbnail);

    public abstract Bitmap getThumbnail();

    public abstract void setSelected(boolean selected);

    public abstract boolean isSelected();
}
