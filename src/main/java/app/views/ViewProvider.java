package app.views;

import android.content.Context;

import com.blunderer.materialdesignlibrary.views.ActionBar;

/**
 * Makes the action-bar view of a screen from the context it was given.
 */
public abstract class ViewProvider {
    protected final Context context;

    public ViewProvider(Context context) {
        this.context = context;
    }

    public abstract ActionBar createView();
}
