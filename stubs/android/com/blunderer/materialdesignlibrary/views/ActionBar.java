// Stand-in for the action-bar view of the blunderer MaterialDesignLibrary, which is not served: a
// plain layout that holds the screen's Toolbar. Only the members the app calls.
package com.blunderer.materialdesignlibrary.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

public class ActionBar extends FrameLayout {
    protected Toolbar toolbar;

    public ActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }
}
