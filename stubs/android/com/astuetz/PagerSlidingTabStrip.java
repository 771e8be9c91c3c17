// Stand-in for com.astuetz.PagerSlidingTabStrip (the served 1.0.1 is built on the pre-AndroidX
// support ViewPager): a horizontal strip with one text tab per page title of an AndroidX ViewPager,
// a tap on a tab selects its page, and an indicator line is drawn under the current tab.
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabsContainer;
    private final Paint paint = new Paint();
    private ViewPager pager;
    private int currentPosition;
    private boolean scrollPending;
    private int indicatorColor = 0xFF666666;
    /**
     * Defaults here are raw pixels, whereas the library converts its default heights, padding and
     * text size from dp by screen density.
     */
    private int indicatorHeight = 8;
    private int underlineColor = 0x1A000000;
    private int underlineHeight = 2;
    /**
     * dividerColor is stored but onDraw never draws dividers, unlike the library, which draws one
     * between each pair of tabs.
     */
    private int dividerColor = 0x1A000000;
    private int tabPadding = 24;
    private int tabBackgroundResId;
    private boolean textAllCaps = true;
    private int tabTextSize = 12;
    private int tabTextColor = 0xFF666666;
    private Typeface tabTypeface;
    private int tabTypefaceStyle = Typeface.BOLD;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        // The strip's own XML attributes in attrs are not read here, unlike the library, which
        // takes colors, heights and padding from them.
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // The indicator moves only when a page is selected; the library also slides it while the
        // page scrolls.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                scrollToCurrent();
                invalidate();
            }
        });
        notifyDataSetChanged();
    }

    /** Rebuilds the tabs from the pager adapter's page titles. */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = pager.getAdapter().getPageTitle(i);
            TextView tab = new TextView(getContext());
            tab.setText(title == null ? "" : (textAllCaps ? title.toString().toUpperCase() : title));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setFocusable(true);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
            tab.setTextColor(tabTextColor);
            tab.setTypeface(tabTypeface, tabTypefaceStyle);
            if (tabBackgroundResId != 0) {
                tab.setBackgroundResource(tabBackgroundResId);
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        currentPosition = pager.getCurrentItem();
        scrollToCurrent();
        invalidate();
    }

    /** Brings the selected tab to the middle of the strip, now or at the next layout. */
    private void scrollToCurrent() {
        View tab = tabsContainer.getChildAt(currentPosition);
        scrollPending = tab == null || tab.getWidth() == 0;
        if (!scrollPending) {
            scrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollPending) {
            scrollToCurrent();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        paint.setColor(underlineColor);
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
        View current = tabsContainer.getChildAt(currentPosition);
        if (current != null) {
            paint.setColor(indicatorColor);
            canvas.drawRect(current.getLeft(), height - indicatorHeight, current.getRight(), height, paint);
        }
    }

    public void setAllCaps(boolean textAllCaps) { this.textAllCaps = textAllCaps; }
    public void setUnderlineHeight(int height) { this.underlineHeight = height; invalidate(); }
    public void setIndicatorHeight(int height) { this.indicatorHeight = height; invalidate(); }
    public void setIndicatorColorResource(int resId) { this.indicatorColor = ContextCompat.getColor(getContext(), resId); invalidate(); }
    public void setUnderlineColorResource(int resId) { this.underlineColor = ContextCompat.getColor(getContext(), resId); invalidate(); }
    public void setDividerColorResource(int resId) { this.dividerColor = ContextCompat.getColor(getContext(), resId); invalidate(); }
    public void setTabPaddingLeftRight(int paddingPx) { this.tabPadding = paddingPx; }
    public void setTabBackground(int resId) { this.tabBackgroundResId = resId; }
    /**
     * Applies only to tabs built at the next notifyDataSetChanged, while the library restyles
     * existing tabs at once.
     */
    public void setTextSize(int textSizePx) { this.tabTextSize = textSizePx; }
    public void setTextColor(int textColor) { this.tabTextColor = textColor; }

    public void setTypeface(Typeface typeface, int style) {
        this.tabTypeface = typeface;
        this.tabTypefaceStyle = style;
    }
}
