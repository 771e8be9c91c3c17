// Stand-in for SuperSLiM's com.tonicartos.superslim.LayoutManager (library not served on Maven
// Central). Only the members the app calls. Sections are laid out plainly as one vertical list,
// headers inline in their adapter order; headers do not stick.
package com.tonicartos.superslim;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LayoutManager extends LinearLayoutManager {

    public LayoutManager(Context context) {
        super(context, RecyclerView.VERTICAL, false);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return LayoutParams.from(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    /** Section layout parameters of an item view: header flags, section manager and first position. */
    public static class LayoutParams extends RecyclerView.LayoutParams {

        public boolean isHeader;
        public int headerDisplay = 0x11; // inline | sticky
        public boolean headerStartMarginIsAuto;
        public boolean headerEndMarginIsAuto;
        private String slm = LinearSLM.ID;
        private int firstPosition = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                LayoutParams other = (LayoutParams) source;
                isHeader = other.isHeader;
                headerDisplay = other.headerDisplay;
                headerStartMarginIsAuto = other.headerStartMarginIsAuto;
                headerEndMarginIsAuto = other.headerEndMarginIsAuto;
                slm = other.slm;
                firstPosition = other.firstPosition;
            }
        }

        public static LayoutParams from(ViewGroup.LayoutParams other) {
            if (other == null) {
                return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return new LayoutParams(other);
        }

        public void setSlm(String slm) {
            this.slm = slm;
        }

        public void setFirstPosition(int firstPosition) {
            this.firstPosition = firstPosition;
        }
    }
}
