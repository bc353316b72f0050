/*
 * Declares callbacks for dismissing an item at a position and moving one between two positions.
 */
package com.selvetix.vsviewer.util.drag_n_drop;

public interface ItemTouchHelperAdapter {

    void onItemDismiss(int position);

    boolean onItemMove(int fromPosition, int toPosition);
}
