/*
 * Shows a flat list of category rows, each backed by a caller-supplied data map. addItem wraps a
 * map and appends it, clearItems empties the list, and getItemData hands a row's map back for a
 * position; none of these notify the RecyclerView. There is only one view type, 0, so
 * onCreateViewHolder always inflates the category layout and onBindViewHolder always reaches the
 * category holder.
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

import java.util.ArrayList;
import java.util.Map;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<BaseItem> items = new ArrayList<>();
    private final Context context;

    public CategoryAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public boolean isCategoryPosition(int position) {
        // Always true, since getItemViewType returns 0 for every position.
        return getItemViewType(position) == 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        BaseItem item = items.get(position);
        if (viewHolder instanceof CategoryViewHolder) {
            ((CategoryViewHolder) viewHolder).bind(((CategoryItem) item).data);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 0) {
            int layout = R.layout.list_item_categoria;
            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            viewHolder = new CategoryViewHolder(view);
        }
        return viewHolder;
    }

    public void addItem(Map<String, Object> data) {
        final CategoryItem item = new CategoryItem(data);
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Returns null for NO_POSITION or an index past the end; otherwise the map that was passed to
     * addItem.
     */
    public Map<String, Object> getItemData(int position) {
        if (position == RecyclerView.NO_POSITION)
            return null;

        Map<String, Object> data = null;

        if (position < items.size()) {
            BaseItem item = items.get(position);
            data = item.data;
        }

        return data;
    }

    private static class BaseItem {
        public Map<String, Object> data;
    }

    private static class CategoryItem extends BaseItem {

        public CategoryItem(Map<String, Object> data) {
            this.data = data;
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private TextView nameView;
        private CircleView circleView;

        CategoryViewHolder(View root) {
            super(root);
            this.root = root;
            nameView = (TextView) root.findViewById(R.id.text);
            circleView = (CircleView) root.findViewById(R.id.circleView);
        }

        /**
         * Each branch sets clickability, typeface and color, and the later blocks set or clear
         * both the circle and the arrow, so a recycled holder keeps nothing from its previous row.
         */
        public void bind(Map<String, Object> data) {
            nameView.setText((String) data.get("nome"));

            // The map must hold "disabled" and "next" as Booleans; "selected" is read only for
            // enabled rows, and "icone" only when "cor" is present.
            if ((Boolean) data.get("disabled")) {
                root.setClickable(false);
                nameView.setTypeface(null, Typeface.NORMAL);
                nameView.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
            } else {
                root.setClickable(true);
                boolean selected = (Boolean) data.get("selected");
                int typeface = selected ? Typeface.BOLD : Typeface.NORMAL;
                nameView.setTypeface(null, typeface);
                int color = selected ? R.color.color_primary : R.color.black;
                nameView.setTextColor(ContextCompat.getColor(context, color));
            }

            if (data.containsKey("cor")) {
                circleView.setVisibility(View.VISIBLE);
                circleView.setFillColor((Integer) data.get("cor"));
                circleView.setImageResourceId((Integer) data.get("icone"));
            } else {
                // INVISIBLE rather than GONE keeps the circle's space, so names stay aligned with
                // rows that do show a circle.
                circleView.setVisibility(View.INVISIBLE);
            }

            if ((Boolean) data.get("next")) {
                // The arrow is drawn at the end of the text whenever "next" is true, whether or
                // not the row is disabled.
                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_navigate_next_black_24dp, 0);
            } else {
                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        @Override
        public String toString() {
            return nameView.getText().toString();
        }
    }
}
