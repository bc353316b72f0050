/*
 * Declares one callback that is handed the RecyclerView view holder a drag should start for.
 */
package com.selvetix.vsviewer.util.drag_n_drop;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
