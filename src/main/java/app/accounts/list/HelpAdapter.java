/*
 * Lists help topics, one row per data map, using a single view type. addItems appends one row per
 * map and clear empties the list; neither notifies the RecyclerView. Each bound row shows a title
 * and an image and gives the image a transition name taken from the map.
 */
package app.accounts.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnotec.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HelpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<HelpItemBase> items = new ArrayList<>();

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The casts always succeed: HelpItem is the only row kind ever added, and HelpViewHolder
        // the only holder ever created.
        HelpItemBase item = items.get(position);
        ((HelpViewHolder) viewHolder).bind(((HelpItem) item).data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = R.layout.list_item_ajuda;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new HelpViewHolder(view);
    }

    public void addItems(List<Map<String, Object>> dataList) {
        for (Map<String, Object> data : dataList) {
            final HelpItem item = new HelpItem(data);
            items.add(item);
        }
    }

    public void clear() {
        items.clear();
    }

    private class HelpViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView titleView;

        HelpViewHolder(View root) {
            super(root);
            imageView = (ImageView) root.findViewById(R.id.help_image);
            titleView = (TextView) root.findViewById(R.id.help_title);
        }

        /**
         * "title" and "image" must be Integer resource ids, so setText loads a string resource,
         * and a missing key fails on unboxing; the transition name lets the image take part in a
         * shared element transition.
         */
        public void bind(Map<String, Object> data) {
            titleView.setText((Integer) data.get("title"));
            imageView.setImageResource((Integer) data.get("image"));
            ViewCompat.setTransitionName(imageView, (String) data.get("transition_key"));
        }

        @Override
        public String toString() {
            return titleView.getText().toString();
        }
    }

    private static class HelpItemBase {
        public Map<String, Object> data;
    }

    private static class HelpItem extends HelpItemBase {
        public HelpItem(Map<String, Object> data) {
            this.data = data;
        }
    }
}
