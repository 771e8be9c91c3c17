// Stand-in for MPAndroidChart's com.github.mikephil.charting.interfaces.datasets.IPieDataSet
// (library not served).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IPieDataSet extends IDataSet<Entry> {
    float getSliceSpace();
}
