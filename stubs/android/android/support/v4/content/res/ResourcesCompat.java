// Stand-in for the support library's android.support.v4.content.res.ResourcesCompat (support-v4 is
// pre-AndroidX and not served here). ShowcaseView 5.4.3 (StandardShowcaseDrawer) calls only getDrawable.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        return res.getDrawable(id, theme);
    }
}
