// Stand-in for AsymmetricGridView's com.felipecsl.asymmetricgridview.Utils (not served for
// AndroidX): density-independent pixels to pixels.
package com.felipecsl.asymmetricgridview;

import android.content.Context;

public final class Utils {
    private Utils() {
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
