/*
 * Adds two abstract lookups by position to BaseAdapter. Subclasses decide how getBaseItem and
 * getItemAt differ.
 */
package ui_Controller.CustomWidget.list.base;

import android.widget.BaseAdapter;

/** A list adapter whose rows are BaseListItems. */
public abstract class BaseListAdapter extends BaseAdapter {

    public abstract BaseListItem getBaseItem(int position);

    public abstract BaseListItem getItemAt(int position);
}
