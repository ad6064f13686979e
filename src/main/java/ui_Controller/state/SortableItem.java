/*
 * Orders items by rank alone, ascending; enabled plays no part, so two items with equal rank
 * compare as 0.
 */
package ui_Controller.state;

import android.support.annotation.NonNull;

public class SortableItem implements Comparable {

	public int rank = -1;
	public boolean enabled = true;

	public SortableItem(int rank, boolean enabled) {
		this.rank = rank;
		this.enabled = enabled;
	}

	@Override
	public int compareTo(@NonNull Object o) {
		// Casts the argument without checking its type, so comparing against a different class
		// throws ClassCastException.
		return rank > (((SortableItem)o).rank)? 1: rank < (((SortableItem)o).rank) ? -1 : 0;
	}
}
