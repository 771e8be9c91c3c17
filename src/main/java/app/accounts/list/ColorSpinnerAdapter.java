/*
 * Spinner adapter that shows each color string as a swatch; the layout must have a FrameLayout
 * root whose first child receives the parsed color as its background.
 */
package app.accounts.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

public class ColorSpinnerAdapter extends ArrayAdapter<String> {
    private Context context;
    private int layoutId;
    private String[] colors;

    public ColorSpinnerAdapter(Context context, int layoutId, String[] colors) {
        super(context, layoutId, colors);
        this.context = context;
        this.colors = colors;
        this.layoutId = layoutId;
    }

    /**
     * Inflates a new view on every call, ignoring convertView; Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse, such as one that is neither a
     * #-prefixed hex value nor a known color name.
     */
    private View createColorView(int position, ViewGroup parent) {
        FrameLayout colorView = (FrameLayout) LayoutInflater.from(context).inflate(layoutId, parent, false);
        int color = Color.parseColor(colors[position]);
        colorView.getChildAt(0).setBackgroundColor(color);
        return colorView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createColorView(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createColorView(position, parent);
    }
}
