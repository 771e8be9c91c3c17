package com.obnotec.controller.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

public class CustomToolbarView extends com.blunderer.materialdesignlibrary.views.ActionBar {
    public CustomToolbarView(Context context) {
        // All constructors chain to the three-argument one with default style 0.
        this(context, null);
    }

    @Override
    public Toolbar getToolbar() {
        // The toolbar is kept in the parent's field, so the getter and setter use the same
        // field.
        return this.toolbar;
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public CustomToolbarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
