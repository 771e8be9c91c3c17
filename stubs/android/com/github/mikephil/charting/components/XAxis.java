// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis (library not served):
// keeps the settings the app makes; LineChart draws the x labels at the bottom.
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition { BOTTOM }

    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setDrawAxisLine(boolean enabled) { this.drawAxisLine = enabled; }
    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }
    public void setDrawGridLines(boolean enabled) { this.drawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public void setPosition(XAxisPosition pos) { this.position = pos; }
}
