/*
 * Draws a filled circle in the top-right corner of its bounds as a badge, and only while the last
 * count given to setCount is positive. The constructor sets up the circle paint from a colour
 * resource and a bold, white, centred text paint from a dimension resource. setCount updates the
 * shared text and visibility and asks for a redraw, and draw reads that state.
 */
package com.obnotec.controller.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.obnotec.R;

public class BadgeDrawable extends Drawable {

    private Paint circlePaint, textPaint;

    private Rect textBounds = new Rect();

    private String text = "";
    private boolean visible = false;

    public BadgeDrawable(Context context) {
        float textSize = context.getResources().getDimension(R.dimen.font_size_small);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(ContextCompat.getColor(context, R.color.color_badge));

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Zero or negative counts hide the badge; invalidateSelf makes the host call draw again so the
     * change appears.
     */
    public void setCount(int count) {
        this.text = Integer.toString(count);
        this.visible = count > 0;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!visible) {
            return;
        }

        Rect bounds = getBounds();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;

        // The radius is a quarter of the shorter side less half a pixel. A 40 by 40 bound gives
        // (20 - 1) / 2 = 9.5, and the centre lands at (29.5, 10.5), one pixel in from the top and
        // right edges.
        float radius = (Math.min(width, height) / 2.0f - 1) / 2.0f;
        float padding = 1;

        canvas.drawCircle(width - radius - padding, radius + padding, radius, circlePaint);

        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        float textHeight = textBounds.bottom - textBounds.top;
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
