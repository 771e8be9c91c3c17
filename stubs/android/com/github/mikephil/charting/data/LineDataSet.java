// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineDataSet (library not served):
// the points of one line; keeps what it is given.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * The axis dependency is stored but never read, so every line is plotted against the left axis.
 */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setLineWidth(float width) { this.lineWidth = width; }
    @Override public float getLineWidth() { return lineWidth; }
    public void setDrawCircles(boolean enabled) { this.drawCircles = enabled; }
    @Override public boolean isDrawCirclesEnabled() { return drawCircles; }
    public void setAxisDependency(YAxis.AxisDependency dependency) { this.axisDependency = dependency; }
}
