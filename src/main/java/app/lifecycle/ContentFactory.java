package app.lifecycle;

import android.content.Context;

import com.blunderer.materialdesignlibrary.views.e_2;
import com.obnotec.controller.custom.CustomContentView;

import app.views.ViewProvider;

/**
 * Supplies a CustomContentView built with this provider's context as the view to show.
 */
public class ContentFactory extends ViewProvider {

    public ContentFactory(Context context) {
        super(context);
    }

    @Override
    public e_2 createView() {
        return new CustomContentView(context);
    }
}
