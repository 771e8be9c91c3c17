/*
 * Shows a flat list of line rows, one per data map, each with in and out texts, a day, a label, a
 * value, a main divider and start and end horizontal dividers. addItems appends maps tagged with
 * the index where that batch starts. onBindViewHolder fills the row and sets SuperSLiM layout
 * params so each batch lays out as one linear section. The value is coloured by the map's negativo
 * flag.
 */
package app.accounts.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnotec.R;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LineItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<LineRow> items = new ArrayList<>();
    private final Context context;

    private static class LineRow {
        public Map<String, Object> data;
        public int position;
    }

    private static class LineEntry extends LineRow {
        public LineEntry(Map<String, Object> data, int position) {
            this.data = data;
            this.position = position;
        }
    }

    private class LineViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private TextView valueView;
        private TextView inView;
        private TextView outView;
        private TextView dayView;
        private View divider;
        private View dividerEndView;
        private View dividerStartView;

        LineViewHolder(View itemView) {
            super(itemView);
            this.divider = itemView.findViewById(R.id.list_divider);
            this.inView = itemView.findViewById(R.id.list_in);
            this.outView = itemView.findViewById(R.id.list_out);
            this.textView = itemView.findViewById(R.id.list_text);
            this.valueView = itemView.findViewById(R.id.list_value);
            this.dayView = itemView.findViewById(R.id.list_text_date);
            this.dividerEndView = itemView.findViewById(R.id.list_divider_horizontal_end);
            this.dividerStartView = itemView.findViewById(R.id.list_divider_horizontal_start);
        }

        /**
         * Every key is read by cast; first, last and negativo must be non-null Booleans, or
         * unboxing throws NullPointerException.
         */
        public void bind(Map<String, Object> data) {
            inView.setText((String) data.get("in"));
            outView.setText((String) data.get("out"));
            dayView.setText((String) data.get("day"));
            textView.setText((String) data.get("text"));
            valueView.setText((String) data.get("value"));
            // last hides both the main divider and the end divider, while first hides only the
            // start divider, so a single row marked both first and last shows none of the three.
            divider.setVisibility((Boolean)data.get("last") ? View.INVISIBLE : View.VISIBLE);
            dividerEndView.setVisibility((Boolean)data.get("last") ? View.INVISIBLE : View.VISIBLE);

            dividerStartView.setVisibility((Boolean)data.get("first") ? View.INVISIBLE : View.VISIBLE);

            // A null negativo throws here rather than falling through to the negative colour.
            if ((Boolean) data.get("negativo")) {
                valueView.setTextColor(ContextCompat.getColorStateList(context, R.color.valor_negativo));
            } else {
                valueView.setTextColor(ContextCompat.getColorStateList(context, R.color.valor_positivo));
            }
        }

        @Override
        public String toString() {
            return this.textView.getText().toString();
        }
    }

    public LineItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, so every holder is a LineViewHolder and the cast in
        // onBindViewHolder always holds.
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        final LineRow item = items.get(position);
        final View itemView =  viewholder.itemView;

        ((LineViewHolder)viewholder).bind(((LineEntry)item).data);

        // Section layout parameters for the layout manager.
        final LayoutManager.LayoutParams lp = LayoutManager.LayoutParams.from(itemView.getLayoutParams());
        lp.setSlm(com.tonicartos.superslim.LinearSLM.ID);
        lp.setFirstPosition(item.position);
        // Example: on an empty adapter, addItems calls with two and then three maps give first
        // positions 0, 0 and then 2, 2, 2.
        itemView.setLayoutParams(lp);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
        RecyclerView.ViewHolder viewholder = null;
        final LayoutInflater inflater = LayoutInflater.from(vg.getContext());
        viewholder = new LineViewHolder(inflater.inflate(R.layout.list_item_line, vg, false));
        return viewholder;
    }

    public void addItems(final List<Map<String, Object>> values) {
        // Captured before the loop, so every map in this call gets the index of the first one.
        int position = items.size();
        for (Map<String, Object> value : values) {
            items.add(new LineEntry(value, position));
        }
    }

    public Map<String, Object> getItem(int position) {
        // There is no range check: NO_POSITION, or an index at or past the end, throws
        // IndexOutOfBoundsException, so callers must pass a bound position.
        return items.get(position).data;
    }

    public void clear() {
        // Clears the rows without notifying the RecyclerView, so the caller must refresh it.
        items.clear();
    }

}
