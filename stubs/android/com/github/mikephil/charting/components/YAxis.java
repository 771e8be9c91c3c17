// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis (library not served):
// keeps the settings the app makes; LineChart labels its left axis through the formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis {
    public enum AxisDependency { LEFT }

    private boolean startAtZero = true;
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private YAxisValueFormatter valueFormatter;

    public void setStartAtZero(boolean startAtZero) { this.startAtZero = startAtZero; }
    public boolean isStartAtZeroEnabled() { return startAtZero; }
    public void setDrawAxisLine(boolean enabled) { this.drawAxisLine = enabled; }
    public void setDrawGridLines(boolean enabled) { this.drawGridLines = enabled; }
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) { }
    public void setDrawLabels(boolean enabled) { this.drawLabels = enabled; }
    public boolean isDrawLabelsEnabled() { return drawLabels; }
    public void setValueFormatter(YAxisValueFormatter f) { this.valueFormatter = f; }

    /** The label for a value: the formatter's text, or the plain number without one. */
    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(value);
    }
}
