// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart (library not served):
// draws each line series as a plain polyline over its x indexes, the first and last x labels at the
// bottom and the lowest and highest values on the left axis.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Only the left axis is drawn, labelled with its lowest and highest values. Grid lines, axis
 * lines, the right axis and entry values never appear, unlike MPAndroidChart, which draws them by
 * default.
 */
public class LineChart extends Chart<LineData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawGridBackground = true;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    /**
     * Pinch zoom, dragging, scaling and borders are ignored in this stub, while MPAndroidChart
     * applies each of these settings.
     */
    public void setPinchZoom(boolean enabled) { }
    public void setDragEnabled(boolean enabled) { }
    public void setDrawBorders(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setDrawGridBackground(boolean enabled) { this.drawGridBackground = enabled; }
    public void setGridBackgroundColor(int color) { this.gridBackgroundColor = color; }

    @Override
    protected void drawData(Canvas canvas) {
        float text = textPaint.getTextSize();
        float left = axisLeft.isDrawLabelsEnabled() ? text * 4f : 4f;
        float right = getWidth() - 4f;
        float top = 4f;
        float bottom = getHeight() - text * 1.5f;
        if (right <= left || bottom <= top) {
            return;
        }
        if (drawGridBackground) {
            Paint bg = new Paint();
            bg.setColor(gridBackgroundColor);
            canvas.drawRect(left, top, right, bottom, bg);
        }

        float min = axisLeft.isStartAtZeroEnabled() ? 0f : Float.MAX_VALUE;
        float max = axisLeft.isStartAtZeroEnabled() ? 0f : -Float.MAX_VALUE;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                min = Math.min(min, set.getEntryForIndex(i).getVal());
                max = Math.max(max, set.getEntryForIndex(i).getVal());
            }
        }
        if (min > max) {
            return;
        }
        if (max == min) {
            max = min + 1f;
        }
        int count = Math.max(data.getXValCount() - 1, 1);

        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            linePaint.setColor(set.getColor(0));
            linePaint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            float px = 0, py = 0;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = left + (right - left) * e.getXIndex() / count;
                float y = bottom - (bottom - top) * (e.getVal() - min) / (max - min);
                if (i > 0) {
                    canvas.drawLine(px, py, x, y, linePaint);
                }
                if (set.isDrawCirclesEnabled()) {
                    canvas.drawCircle(x, y, 3f, linePaint);
                }
                px = x;
                py = y;
            }
        }

        if (data.getXValCount() > 0) {
            String first = data.getXVals().get(0);
            String last = data.getXVals().get(data.getXValCount() - 1);
            canvas.drawText(first, left, getHeight() - 2f, textPaint);
            canvas.drawText(last, right - textPaint.measureText(last), getHeight() - 2f, textPaint);
        }
        if (axisLeft.isDrawLabelsEnabled()) {
            canvas.drawText(axisLeft.getFormattedLabel(max), 2f, top + text, textPaint);
            canvas.drawText(axisLeft.getFormattedLabel(min), 2f, bottom, textPaint);
        }
    }
}
