// Stand-in for MPAndroidChart's com.github.mikephil.charting.utils.ViewPortHandler (library not
// served): only named in a formatter signature.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
