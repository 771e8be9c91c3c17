// Stand-in for AsymmetricGridView's com.felipecsl.asymmetricgridview.AsymmetricItem (the RecyclerView
// variant is not served; the served 2.0.1 needs pre-AndroidX support classes): an item's spans and
// its width in pixels.
package com.felipecsl.asymmetricgridview;

import android.os.Parcelable;

public interface AsymmetricItem extends Parcelable {
    int getWidth();

    int getRowSpan();

    int getColumnSpan();
}
