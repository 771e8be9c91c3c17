// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.Chart (library not served on
// Maven Central): a plain View holding the chart data, legend and texts the app sets. Subclasses
// draw that data plainly; nothing animates.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;

/**
 * Touch does nothing here because the touch flag is only stored, unlike MPAndroidChart, where
 * touch drives highlighting and chart gestures.
 */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected T data;
    private final Legend legend = new Legend();
    private String description = "";
    private String noDataText = "";
    private boolean touchEnabled = true;
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12f * context.getResources().getDisplayMetrics().density);
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public boolean isEmpty() {
        return data == null || data.getDataSetCount() == 0;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    /** Animations are not played: the chart draws its final state at once. */
    public void animateX(int durationMillis, Easing.EasingOption option) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isEmpty()) {
            if (noDataText != null && !noDataText.isEmpty()) {
                canvas.drawText(noDataText, getWidth() / 2f - textPaint.measureText(noDataText) / 2f, getHeight() / 2f, textPaint);
            }
            return;
        }
        drawData(canvas);
        if (description != null && !description.isEmpty()) {
            canvas.drawText(description, getWidth() - textPaint.measureText(description) - 4, getHeight() - 4, textPaint);
        }
    }

    protected abstract void drawData(Canvas canvas);
}
