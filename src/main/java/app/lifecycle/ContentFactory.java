package app.lifecycle;

import android.content.Context;

import com.blunderer.materialdesignlibrary.views.ActionBar;
import com.obnotec.controller.custom.CustomToolbarView;

import app.views.ViewProvider;

/**
 * Supplies a CustomToolbarView built with this provider's context as the view to show.
 */
public class ContentFactory extends ViewProvider {

    public ContentFactory(Context context) {
        super(context);
    }

    @Override
    public ActionBar createView() {
        return new CustomToolbarView(context);
    }
}
