/*
 * Flattens sections of transaction maps into one list of flagged items and shows them in a
 * RecyclerView laid out by the superslim sectioned layout manager. getItemViewType turns each
 * item's flags into a type constant, and onCreateViewHolder inflates the matching layout and
 * holder. onBindViewHolder calls the holder's bind method, then gives every view section layout
 * params keyed by the item's section start. The list is built only through addBalance, addSection
 * and clearItems, which change the backing list without any notify call of their own. The
 * card-background flag is shared by all inner holders and switches rows between card drawables
 * with margins and flat rows.
 */
package app.accounts.list;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnotec.R;
import com.obnotec.controller.custom.CircleView;
import com.obnotec.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SectionedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The type values only need to be distinct, because getItemViewType and onCreateViewHolder
     * compare against them.
     */
    protected static final int TYPE_EMPTY = 0;
    protected static final int TYPE_BALANCE = 1;
    protected static final int TYPE_HEADER = 2;
    protected static final int TYPE_TRANSACTION = 3;
    protected static final int TYPE_FOOTER = 4;

    /**
     * The transaction, header and footer holders read this at bind time, so a change affects rows
     * bound afterwards.
     */
    private boolean useCardBackground = true;
    // Display flags applied to the section header layout params
    private int layoutMode = 1;
    /**
     * Flat backing list in display order. Adapter positions index straight into it, and each
     * item's sectionStart points back to its section's header position.
     */
    protected final ArrayList<ListItem> items = new ArrayList<>();
    protected Context context;

    public SectionedListAdapter(Context context) {
        this.context = context;
        // Adjusts the header display flags once per adapter, before any bind copies them into
        // header layout params.
        layoutMode |= 0x10;
        layoutMode &= ~8;
    }

    protected ListItem getItem(int position) {
        // NO_POSITION and positions at or past the end yield null, so getItemData and
        // isTransaction return null or false there instead of throwing.
        if (position == RecyclerView.NO_POSITION) {
            return null;
        }

        return position < items.size() ? items.get(position) : null;
    }

    /**
     * Returns the row map for transactions and the balance item. Headers and footers give null.
     */
    public Map<String, Object> getItemData(int position) {
        ListItem item = getItem(position);

        return item != null ? item.data : null;
    }

    public boolean isTransaction(int position) {
        return (getItemViewType(position) == TYPE_TRANSACTION);
    }

    /**
     * Protected so a subclass can switch cards off in its constructor, before any row is bound.
     */
    protected void setUseCardBackground(boolean useCardBackground) {
        this.useCardBackground = useCardBackground;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = getItem(position);

        // An unknown position maps to -1, which matches none of the type constants.
        if (item == null) {
            return -1;
        }

        // Flags are tested in a fixed order, so an item with several flags set takes the first
        // match. Items with no flag set are transactions.
        if (item.balance) {
            return TYPE_BALANCE;
        }

        if (item.header) {
            return TYPE_HEADER;
        }

        if (item.footer) {
            return TYPE_FOOTER;
        }

        if (item.empty) {
            return TYPE_EMPTY;
        }

        return TYPE_TRANSACTION;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null) {
            return;
        }

        // Uses get rather than getItem, so position must be within the list here.
        ListItem item = items.get(position);
        View mainView = holder.itemView;

        if (holder instanceof TransactionViewHolder) {
            // Last means last in the whole list, not last in the section.
            boolean isLastPosition = (items.size() - 1 == position);
            // The first transaction directly follows its section header
            boolean isFirstPosition = (item.sectionStart + 1 == position);

            ((TransactionViewHolder) holder).bindTransaction(((TransactionItem) item).data, isFirstPosition, isLastPosition);
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bindTitle(((HeaderItem) item).title, position);
        } else if (holder instanceof FooterViewHolder) {
            // Footer rows also need to know whether they end the list, so they can trim their
            // bottom spacing when cards are off.
            FooterItem footerItem = (FooterItem) item;
            boolean isLastPosition = (items.size() - 1 == position);

            ((FooterViewHolder) holder).bindFooter(footerItem.text, footerItem.highlighted, isLastPosition);
        } else if (holder instanceof BalanceViewHolder) {
            ((BalanceViewHolder) holder).bindBalance(((BalanceItem) item).data);
        } else if (holder instanceof EmptyViewHolder) {
            // Empty items carry resource ids, and -1 tells bindEmpty to hide that part.
            EmptyItem emptyItem = (EmptyItem) item;
            ((EmptyViewHolder) holder).bindEmpty(emptyItem.imageRes, emptyItem.titleRes, emptyItem.subtitleRes);
        }

        // Wraps the view's current params in the superslim type so that section fields can be set.
        // This runs for every item type after binding.
        com.tonicartos.superslim.LayoutManager.LayoutParams layoutParams = com.tonicartos.superslim.LayoutManager.LayoutParams.from(mainView.getLayoutParams());

        // Only headers set header fields. Holders are created per view type, so a header view is
        // only rebound with header items.
        if (item.header) {
            layoutParams.isHeader = true;
            layoutParams.headerDisplay = layoutMode;
            layoutParams.headerStartMarginIsAuto = true;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // Every item, header included, uses the linear section layout and gives its section's
        // header position as first position. For a section added at index 4, the header, its rows
        // and its footer all pass 4.
        layoutParams.setSlm(com.tonicartos.superslim.LinearSLM.ID);
        layoutParams.setFirstPosition(item.sectionStart);

        mainView.setLayoutParams(layoutParams);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unmatched view type, such as -1, leaves the holder null.
        RecyclerView.ViewHolder viewHolder = null;
        View itemView;

        if (viewType == TYPE_TRANSACTION) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_transacao, parent, false);

            TransactionViewHolder transactionViewHolder = new TransactionViewHolder(itemView);
            viewHolder = transactionViewHolder;
            // bindViews must run before any bindTransaction, because the holder's constructor
            // looks up no views.
            transactionViewHolder.bindViews(itemView);
        } else if (viewType == TYPE_HEADER) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_header, parent, false);

            viewHolder = new HeaderViewHolder(itemView);
        } else if (viewType == TYPE_FOOTER) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_footer, parent, false);

            viewHolder = new FooterViewHolder(itemView);
        } else if (viewType == TYPE_BALANCE) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_saldoinicial, parent, false);

            viewHolder = new BalanceViewHolder(itemView);
        } else if (viewType == TYPE_EMPTY) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_emptyview, parent, false);

            viewHolder = new EmptyViewHolder(itemView);
        }

        return viewHolder;
    }

    public void addBalance(Map<String, Object> balanceData) {
        // Inserted at the front with section start 0 and the balance flag, so it is typed as a
        // balance row.
        items.add(0, new BalanceItem(balanceData));
    }

    public void addSection(String headerTitle, String footerText, boolean highlightFooter, List<Map<String, Object>> data) {
        // The header index is the list size before adding. With three items present and two maps,
        // the header goes to 3, the rows to 4 and 5 and the footer to 6, all with section start 3.
        // An empty data list still yields a header and a footer.
        int index = items.size();

        items.add(new HeaderItem(headerTitle, index));
        for (Map<String, Object> transactionData : data) {
            items.add(new TransactionItem(transactionData, index));
        }
        items.add(new FooterItem(footerText, highlightFooter, index));
    }

    public void clearItems() {
        // Only empties the list; the caller has to tell the RecyclerView that the data changed.
        items.clear();
    }

    /**
     * Holds the base row's views. Its fields stay null until bindViews runs.
     */
    protected class TransactionViewHolder extends RecyclerView.ViewHolder {
        private View divider;
        private View consolidatedView;
        private View mainView;
        private CircleView categoryCircle;
        private TextView textDate;
        private TextView textValue;
        private TextView textDescription;
        private ImageView imageOrigin;
        private TextView textOrigin;
        private ImageView imageDestination;
        private TextView textDestination;
        private ImageView imageRecurring;
        private ImageView imageAlert;
        private ImageView imageNote;
        private TextView labelPgm;

        TransactionViewHolder(View itemView) {
            super(itemView);
        }

        public void bindTransaction(Map<String, Object> data, boolean isFirstPosition, boolean isLastPosition) {
            // negativo, pgmFatura, consolidado, transferencia, divider, nota and alerta must all
            // be present, because unboxing a missing Boolean throws. atrasado and recursiva are
            // optional and default to false.
            boolean isExpense = (Boolean) data.get("negativo");
            boolean isPgmFatura = (Boolean) data.get("pgmFatura");
            boolean isPaid = (Boolean) data.get("consolidado");
            boolean isTransfer = (Boolean) data.get("transferencia");
            boolean isOverdue = false;
            // Starts from the plain card drawable, using the first variant for the row right after
            // its header. The overdue branch swaps in the yellow pair.
            int backgroundResource = (isFirstPosition ? R.drawable.list_border_item_content_first : R.drawable.list_border_item_content);

            if (data.containsKey("atrasado")) {
                isOverdue = (Boolean) data.get("atrasado");
            }

            divider.setVisibility(((Boolean)data.get("divider")) ? View.VISIBLE : View.GONE);

            // The invoice-payment label is tinted light gray each time it is shown.
            if (isPgmFatura) {
                labelPgm.setVisibility(View.VISIBLE);
                UiUtils.setDrawableColor(labelPgm.getBackground(), R.color.light_gray);
            } else {
                labelPgm.setVisibility(View.GONE);
            }

            imageNote.setVisibility((Boolean) data.get("nota") ? View.VISIBLE : View.GONE);
            imageAlert.setVisibility((Boolean) data.get("alerta") ? View.VISIBLE : View.GONE);

            if (data.containsKey("recursiva") && (Boolean) data.get("recursiva")) {
                imageRecurring.setVisibility(View.VISIBLE);
            } else {
                imageRecurring.setVisibility(View.GONE);
            }


            // Each branch resets the marker visibility and both typefaces, because holders are
            // recycled. Overdue takes priority over paid. An unpaid row shows a bold description
            // with a normal value, while an overdue row bolds both.
            if (isOverdue) {
                consolidatedView.setVisibility(View.INVISIBLE);
                textValue.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                textDescription.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                backgroundResource = (isFirstPosition ? R.drawable.list_border_item_content_first_yellow : R.drawable.list_border_item_content_yellow);
            } else if (!isPaid) {
                consolidatedView.setVisibility(View.INVISIBLE);
                textValue.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                textDescription.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            } else {
                consolidatedView.setVisibility(View.VISIBLE);
                textValue.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                textDescription.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }

            // Without cards, only overdue rows get a fill color, and the margins are zeroed so
            // rows sit flush. The cast requires the view's params to be RecyclerView.LayoutParams.
            if (useCardBackground) {
                mainView.setBackgroundResource(backgroundResource);
            } else {
                if (isOverdue) {
                    mainView.setBackgroundColor(ContextCompat.getColor(context, R.color.background_transacao_atrasada));
                } else {
                    mainView.setBackgroundResource(0);
                }

                RecyclerView.LayoutParams marginLayoutParams = (RecyclerView.LayoutParams) mainView.getLayoutParams();

                marginLayoutParams.setMargins(0, 0, 0, 0);
                mainView.setLayoutParams(marginLayoutParams);
            }

            if (isExpense) {
                textValue.setTextColor(ContextCompat.getColorStateList(context, R.color.valor_negativo));
            } else {
                textValue.setTextColor(ContextCompat.getColorStateList(context, R.color.valor_positivo));
            }

            textValue.setText((String) data.get("valor"));
            textDescription.setText((String) data.get("descricao"));

            // Transfers show both accounts, and the two icons swap between expense and income
            // while the texts stay in place. Other rows show the category, then the origin
            // account.
            if (isTransfer) {
                textOrigin.setText((String) data.get("contaOrigem"));
                imageOrigin.setImageResource(isExpense ? R.drawable.trs_conta_origem : R.drawable.trs_conta_destino);
                textDestination.setText((String) data.get("contaDestino"));
                imageDestination.setImageResource(isExpense ? R.drawable.trs_conta_destino : R.drawable.trs_conta_origem);
            } else {
                imageOrigin.setImageResource(R.drawable.trs_categoria);
                textOrigin.setText((String) data.get("categoria"));
                imageDestination.setImageResource(R.drawable.trs_conta);
                textDestination.setText((String) data.get("contaOrigem"));
            }

            categoryCircle.setFillColor((Integer) data.get("categoriaCor"));
            categoryCircle.setImageResourceId((Integer) data.get("categoriaImagem"));

            // A preformatted date shows the date line and a small top padding on the description.
            // Without one, the date is hidden and the larger value_sixteen top padding is used. In
            // both cases card_padding goes into the right-hand slot of setPadding and the bottom
            // is 0.
            if (data.containsKey("formatedData")) {
                textDate.setVisibility(View.VISIBLE);
                textDate.setText((String) data.get("formatedData"));

                int paddingLft = context.getResources().getDimensionPixelSize(R.dimen.value_two);
                int paddingTop = context.getResources().getDimensionPixelSize(R.dimen.value_two);
                int paddingBottom = context.getResources().getDimensionPixelSize(R.dimen.card_padding);

                textDescription.setPadding(paddingLft, paddingTop, paddingBottom, 0);
            } else {
                textDate.setVisibility(View.GONE);

                int paddingLft = context.getResources().getDimensionPixelSize(R.dimen.value_two);
                int paddingBottom = context.getResources().getDimensionPixelSize(R.dimen.card_padding);
                int paddingTop = context.getResources().getDimensionPixelSize(R.dimen.value_sixteen);

                textDescription.setPadding(paddingLft, paddingTop, paddingBottom, 0);
            }
        }

        /**
         * Looks up every view once per holder. onCreateViewHolder calls this right after
         * construction.
         */
        public void bindViews(View itemView) {
            divider = itemView.findViewById(R.id.list_divider);
            mainView = itemView.findViewById(R.id.list_main_view);
            consolidatedView = itemView.findViewById(R.id.list_view_consolidado);
            categoryCircle = itemView.findViewById(R.id.list_circle_view);
            textDate = itemView.findViewById(R.id.list_text_data);
            textValue = itemView.findViewById(R.id.list_text_valor);
            textDescription = itemView.findViewById(R.id.list_text_descricao);
            imageOrigin = itemView.findViewById(R.id.img_view_1);
            textOrigin = itemView.findViewById(R.id.list_text_1);
            imageDestination = itemView.findViewById(R.id.img_view_2);
            textDestination = itemView.findViewById(R.id.list_text_2);
            imageRecurring = itemView.findViewById(R.id.img_view_rec);
            imageAlert = itemView.findViewById(R.id.img_view_ale);
            imageNote = itemView.findViewById(R.id.img_view_not);
            labelPgm = itemView.findViewById(R.id.img_view_pgm);
        }
    }

    protected static class TransactionItem extends ListItem {
        TransactionItem(Map<String, Object> data, int sectionStart) {
            super(data);
            this.sectionStart = sectionStart;
        }
    }

    protected class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.textview);
        }

        public void bindTitle(String title, int position) {
            titleView.setText(title);

            // With cards off, the title gets a transparent background. With cards on, the
            // background is left untouched.
            if (!useCardBackground) {
                titleView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
            }
        }
    }

    protected static class HeaderItem extends ListItem {
        String title;

        HeaderItem(String title, int sectionStart) {
            // Headers carry no data map, so getItemData returns null at a header position.
            super(null);
            this.title = title;
            header = true;
            this.sectionStart = sectionStart;
        }
    }

    private class EmptyViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView subtitleView;

        EmptyViewHolder(View view) {
            super(view);

            // Makes the inflated view visible, whatever visibility the layout declares.
            view.setVisibility(View.VISIBLE);
            iconView = itemView.findViewById(R.id.imageView);
            titleView = itemView.findViewById(R.id.textViewTitle);
            subtitleView = itemView.findViewById(R.id.textViewSubtitle);
        }

        public void bindEmpty(int emptyIconRes, int emptyTitleRes, int emptySubtitleRes) {

            // -1 marks an absent resource and hides that view. The icon is capped at the
            // emptyview_image_faturas height.
            if (emptyIconRes != -1) {
                iconView.setImageResource(emptyIconRes);
                iconView.setVisibility(View.VISIBLE);
                iconView.setMaxHeight(context.getResources().getDimensionPixelOffset(R.dimen.emptyview_image_faturas));
            } else {
                iconView.setVisibility(View.GONE);
            }

            if (emptyTitleRes != -1) {
                titleView.setText(emptyTitleRes);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }

            if (emptySubtitleRes != -1) {
                subtitleView.setText(emptySubtitleRes);
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                // Without a subtitle, the title loses its padding and the icon gets
                // emptyview_image_bottom as its bottom padding.
                titleView.setPadding(0, 0, 0, 0);
                subtitleView.setVisibility(View.GONE);
                iconView.findViewById(R.id.imageView).setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.emptyview_image_bottom));
            }
        }
    }

    private static class EmptyItem extends ListItem {
        int imageRes;
        int titleRes;
        int subtitleRes;

        protected EmptyItem() {
            super(null);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private View lineView;
        private TextView textView;

        FooterViewHolder(View view) {
            super(view);

            rootView = view;
            lineView = itemView.findViewById(R.id.line);
            textView = itemView.findViewById(R.id.textview);
        }

        /**
         * With cards off, the footer background is removed, and the last footer in the list loses
         * its bottom margin and bottom padding while keeping its side spacing.
         */
        public void bindFooter(String text, boolean highlighted, boolean isLastPosition) {
            if (!useCardBackground) {
                rootView.setBackgroundResource(0);

                if (isLastPosition) {
                    RecyclerView.LayoutParams marginLayoutParams = (RecyclerView.LayoutParams) rootView.getLayoutParams();

                    marginLayoutParams.setMargins(marginLayoutParams.leftMargin, 0, marginLayoutParams.rightMargin, 0);
                    rootView.setLayoutParams(marginLayoutParams);

                    rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), 0);
                }
            }

            // Null or empty text hides both the text and the line. Otherwise the text gets the
            // negative color when highlighted and the positive color when not.
            if (text == null || text.isEmpty()) {
                textView.setVisibility(View.GONE);
                lineView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                lineView.setVisibility(View.VISIBLE);
                textView.setText(text);
                textView.setTextColor(ContextCompat.getColorStateList(context, (highlighted ? R.color.valor_negativo :
                                                                        R.color.valor_positivo)));
            }
        }
    }

    /**
     * Stores the section's footer text and highlight flag, along with the header index of its
     * section.
     */
    private static class FooterItem extends ListItem {
        String text;
        boolean highlighted;

        FooterItem(String text, boolean highlighted, int sectionStart) {
            super(null);

            footer = true;
            this.text = text;
            this.highlighted = highlighted;
            this.sectionStart = sectionStart;
        }
    }

    private class BalanceViewHolder extends RecyclerView.ViewHolder {
        private TextView leftText;
        private TextView rightText;

        BalanceViewHolder(View itemView) {
            super(itemView);

            leftText = itemView.findViewById(R.id.list_text_left);
            rightText = itemView.findViewById(R.id.list_text_right);
        }

        public void bindBalance(Map<String, Object> data) {
            // Every key is optional. A missing text or value shows an empty string, and a missing
            // negativo falls back to the positive color.
            Object text = data.get("text");
            Object value = data.get("value");
            Object isExpense = data.get("negativo");

            leftText.setText(text != null ? (String) text : "");
            rightText.setText(value != null ? (String) value : "");

            if (isExpense != null && (Boolean) isExpense) {
                rightText.setTextColor(ContextCompat.getColorStateList(context, R.color.valor_negativo));
            } else {
                rightText.setTextColor(ContextCompat.getColorStateList(context, R.color.valor_positivo));
            }
        }
    }

    private static class BalanceItem extends ListItem {
        BalanceItem(Map<String, Object> data) {
            super(data);

            this.balance = true;
        }
    }

    /**
     * Base of all items. The flags select the view type, data holds the row map for transactions
     * and the balance, and sectionStart defaults to 0 unless a subclass sets it.
     */
    private static class ListItem {
        int sectionStart;
        boolean header;
        boolean balance;
        boolean footer;
        boolean empty;
        Map<String, Object> data;

        ListItem(Map<String, Object> data) {
            this.data = data;
        }
    }
}
