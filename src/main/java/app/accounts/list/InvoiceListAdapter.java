/*
 * Shows invoice transactions grouped by section. It reuses the base adapter's view-type dispatch,
 * binding and section layout params, but swaps in invoice-specific row and header layouts.
 * Sections built here hold a header followed by transactions, with no footer item, and card
 * backgrounds are turned off. Rows show overdue, unpaid and paid states and show the day of month
 * instead of a full date. A header hides its top divider when it is the first item.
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
import com.obnotec.utils.DateMoneyUtils;

import java.util.List;
import java.util.Map;

public class InvoiceListAdapter extends SectionedListAdapter {
    public InvoiceListAdapter(Context context) {
        super(context);
        // With cards off, inherited header titles get a transparent background. Invoice rows set
        // their own background and never read the flag.
        setUseCardBackground(false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View itemView;

        if (viewType == TYPE_TRANSACTION) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_transacao_fatura, parent, false);

            InvoiceTransactionViewHolder transactionViewHolder = new InvoiceTransactionViewHolder(itemView);

            viewHolder = transactionViewHolder;
            // Fields must be looked up before the first bind. This bindViews override fills only
            // the invoice fields and leaves the base holder's fields unset, which works because
            // bindTransaction is overridden too.
            transactionViewHolder.bindViews(itemView);
        } else if (viewType == TYPE_HEADER) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_header_fatura, parent, false);

            viewHolder = new InvoiceHeaderViewHolder(itemView);
        } else {
            // Balance, footer and empty types fall through to the base adapter, so those rows keep
            // the base layouts.
            viewHolder = super.onCreateViewHolder(parent, viewType);
        }

        return viewHolder;
    }

    @Override
    public void addSection(String headerTitle, String footerText, boolean highlightFooter, List<Map<String, Object>> data) {
        // Every item of the section records the header's index as its section start. With an empty
        // list and two maps, the header lands at 0 and the transactions at 1 and 2, all with
        // section start 0. footerText and highlightFooter are not stored, so no footer row
        // follows.
        int index = items.size();

        items.add(new HeaderItem(headerTitle, index));
        for (Map<String, Object> transactionData : data) {
            items.add(new TransactionItem(transactionData, index));
        }
    }

    private class InvoiceTransactionViewHolder extends SectionedListAdapter.TransactionViewHolder {
        private View mainView2;
        private View consolidatedView2;
        private View dividerEnd;
        private TextView dateText;
        private TextView valueText;
        private CircleView categoryCircle2;
        private TextView descriptionText;

        InvoiceTransactionViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViews(View itemView) {
            mainView2 = itemView.findViewById(R.id.list_main_view);
            consolidatedView2 = itemView.findViewById(R.id.list_view_consolidado);
            dividerEnd = itemView.findViewById(R.id.list_divider_horizontal_end);
            dateText = itemView.findViewById(R.id.list_text_data);
            valueText = itemView.findViewById(R.id.list_text_valor);
            categoryCircle2 = itemView.findViewById(R.id.list_circle_view);
            descriptionText = itemView.findViewById(R.id.list_text_descricao);
        }

        @Override
        public void bindTransaction(Map<String, Object> data, boolean isFirstPosition, boolean isLastPosition) {
            // negativo and consolidado must be present, because unboxing a missing Boolean throws.
            // atrasado is optional and counts as false when absent.
            boolean isExpense = (Boolean) data.get("negativo");
            boolean isPaid = (Boolean) data.get("consolidado");
            boolean isOverdue = data.containsKey("atrasado") && (Boolean) data.get("atrasado");

            // The end divider is dropped only on the last item of the whole list, not the last
            // item of each section.
            dividerEnd.setVisibility(isLastPosition ? View.GONE : View.VISIBLE);

            // Each branch sets the background, the marker visibility and both typefaces, because
            // recycled holders still carry the previous row's state. Overdue takes priority over
            // the paid flag.
            if (isOverdue) {
                consolidatedView2.setVisibility(View.INVISIBLE);
                valueText.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                descriptionText.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                mainView2.setBackgroundColor(ContextCompat.getColor(context, R.color.background_transacao_atrasada));
            } else if (! isPaid) {
                mainView2.setBackgroundResource(0);
                consolidatedView2.setVisibility(View.INVISIBLE);
                valueText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                descriptionText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            } else {
                mainView2.setBackgroundResource(0);
                consolidatedView2.setVisibility(View.VISIBLE);
                valueText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                descriptionText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }

            if (isExpense) {
                valueText.setTextColor(ContextCompat.getColorStateList(context, R.color.valor_negativo));
            } else {
                valueText.setTextColor(ContextCompat.getColorStateList(context, R.color.valor_positivo));
            }

            int day = DateMoneyUtils.getDayOfMonth((Long) data.get("data"));

            // Pads the day to two digits: day 7 gives "07" and day 15 gives "15".
            String text = "" + (day < 10 ? ("0" + day) : day);
            dateText.setText(text);
            valueText.setText((String) data.get("valor"));
            descriptionText.setText((String) data.get("descricao"));

            categoryCircle2.setFillColor((Integer) data.get("categoriaCor"));
            categoryCircle2.setImageResourceId((Integer) data.get("categoriaImagem"));
        }
    }

    protected class InvoiceHeaderViewHolder extends HeaderViewHolder {
        private View dividerStart;

        InvoiceHeaderViewHolder(View itemView) {
            super(itemView);

            this.dividerStart = itemView.findViewById(R.id.list_divider_horizontal_start);
        }

        @Override
        public void bindTitle(String title, int position) {
            super.bindTitle(title, position);

            // Position is the adapter position, so only a header at index 0 loses its top divider.
            // Later section headers keep it as a separator.
            dividerStart.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
