// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.PieChart (library not served):
// draws each entry of the pie series as a plain slice in its colour, the hole, the centre text and,
// when enabled, a legend of colour dots and labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

/**
 * Percent values, rotation, slice labels, slice spacing and the selection shift are ignored here.
 * The legend is always drawn to the right with fixed-size dots, whatever its settings, unlike
 * MPAndroidChart, which honours all of these.
 */
public class PieChart extends Chart<PieData> {
    private int holeColor = Color.WHITE;
    private CharSequence centerText = "";
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        centerPaint.setColor(Color.BLACK);
        centerPaint.setTextSize(textPaint.getTextSize());
    }

    public void setHoleColor(int color) { this.holeColor = color; }
    public void setUsePercentValues(boolean enabled) { }
    public void setRotationEnabled(boolean enabled) { }
    public void setDrawSliceText(boolean enabled) { }
    public void setCenterTextColor(int color) { centerPaint.setColor(color); }
    public void setCenterTextSizePixels(float sizePixels) { centerPaint.setTextSize(sizePixels); }
    public void setCenterText(CharSequence text) { this.centerText = text == null ? "" : text; }
    public CharSequence getCenterText() { return centerText; }

    /** Nothing is highlighted by this plain chart, so clearing highlights has nothing to do. */
    public void highlightValues(Object highs) { }

    @Override
    protected void drawData(Canvas canvas) {
        IPieDataSet set = data.getDataSet();
        boolean legend = getLegend().isEnabled();
        float chartWidth = legend ? getWidth() * (1f - getLegend().getMaxSizePercent() / 2f) : getWidth();
        float size = Math.min(chartWidth, getHeight()) - 8f;
        if (size <= 0) {
            return;
        }
        float left = (chartWidth - size) / 2f;
        float top = (getHeight() - size) / 2f;
        RectF box = new RectF(left, top, left + size, top + size);

        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.abs(set.getEntryForIndex(i).getVal());
        }
        float angle = -90f;
        for (int i = 0; i < set.getEntryCount() && total > 0f; i++) {
            Entry e = set.getEntryForIndex(i);
            float sweep = 360f * Math.abs(e.getVal()) / total;
            slicePaint.setColor(set.getColor(i));
            canvas.drawArc(box, angle, sweep, true, slicePaint);
            angle += sweep;
        }
        slicePaint.setColor(holeColor);
        canvas.drawCircle(box.centerX(), box.centerY(), size / 4f, slicePaint);

        String center = centerText.toString();
        if (!center.isEmpty()) {
            canvas.drawText(center, box.centerX() - centerPaint.measureText(center) / 2f,
                    box.centerY() + centerPaint.getTextSize() / 3f, centerPaint);
        }

        if (legend) {
            float x = chartWidth + 4f;
            float y = top + textPaint.getTextSize();
            for (int i = 0; i < set.getEntryCount() && i < data.getXValCount(); i++) {
                slicePaint.setColor(set.getColor(i));
                canvas.drawCircle(x + 6f, y - textPaint.getTextSize() / 3f, 6f, slicePaint);
                canvas.drawText(data.getXVals().get(i), x + 18f, y, textPaint);
                y += textPaint.getTextSize() * 1.5f;
            }
        }
    }
}
