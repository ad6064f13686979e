/*
 * Feeds a list view with the viewer's extra actions: the mode picks a row of ITEMS, each position
 * maps to an item id, and getView builds or reuses a two-text row that shows the label for that id
 * and, for VR, the on/off state kept in vrOn.
 */
package ui_Controller.ui_Gallery.ui_PhoneGallery;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrotor.mini.R;

/**
 * The viewer's "more settings" list. Item ids: 0 save to album, 1 VR mode (on/off), 2 move the
 * file to the other storage. Modes: 0 phone tab with an SD card (save, VR, move to card), 1 SD
 * card tab (save, VR, move to phone), 2 album tab (VR), 3 phone tab without a card (save, VR).
 * While VR is on the screen stays in landscape (isVrOn).
 */
public class MoreSettingAdapter extends BaseAdapter {

    /**
     * Indexed first by mode and then by position. A mode outside 0..3 makes getCount, getItem and
     * getView throw ArrayIndexOutOfBoundsException.
     */
    private static final int[][] ITEMS = { { 0, 1, 2 }, { 0, 1, 2 }, { 1 }, { 0, 1 } };

    private final Context context;
    private int mode;
    private boolean vrOn = false;

    public MoreSettingAdapter(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * Neither setMode nor setVrOn redraws the list. Call refresh afterwards so getCount and the
     * rows are read again.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public boolean isVrOn() {
        return vrOn;
    }

    public void setVrOn(boolean on) {
        vrOn = on;
    }

    @Override
    public int getCount() {
        return ITEMS[mode].length;
    }

    @Override
    public Object getItem(int position) {
        return ITEMS[mode][position];
    }

    @Override
    public long getItemId(int position) {
        return ITEMS[mode][position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The padding is 16 dp turned into pixels; at density 2.0 it is 32 px on each side.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            for (int i = 0; i < 2; i++) {
                TextView text = new TextView(context);
                text.setTextColor(Color.WHITE);
                text.setTextSize(16);
                // The label gets width 0 and weight 1, so it fills whatever space the wrap-content
                // state text leaves.
                row.addView(text, new LinearLayout.LayoutParams(i == 0 ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, i == 0 ? 1 : 0));
            }
        }
        TextView label = (TextView) row.getChildAt(0);
        TextView state = (TextView) row.getChildAt(1);
        // A reused row may still be showing the state text of a VR row. It is hidden first, and
        // only the VR case shows it again.
        state.setVisibility(View.GONE);
        switch (ITEMS[mode][position]) {
            case 0:
                label.setText(R.string.media_more_save);
                break;
            case 1:
                label.setText(R.string.media_more_vr);
                state.setText(vrOn ? R.string.media_on : R.string.media_off);
                state.setVisibility(View.VISIBLE);
                break;
            // Item 2 reads the mode: mode 1 (the card tab) moves the file to the phone, and every
            // other mode moves it to the card.
            default:
                label.setText(mode == 1 ? R.string.media_more_move_to_phone : R.string.media_more_move_to_sdcard);
                break;
        }
        return row;
    }
}
