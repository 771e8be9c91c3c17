/*
 * Animates one layout dimension of a view, width or height, from its value at construction to a
 * target size over the given duration.
 */
package com.obnotec.controller.custom;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {

    public enum Dimension {
        WIDTH, HEIGHT;
    }

    private final int initialSize;

    private int targetSize;

    private View view;
    private Dimension dimension;

    public ResizeAnimation(View view, int targetSize, Dimension dimension, long duration) {
        super();

        this.view = view;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // This is the layout value, which for match_parent or wrap_content is a negative constant
        // rather than a pixel size.
        this.initialSize = dimension == Dimension.WIDTH ? layoutParams.width : layoutParams.height;
        this.targetSize = targetSize;
        this.dimension = dimension;

        this.setDuration(duration);
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // interpolatedTime already has the interpolator applied. Going from 100 to 300, a time of
        // 0.5 gives 200, with fractions truncated.
        int newSize = initialSize + (int) ((targetSize - initialSize) * interpolatedTime);
        switch (dimension) {
            case WIDTH:
                view.getLayoutParams().width = newSize;
                break;
            case HEIGHT:
                view.getLayoutParams().height = newSize;
                break;
            default:
                break;
        }

        view.requestLayout();
    }
}
