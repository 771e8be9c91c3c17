// Stand-in for AsymmetricGridView's com.felipecsl.asymmetricgridview.AsymmetricRecyclerView (not
// served for AndroidX): a RecyclerView that keeps the grid settings the app makes and hands row
// taps to its item click listener. Rows are laid out by the layout manager the app sets.
package com.felipecsl.asymmetricgridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AsymmetricRecyclerView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position, long id);
    }

    private int requestedColumnCount;
    private int requestedHorizontalSpacing;
    private boolean debugging;
    private OnItemClickListener onItemClickListener;

    public AsymmetricRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRequestedColumnCount(int requestedColumnCount) {
        this.requestedColumnCount = requestedColumnCount;
    }

    public void setRequestedHorizontalSpacing(int spacing) {
        this.requestedHorizontalSpacing = spacing;
    }

    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    void fireOnItemClick(View view, int position, long id) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(view, position, id);
        }
    }
}
