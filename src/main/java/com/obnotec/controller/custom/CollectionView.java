package com.obnotec.controller.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Missing from the first commit; written from its callers (FilterDrawerAdapter, ViewFactory): a
 * list view made of sections, each an ItemInfo with an optional header and divider and its items,
 * gathered in a Sections inventory. Only the members the callers use.
 */
public class CollectionView extends LinearLayout {

    public CollectionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** The sections shown, in order. */
    public static class Sections {
        private final List<ItemInfo> sections = new ArrayList<>();

        public void addSection(ItemInfo section) {
            sections.add(section);
        }
    }

    /** One section: its view type, header title, whether header and divider show, and its items. */
    public static class ItemInfo {
        private final int type;
        private int startIndex;
        private boolean showHeader;
        private boolean showDivider;
        private String headerTitle;
        private final List<Object> items = new ArrayList<>();

        public ItemInfo(int type) {
            this.type = type;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        public void setShowHeader(boolean showHeader) {
            this.showHeader = showHeader;
        }

        public void setShowDivider(boolean showDivider) {
            this.showDivider = showDivider;
        }

        public void setHeaderTitle(String headerTitle) {
            this.headerTitle = headerTitle;
        }

        public void addItem(Object item) {
            items.add(item);
        }
    }
}
