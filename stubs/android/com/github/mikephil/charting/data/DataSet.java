// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.DataSet (library not served): the
// entries of one series with its label, colours and value drawing flag; keeps what it is given.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The draw-values flag is only stored, because no chart in these stubs draws entry values, unlike
 * MPAndroidChart, which draws them while the flag is on.
 */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    private final List<T> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;

    public DataSet(List<T> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<T>();
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    @Override public int getEntryCount() { return entries.size(); }
    @Override public T getEntryForIndex(int index) { return entries.get(index); }
    @Override public String getLabel() { return label; }
    @Override public int getColor(int index) { return colors.get(index % colors.size()); }
    @Override public boolean isDrawValuesEnabled() { return drawValues; }

    public void setDrawValues(boolean enabled) { this.drawValues = enabled; }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setColor(int color) {
        colors = new ArrayList<>();
        colors.add(color);
    }
}
