package ui_Controller.CustomWidget.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenrotor.mini.R;

import java.util.ArrayList;

import ui_Controller.CustomWidget.list.base.BaseListAdapter;
import ui_Controller.CustomWidget.list.base.BaseListItem;

/**
 * Adapter over the public items list. Every position lookup indexes items directly, so items must
 * be non-null and positions within 0 to size - 1.
 */
public class GalleryAdapter extends BaseListAdapter {

    public ArrayList<GalleryItem> items;

    private int itemWidth = 0;
    private int itemHeight = 0;

    private LayoutInflater inflater;

    /** Rows are inflated from the context and sized to a cell of itemWidth x itemHeight. */
    public GalleryAdapter(Context context, int itemWidth, int itemHeight) {
        inflater = LayoutInflater.from(context);
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    @Override
    public Object getItem(int position) {
        return getGalleryItem(position);
    }

    @Override
    public BaseListItem getBaseItem(int position) {
        return items.get(position);
    }

    @Override
    public BaseListItem getItemAt(int position) {
        return getGalleryItem(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public GalleryItem getGalleryItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id shifts when items before it are inserted
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        GalleryViewHolder holder;
        // A row is built only when there is no recycled view. Recycled rows bring their holder
        // back through the tag.
        if (convertView == null) {
            holder = new GalleryViewHolder();
            convertView = inflater.inflate(R.layout.style_listview_item, viewGroup, false);
            holder.imageView = convertView.findViewById(R.id.IV_listViewImage);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(holder.imageView.getLayoutParams());
            // The image is kept 2 px smaller than the cell in each direction, e.g. a 120x90 cell
            // gives a 118x88 image. With both sizes 0 the result is -2, the value of
            // WRAP_CONTENT.
            layoutParams.width = itemWidth - 2;
            layoutParams.height = itemHeight - 2;
            holder.imageView.setLayoutParams(layoutParams);

            // Black shows until a bitmap is set. CENTER_CROP fills the cell without distortion and
            // crops the overflow.
            holder.imageView.setBackgroundColor(Color.BLACK);
            holder.imageView.setImageBitmap(null);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.iconView = convertView.findViewById(R.id.IV_FocusIcon);

            convertView.setTag(holder);
        } else {
            holder = (GalleryViewHolder) convertView.getTag();
        }
        // A new or recycled row shows this position's item: its thumbnail and, when selected, the
        // focus icon.
        GalleryItem item = getGalleryItem(position);
        holder.imageView.setImageBitmap(item.getThumbnail());
        holder.iconView.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }
}
