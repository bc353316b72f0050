/*
 * Declares two no-argument callbacks that a view holder implements, one for select and one for
 * clear.
 */
package com.selvetix.vsviewer.util.drag_n_drop;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}
