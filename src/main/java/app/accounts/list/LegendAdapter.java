/*
 * Shows a flat list of legend rows, one per data map, each with a coloured circle, a label, a
 * value and an optional percentage. addItems appends maps and tags each batch with the index where
 * it starts. onBindViewHolder fills the row, then sets SuperSLiM layout params so each batch lays
 * out as one linear section. There is a single view type and no header row.
 */
package app.accounts.list;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnotec.R;
import com.obnotec.controller.custom.CircleView;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LegendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows in display order; an index here equals the adapter position.
     */
    private final ArrayList<LegendRow> items = new ArrayList<>();
    private final Context context;

    private static class LegendRow {
        public Map<String, Object> data;
        public int position;
    }

    private static class LegendEntry extends LegendRow {
        public LegendEntry(Map<String, Object> data, int position) {
            this.data = data;
            this.position = position;
        }
    }

    private class LegendViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private TextView valueView;
        private View divider;
        private CircleView colorCircle;
        private TextView percentView;

        LegendViewHolder(View itemView) {
            super(itemView);
            this.divider = itemView.findViewById(R.id.list_divider);
            this.textView = itemView.findViewById(R.id.list_text);
            this.valueView = itemView.findViewById(R.id.list_value);
            this.colorCircle = itemView.findViewById(R.id.circleView);
            this.percentView = itemView.findViewById(R.id.list_percent);
        }

        public void bind(Map<String, Object> data) {
            textView.setText((String) data.get("text"));
            valueView.setText((String) data.get("value"));
            // divider must be a non-null Boolean, or unboxing throws NullPointerException; false
            // keeps the divider's space reserved.
            divider.setVisibility((Boolean)data.get("divider") ? View.VISIBLE : View.INVISIBLE);

            // Without a percent, the value is centred vertically with no padding; with one, the
            // value sits at the bottom, lifted by the value_three dimension.
            if (data.get("percent") == null) {
                percentView.setVisibility(View.GONE);
                valueView.setPadding(0,0,0,0);
                valueView.setGravity(Gravity.CENTER_VERTICAL);
            }
            else {
                percentView.setVisibility(View.VISIBLE);
                percentView.setText((String) data.get("percent"));

                int dm = context.getResources().getDimensionPixelSize(R.dimen.value_three);
                valueView.setPadding(0,0,0,dm);
                valueView.setGravity(Gravity.BOTTOM);
            }

            // cor and icone are cast to Integer for the circle's fill colour and image resource.
            colorCircle.setFillColor((Integer) data.get("cor"));
            colorCircle.setImageResourceId((Integer) data.get("icone"));
        }

        @Override
        public String toString() {
            return this.textView.getText().toString();
        }
    }

    public LegendAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        final LegendRow item = items.get(position);
        final View itemView =  viewholder.itemView;

        ((LegendViewHolder)viewholder).bind(((LegendEntry)item).data);

        // Section layout parameters for the layout manager.
        final LayoutManager.LayoutParams lp = LayoutManager.LayoutParams.from(itemView.getLayoutParams());
        lp.setSlm(com.tonicartos.superslim.LinearSLM.ID);
        // All rows from one addItems call share that call's first index. Example: adding three
        // maps to an empty adapter gives first positions 0, 0, 0, and adding two more gives 3, 3.
        lp.setFirstPosition(item.position);
        itemView.setLayoutParams(lp);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
        RecyclerView.ViewHolder viewholder = null;
        final LayoutInflater inflater = LayoutInflater.from(vg.getContext());
        viewholder = new LegendViewHolder(inflater.inflate(R.layout.list_item_legend, vg, false));
        return viewholder;
    }

    public void addItems(final List<Map<String, Object>> values) {
        // Adding does not notify the RecyclerView, so the caller must refresh it after adding or
        // clearing.
        int position = items.size();
        for (Map<String, Object> value : values) {
            items.add(new LegendEntry(value, position));
        }
    }

    public void clear() {
        items.clear();
    }

    public Map<String, Object> getItem(int position) {
        // Returns null for NO_POSITION or for an index at or past the end; any other negative
        // index throws.
        return position == RecyclerView.NO_POSITION ? null : (position < items.size() ? items.get(position).data : null);
    }
}
