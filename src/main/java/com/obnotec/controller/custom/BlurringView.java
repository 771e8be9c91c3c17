/*
 * Draws only after setBlurredView has supplied a view that has been laid out, and does nothing
 * while that view is unset or has a zero width or height. Each onDraw pass allocates a new small
 * bitmap, draws the view into it, stretches it over this view and frees it.
 */
package com.obnotec.controller.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a blurred copy of the view behind it: the blurred view is drawn into a bitmap eight times
 * smaller and scaled back up with filtering, under a light veil.
 */
public class BlurringView extends View {
    private static final int DOWNSAMPLE = 8;
    private static final int VEIL = 0x66FFFFFF;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private View blurredView;

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        this.blurredView = blurredView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurredView == null || blurredView.getWidth() == 0 || blurredView.getHeight() == 0) {
            return;
        }
        // Math.max keeps each side at least 1 pixel, because Bitmap.createBitmap rejects a zero
        // size. For example, a 5-pixel-wide view gives 5 / 8 = 0, which becomes 1.
        int width = Math.max(1, getWidth() / DOWNSAMPLE);
        int height = Math.max(1, getHeight() / DOWNSAMPLE);
        Bitmap small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas smallCanvas = new Canvas(small);
        smallCanvas.scale(1f / DOWNSAMPLE, 1f / DOWNSAMPLE);
        // The translate comes after the scale, so the offset is given in full-size pixels and
        // shrinks with the drawing. An 80-pixel offset lands 10 pixels into the small bitmap.
        smallCanvas.translate(blurredView.getLeft() - getLeft(), blurredView.getTop() - getTop());
        blurredView.draw(smallCanvas);
        canvas.drawBitmap(small, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        canvas.drawColor(VEIL);
        // A new bitmap is made on every draw, so this one's pixels are released once they have
        // been drawn.
        small.recycle();
    }
}
