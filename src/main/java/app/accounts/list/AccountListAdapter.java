/*
 * Feeds a RecyclerView, laid out by the SuperSLiM layout manager, with a flat list of rows built
 * from sectioned account data. addSection appends an optional header row, one row per data map and
 * a closing footer row, and addHeader puts a title row in front of everything; each row records
 * the index where its section began. getItemViewType turns a row's flags into a view type,
 * onCreateViewHolder picks a layout and holder for that type, and onBindViewHolder fills the
 * holder and sets the section layout parameters. None of addHeader, addSection or clear notifies
 * the RecyclerView of changes.
 */
package app.accounts.list;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnotec.R;
import com.obnotec.controller.custom.CircleView;

import com.obnotec.model.types.CardBrand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows in display order; getItemCount, getItemViewType and the bind step all index straight
     * into this list, so a row's index here is its adapter position.
     */
    private final ArrayList<AccountRow> rows = new ArrayList<>();
    private final Context context;
    /**
     * Starts at 1; the constructor sets bit 0x10 and clears bit 8, leaving 17, the value
     * onBindViewHolder copies into headerDisplay for header rows.
     */
    private int spanSize = 1;

    public AccountListAdapter(Context context) {
        super();

        this.context = context;
        // Display flags applied to section headers.
        this.spanSize = (spanSize | 0x10);
        this.spanSize &= ~8;
    }

    /**
     * Returns the data map of the row at position, or null for NO_POSITION, for an index past the
     * end, and for title, header and footer rows, whose data is never set.
     */
    public Map<String, Object> getItemData(int position) {
        if (position == RecyclerView.NO_POSITION)
            return null;

        Map<String, Object> data = null;

        if (position < rows.size()) {
            AccountRow item = rows.get(position);
            data = item.data;
        }

        return data;
    }

    public boolean isContentPosition(int position) {
        // Type 3 is the fallback of getItemViewType, so account rows and any position at or past
        // the end count as content.
        return getItemViewType(position) == 3;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Flags are checked in the order title, header, footer; a row with none of them is an
        // account row, and a position beyond the list also yields 3.
        int itemViewType = 3;

        if (position < rows.size()) {
            AccountRow item = rows.get(position);

            if (item.isTitle) {
                itemViewType = 1;
            } else if (item.isHeader) {
                itemViewType = 2;
            } else if (item.isFooter) {
                itemViewType = 4;
            }
        }

        return itemViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Get the item at this position.
        AccountRow item = rows.get(position);
        View itemView = viewHolder.itemView;

        // The holder's class decides how the row is cast, which matches because RecyclerView only
        // hands back a holder created for the view type that getItemViewType derived from this
        // row; footer holders have nothing to bind.
        if (viewHolder instanceof AccountViewHolder) {
            ((AccountViewHolder) viewHolder).bind(((AccountItem) item).data);
        } else if (viewHolder instanceof SectionHeaderViewHolder) {
            ((SectionHeaderViewHolder) viewHolder).bind(((HeaderItem) item).text);
        } else if (viewHolder instanceof SectionTitleViewHolder) {
            ((SectionTitleViewHolder) viewHolder).bind(((TitleItem) item).titleText);
        }

        // The params are rebuilt through the SuperSLiM helper on every bind, so a recycled view is
        // reconfigured for its new row.
        com.tonicartos.superslim.LayoutManager.LayoutParams lp =
                com.tonicartos.superslim.LayoutManager.LayoutParams.from(itemView.getLayoutParams());

        if (item.isHeader) {
            // Header rows get the header display flags and span the full view width.
            lp.headerEndMarginIsAuto = true;
            lp.headerStartMarginIsAuto = true;
            lp.headerDisplay = spanSize;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // Every row uses the linear section layout.
        lp.setSlm(com.tonicartos.superslim.LinearSLM.ID);

        // Tag the row with the index at which its section starts.
        lp.setFirstPosition(item.position);

        itemView.setLayoutParams(lp);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder = null;

        // Types 1 and 2 both inflate the header layout but get different holders that restyle it;
        // any other type leaves the holder null.
        if (viewType == 3) {
            int layout = R.layout.list_item_conta;
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            viewHolder = new AccountViewHolder(view);
        } else if (viewType == 2) {
            int layout = R.layout.list_item_header;
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            viewHolder = new SectionHeaderViewHolder(view);
        } else if (viewType == 4) {
            int layout = R.layout.list_item_footer;
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            viewHolder = new FooterViewHolder(view);
        } else if (viewType == 1) {
            int layout = R.layout.list_item_header;
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            viewHolder = new SectionTitleViewHolder(view);
        }

        return viewHolder;
    }

    public void addHeader(String headerText) {
        if (headerText != null) {
            final AccountRow header = new TitleItem(headerText);
            // Inserting at index 0 shifts every existing row down by one; the title keeps position
            // 0, the int default, since TitleItem never sets it.
            final int position = 0;
            rows.add(position, header);
        }
    }

    public void addSection(String headerText, List<Map<String, Object>> dataList) {
        // The row count before adding is the index of this section's first row; for example, on an
        // empty list addSection("A", two maps) adds the header at 0, items at 1 and 2 and a footer
        // at 3, all with position 0, and the next section starts at 4.
        final int index = rows.size();
        boolean hasHeader = false;

        if (headerText != null) {
            hasHeader = true;
            final HeaderItem header = new HeaderItem(headerText, index);
            rows.add(header);
        }

        // dataList must not be null; an empty list still yields the header, if any, and the
        // footer.
        for (Map<String, Object> data : dataList) {
            final AccountItem item = new AccountItem(data, hasHeader, index);
            rows.add(item);
        }

        // A footer is appended for every section, even one with no header and no items.
        final FooterItem footer = new FooterItem(index);
        rows.add(footer);
    }

    public void clear() {
        rows.clear();
    }

    private class AccountViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private View divider;
        private TextView nameView;
        private CircleView circleView;

        AccountViewHolder(View root) {
            super(root);
            this.root = root;
            divider = root.findViewById(R.id.list_divider);
            nameView = (TextView) root.findViewById(R.id.text);
            circleView = (CircleView) root.findViewById(R.id.circleView);
        }

        /**
         * Expects every key read here to be present: the Boolean values are unboxed, so a missing
         * "divider", "selected", "bloqueado" or "ativo" throws a NullPointerException, as does a
         * missing "color".
         */
        public void bind(Map<String, Object> data) {
            nameView.setText((String) data.get("nome"));
            divider.setVisibility((Boolean) data.get("divider") ? View.VISIBLE : View.GONE);
            final boolean selected = (Boolean) data.get("selected");
            int typeface = selected ? Typeface.BOLD : Typeface.NORMAL;
            nameView.setTypeface(null, typeface);
            int color = selected ? R.color.color_primary : R.color.black;
            nameView.setTextColor(ContextCompat.getColor(context, color));

            final CardBrand bandeira = CardBrand.fromObject(data.get("bandeira"));
            circleView.setImageResourceId(bandeira.getIconRes());
            circleView.setFillColor((Integer) data.get("color"));
            // The letter is shown only when the brand is NENHUMA; for any other brand the text is
            // set to empty, so a recycled view does not keep an older letter.
            String titleText = (!CardBrand.NENHUMA.matches(bandeira)) ? "" : (String) data.get
                    ("letra");
            circleView.setTitleText(titleText);

            boolean bloqueado = (Boolean) data.get("bloqueado");
            boolean ativo = (Boolean) data.get("ativo");
            // A row is fully opaque only when active and not blocked; active but blocked, or
            // inactive, gives 0.5.
            float alpha = (ativo && ! bloqueado) ? 1.0f : 0.5f;
            root.setAlpha(alpha);
        }

        @Override
        public String toString() {
            return nameView.getText().toString();
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View root) {
            super(root);
            // The footer layout is reused as a bare spacer: its background is removed and both its
            // line and its text are hidden.
            root.setBackgroundResource(0);
            root.findViewById(R.id.line).setVisibility(View.GONE);
            root.findViewById(R.id.textview).setVisibility(View.GONE);
        }
    }

    /**
     * Base row record; each subclass sets at most one flag, and position holds the index of the
     * first row of the row's section.
     */
    private static class AccountRow {
        public Map<String, Object> data;
        public boolean isHeader;
        public boolean isFooter;
        public boolean isTitle;
        public int position;
    }

    private static class FooterItem extends AccountRow {
        public FooterItem(int index) {
            super();

            isFooter = true;
            position = index;
        }
    }

    /**
     * The only row kind whose data map is set, and the one with no flag, which makes it view type
     * 3.
     */
    private static class AccountItem extends AccountRow {
        public AccountItem(Map<String, Object> data, boolean hasHeader, int index) {
            super();

            this.data = data;
            position = index;
        }
    }

    private static class HeaderItem extends AccountRow {
        public String text;

        public HeaderItem(String headerText, int index) {
            super();

            text = headerText;
            isHeader = true;
            position = index;
        }
    }

    /**
     * Sets no position, so it keeps the int default 0.
     */
    private static class TitleItem extends AccountRow {
        public String titleText;

        public TitleItem(String headerText) {
            super();

            titleText = headerText;
            isTitle = true;
        }
    }

    private class SectionTitleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        SectionTitleViewHolder(View root) {
            super(root);
            // Restyles the shared header layout for the top title: original letter case, the
            // background color, a left inset and equal top and bottom padding from dimensions,
            // with the right padding kept.
            titleView = (TextView) root.findViewById(R.id.textview);
            titleView.setAllCaps(false);
            titleView.setBackgroundColor(ContextCompat.getColor(context, R.color.background));
            int left = context.getResources().getDimensionPixelSize(R.dimen
                    .header_contas_padding_left);
            int vertical = context.getResources().getDimensionPixelSize(R.dimen.value_twenty_five);
            titleView.setPadding(left, vertical, titleView.getPaddingRight(), vertical);
        }

        public void bind(String text) {
            titleView.setText(text);
        }

        @Override
        public String toString() {
            return titleView.getText().toString();
        }
    }

    private class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        SectionHeaderViewHolder(View root) {
            super(root);
            // Section headers keep the layout's top, right and bottom padding and only take a new
            // left inset and a white background.
            titleView = (TextView) root.findViewById(R.id.textview);
            titleView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            titleView.setPadding(context.getResources().getDimensionPixelSize(R.dimen
                            .header_contas_padding_left), titleView.getPaddingTop(),
                    titleView.getPaddingRight(), titleView.getPaddingBottom());
        }

        public void bind(String text) {
            titleView.setText(text);
        }

        @Override
        public String toString() {
            return titleView.getText().toString();
        }
    }
}
