/*
 * Backs a sectioned RecyclerView of account cards laid out by the SuperSLiM LayoutManager.
 * addSection appends an optional header row and one card row per data map, all tagged with the
 * index where that section starts. getItemViewType maps header, plain card and full card rows to
 * types 0, 1 and 2, and onCreateViewHolder inflates the matching layout. onBindViewHolder fills
 * the row from its map, then sets layout params so rows that share a start index form one section.
 * The click listener must be set before holders are created, because each card holder receives it
 * only at creation.
 */
package app.accounts.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnotec.R;
import com.obnotec.controller.custom.CircleView;
import com.obnotec.model.types.CardBrand;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Flat list of header and card rows in display order; an index here equals the adapter
     * position.
     */
    private final ArrayList<ListRow> items = new ArrayList<>();
    private final Context context;
    /**
     * Applied as headerDisplay to every header row in onBindViewHolder.
     */
    private int sectionFlags;
    private OnCardClickListener listener;


    public interface OnCardClickListener {
        void onItemClick(View view, int position);
        void onMoreClick(View view, int position);
    }

    /**
     * data is null for header rows; position is the adapter index of the first row of the section
     * this row belongs to.
     */
    private static class ListRow {
        public Map<String, Object> data;
        int position;
        boolean isHeader;
    }

    private static class HeaderEntry extends ListRow {
        public String title;
        HeaderEntry(String title, int position) {
            this.title = title;
            isHeader = true;
            this.position = position;
        }
    }

    /**
     * fullCard selects view type 2, whose layout also shows the available limit.
     */
    private static class CardEntry extends ListRow {
        boolean fullCard;

        CardEntry(Map<String, Object> data, boolean fullCard, int position) {
            this.data = data;
            this.fullCard = fullCard;
            this.position = position;
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.textview);
        }

        public void bindTitle(String title) {
            titleView.setText(title);
        }

        @Override
        public String toString() {
            return titleView.getText().toString();
        }
    }

    private class CardViewHolder extends RecyclerView.ViewHolder {
        private CircleView colorCircle;
        private TextView nameText;
        private View mainView;
        private TextView valueText;
        private TextView dateText;
        private View invoiceView;
        private OnCardClickListener clickListener;
        private View moreButton;
        private TextView statusText;

        CardViewHolder(View itemView) {
            super(itemView);
            moreButton = itemView.findViewById(R.id.more);
            this.mainView = itemView.findViewById(R.id.list_main_view);
            this.dateText = itemView.findViewById(R.id.list_text_date);
            this.nameText = itemView.findViewById(R.id.list_text_name);
            this.invoiceView = itemView.findViewById(R.id.list_item_fatura_atual);
            this.valueText = itemView.findViewById(R.id.list_text_value);
            this.colorCircle = itemView.findViewById(R.id.list_circle_view);
            this.statusText = itemView.findViewById(R.id.list_text_pgm_status);
        }

        /**
         * Reads the card's map by key; ativo and bloqueado must be non-null Booleans, or unboxing
         * throws NullPointerException.
         */
        public void bind(Map<String, Object> data, final int position) {
            boolean ativo = (Boolean) data.get("ativo");
            boolean bloqueado = (Boolean) data.get("bloqueado");
            CardBrand contaBandeira = CardBrand.fromObject(data.get("contaBandeira"));

            // Adjust the alpha of the view
            mainView.setAlpha(ativo && !bloqueado ? 1.0f : 0.5f);
            // Blocked cards get a tinted background as well as the half opacity set above;
            // inactive cards that are not blocked get only the half opacity.
            mainView.setBackgroundColor(!bloqueado ? Color.TRANSPARENT : context.getResources().getColor(R.color.background_conta_bloqueada));
            nameText.setText((String) data.get("nome"));
            // A blocked card shows a dash in place of its balance.
            valueText.setText(bloqueado ? "-" : (String) data.get("saldo"));
            dateText.setText(DateMoneyUtils.formatMediumDateMillis((Long) data.get("dataVencimento")));

            colorCircle.setFillColor((Integer) data.get("contaCor"));
            colorCircle.setPercentage((Integer) data.get("limitePorcentagem"));
            // Blocked cards show the lock icon in place of the brand icon; the account letter is
            // drawn only when the brand matches NENHUMA, otherwise the title is blank.
            colorCircle.setImageResourceId(bloqueado ? R.drawable.ic_lock_black_24dp : contaBandeira.getIconRes());
            colorCircle.setTitleText(CardBrand.NENHUMA.matches(contaBandeira) ? (String) data.get("contaLetra") : "");

            String pgmStatus = (String) data.get("pgmStatus");

            // The status badge is set INVISIBLE rather than GONE, so its space stays reserved;
            // pgmCor is read only when the badge is shown.
            if (bloqueado || pgmStatus == null || pgmStatus.isEmpty()) {
                statusText.setVisibility(View.INVISIBLE);
            } else {
                statusText.setText(pgmStatus);
                statusText.setVisibility(View.VISIBLE);
                UiUtils.setDrawableColor(statusText.getBackground(), (Integer) data.get("pgmCor"));
            }

            // A null negativo falls through to the negative colour; only an explicit false gives
            // the positive colour.
            int valueColorId = data.get("negativo") != null && !(Boolean)data.get("negativo") ? R.color.valor_positivo : R.color.valor_negativo;

            valueText.setTextColor(ContextCompat.getColorStateList(context, valueColorId));
            // Because of short-circuit evaluation, faturaAtual is unboxed only for cards that are
            // not blocked, so a blocked card may omit it while any other card must carry a
            // non-null Boolean.
            invoiceView.setVisibility(bloqueado || !(Boolean) data.get("faturaAtual") ? View.GONE : View.VISIBLE);

            // Both handlers pass on the position captured at this bind, which listeners can turn
            // into the row's map with getItem.
            if (clickListener != null) {
                mainView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onItemClick(v, position);
                    }
                });

                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onMoreClick(v, position);
                    }
                });
            }
        }

        /**
         * Called only from onCreateViewHolder, so a holder keeps whatever listener the adapter had
         * when the holder was created.
         */
        void setListener(OnCardClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public String toString() {
            return this.nameText.getText().toString();
        }
    }

    // Card row that also shows the available limit
    private class FullCardViewHolder extends CardViewHolder {
        private View borderDate;
        private View borderValue;
        private TextView disponivelText;

        FullCardViewHolder(View itemView) {
            super(itemView);
            this.borderDate = itemView.findViewById(R.id.list_border_date);
            this.borderValue = itemView.findViewById(R.id.list_border_value);
            this.disponivelText = itemView.findViewById(R.id.list_text_disponivel);
        }

        @Override
        public void bind(Map<String, Object> data, final int position) {
            // The base bind runs first so the shared card fields are filled before the limit
            // fields.
            super.bind(data, position);

            // These pass colour resource ids, as bind above passes the resource id from "pgmCor"
            // to the same helper.
            UiUtils.setDrawableColor(borderDate.getBackground(), R.color.purple);
            UiUtils.setDrawableColor(borderValue.getBackground(), R.color.orange);

            // A missing limiteDisponivel shows the unlimited text in place of an amount.
            if (data.get("limiteDisponivel") == null) {
                this.disponivelText.setText(R.string.txt_ilimitado);
            }
            else {
                this.disponivelText.setText((String) data.get("limiteDisponivel"));
            }
        }
    }

    public AccountListAdapter2(Context context) {
        this.context = context;
        // Header display flags for the layout manager: 0x1 | 0x10 with 0x8 cleared
        this.sectionFlags = 1;
        // Evaluates to 0x11 (17): 0x8 is not set in 0x1 | 0x10, so the mask leaves the value
        // unchanged.
        this.sectionFlags = (1 | 0x10) & ~8;
    }

    /**
     * Only holders created after this call receive the listener.
     */
    public void setListener(OnCardClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        final ListRow item = items.get(position);

        // Every non-header row that addSection adds is a CardEntry, so the cast below matches
        // every such row.
        if (item.isHeader) {
            return 0;
        } else if (((CardEntry)item).fullCard) {
            return 2;
        }
        else {
            return 1;
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        // The holder was chosen from this row's view type, so card holders always get a CardEntry
        // and header holders a HeaderEntry in the casts below.
        final ListRow item = items.get(position);
        final View itemView =  viewholder.itemView;

        if (viewholder instanceof FullCardViewHolder) {
            ((FullCardViewHolder)viewholder).bind(((CardEntry)item).data, position);
        } else if (viewholder instanceof CardViewHolder) {
            ((CardViewHolder)viewholder).bind(((CardEntry)item).data, position);
        } else if (viewholder instanceof HeaderViewHolder) {
            ((HeaderViewHolder)viewholder).bindTitle(((HeaderEntry)item).title);
        }

        // Mark this position as a header to the layout manager.
        final com.tonicartos.superslim.LayoutManager.LayoutParams lp = com.tonicartos.superslim.LayoutManager.LayoutParams.from(itemView.getLayoutParams());
        // Header rows stretch to full width with automatic start and end margins and use
        // sectionFlags as their display mode; card rows keep their inflated width.
        if (item.isHeader) {
            lp.headerEndMarginIsAuto = true;

            lp.headerStartMarginIsAuto = true;
            lp.headerDisplay = sectionFlags;

            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        lp.setSlm(com.tonicartos.superslim.LinearSLM.ID);
        // Every row of a section reports the same first position, which is how SuperSLiM groups
        // them; when the section has a header, this is the header's index.
        lp.setFirstPosition(item.position);
        itemView.setLayoutParams(lp);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
        // Stays null only for a view type other than 0, 1 or 2, which getItemViewType never
        // returns.
        RecyclerView.ViewHolder viewholder = null;
        final LayoutInflater inflater = LayoutInflater.from(vg.getContext());
        if (viewType == 1) {
            viewholder = new CardViewHolder(inflater.inflate(R.layout.list_item_cartao_credito, vg, false));
            ((CardViewHolder)viewholder).setListener(listener);
        } else if (viewType == 2) {
            viewholder = new FullCardViewHolder(inflater.inflate(R.layout.list_item_cartao_credito_completo, vg, false));
            ((CardViewHolder)viewholder).setListener(listener);
        } else if (viewType == 0) {
            viewholder = new HeaderViewHolder(inflater.inflate(R.layout.list_item_header, vg, false));
        }
        return viewholder;
    }

    /**
     * position is the list size before anything is added, which is the index where the section
     * starts. Example: on an empty adapter, addSection(title, two maps, false) adds a header at 0
     * and cards at 1 and 2, all with first position 0. A following addSection(null, one map, true)
     * adds a full card at 3 with first position 3. A title with an empty values list adds a lone
     * header, and the RecyclerView is not notified.
     */
    public void addSection(final String title, final List<Map<String, Object>> values, boolean fullCard) {
        int position = items.size();

        if (title != null) {
            items.add(new HeaderEntry(title, position));
        }

        for (Map<String, Object> value : values) {
            items.add(new CardEntry(value, fullCard, position));
        }
    }

    public void clear() {
        items.clear();
    }

    public Map<String, Object> getItem(int position) {
        // Returns null for NO_POSITION, for an index at or past the end, and for header rows,
        // whose data is null; any other negative index throws.
        return position == RecyclerView.NO_POSITION ? null : (position < items.size() ? items.get(position).data : null);
    }
}
