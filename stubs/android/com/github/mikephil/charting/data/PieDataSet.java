// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.PieDataSet (library not served):
// the slices of a pie; keeps what it is given.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.List;

public class PieDataSet extends DataSet<Entry> implements IPieDataSet {
    private float sliceSpace;
    private float selectionShift;

    public PieDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setSliceSpace(float spaceDp) { this.sliceSpace = spaceDp; }
    @Override public float getSliceSpace() { return sliceSpace; }
    public void setSelectionShift(float shift) { this.selectionShift = shift; }
}
