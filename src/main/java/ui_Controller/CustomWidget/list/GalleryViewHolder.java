/*
 * Holds two ImageView references so that a row's views needn't be looked up again.
 */
package ui_Controller.CustomWidget.list;

import android.widget.ImageView;

/** The views of one GalleryAdapter row, kept in the row's tag. */
class GalleryViewHolder {
    ImageView imageView;
    ImageView iconView;
}
