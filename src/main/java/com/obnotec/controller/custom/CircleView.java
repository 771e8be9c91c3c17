package com.obnotec.controller.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Missing from the first commit; written from its callers (account, card, category and legend
 * icons): a filled circle in the account/category colour, with an optional icon (a drawable id,
 * none when not positive), an optional title (the account letter) and a percentage (a card's
 * available limit) drawn as the filled share of the circle.
 */
public class CircleView extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private int fillColor = Color.GRAY;
    private int titleColor = Color.WHITE;
    private String titleText = "";
    private int imageResourceId = 0;
    private Drawable image;
    private int percentage = 100;

    public CircleView(Context context) {
        super(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFillColor(int color) {
        this.fillColor = color;
        invalidate();
    }

    public void setTitleText(String text) {
        this.titleText = text == null ? "" : text;
        invalidate();
    }

    public void setTitleColor(int color) {
        this.titleColor = color;
        invalidate();
    }

    public void setImageResourceId(int resId) {
        this.imageResourceId = resId;
        this.image = resId > 0 ? ContextCompat.getDrawable(getContext(), resId) : null;
        invalidate();
    }

    /** Share of the circle filled, 0..100. */
    public void setPercentage(int percentage) {
        this.percentage = Math.max(0, Math.min(100, percentage));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        bounds.set(left, top, left + size, top + size);

        if (percentage < 100) {
            // the used share in a faded colour, the available share in full colour
            fillPaint.setColor(fillColor);
            fillPaint.setAlpha(Color.alpha(fillColor) / 3);
            canvas.drawOval(bounds, fillPaint);
            fillPaint.setColor(fillColor);
            canvas.drawArc(bounds, -90f, 360f * percentage / 100f, true, fillPaint);
        } else {
            fillPaint.setColor(fillColor);
            canvas.drawOval(bounds, fillPaint);
        }

        if (image != null) {
            int inset = (int) (size / 4f);
            image.setBounds((int) bounds.left + inset, (int) bounds.top + inset,
                    (int) bounds.right - inset, (int) bounds.bottom - inset);
            image.draw(canvas);
        }

        if (!titleText.isEmpty()) {
            titlePaint.setColor(titleColor);
            titlePaint.setTextAlign(Paint.Align.CENTER);
            titlePaint.setTextSize(size / 2.5f);
            float y = bounds.centerY() - (titlePaint.descent() + titlePaint.ascent()) / 2f;
            canvas.drawText(titleText, bounds.centerX(), y, titlePaint);
        }
    }
}
