// Stand-in for AsymmetricGridView's com.felipecsl.asymmetricgridview.AGVRecyclerViewAdapter (not
// served for AndroidX): a RecyclerView adapter whose rows are asymmetric items.
package com.felipecsl.asymmetricgridview;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AGVRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public abstract AsymmetricItem getItem(int position);
}
