/*
 * Bundles a type, a raw ArrayList of positions and two ints in public mutable fields. The
 * constructor keeps the list itself, not a copy.
 */
package ui_Controller.data;

import java.util.ArrayList;

/** One shared day of the gallery: its file type, the positions of its files, and two values the sharer passes on. */
public class ShareEntry {
    public int type;
    public ArrayList items;
    public int value;
    public int extra;

    public ShareEntry(int type, ArrayList items, int value, int extra) {
        this.type = type;
        this.items = items;
        this.value = value;
        this.extra = extra;
    }
}
