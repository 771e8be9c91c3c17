// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend (library not served):
// keeps the settings the app makes; PieChart draws the legend from them.
package com.github.mikephil.charting.components;

/**
 * Form, form size, text size and position are kept but never read when drawing, unlike
 * MPAndroidChart, whose legend is rendered with them.
 */
public class Legend {
    public enum LegendForm { CIRCLE }

    public enum LegendPosition { RIGHT_OF_CHART_CENTER, BELOW_CHART_RIGHT }

    private boolean enabled = true;
    private float formSize = 8f;
    private float textSize = 10f;
    private float maxSizePercent = 0.95f;
    private LegendForm form = LegendForm.CIRCLE;
    private LegendPosition position = LegendPosition.BELOW_CHART_RIGHT;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setFormSize(float size) { this.formSize = size; }
    public float getFormSize() { return formSize; }
    public void setTextSize(float size) { this.textSize = size; }
    public float getTextSize() { return textSize; }
    public void setMaxSizePercent(float maxSize) { this.maxSizePercent = maxSize; }
    public float getMaxSizePercent() { return maxSizePercent; }
    public void setForm(LegendForm form) { this.form = form; }
    public void setPosition(LegendPosition position) { this.position = position; }
    public LegendPosition getPosition() { return position; }
}
