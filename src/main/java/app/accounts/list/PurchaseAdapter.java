/*
 * Shows purchasable products in a RecyclerView, one card per map passed to addItems. Every row
 * reports view type 3, so onCreateViewHolder always builds a PurchaseViewHolder and
 * onBindViewHolder hands it that row's map. Buy clicks send the product's SkuDetails to the
 * listener, and details clicks send its id.
 */
package app.accounts.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.obnotec.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PurchaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Rows in display order; addItems appends and clear empties, and callers refresh the
   * RecyclerView themselves after either.
   */
  private final ArrayList<BaseItem> items = new ArrayList<>();
  private final Context context;
  /**
   * Read when a button is clicked, so a listener set after rows are bound still receives their
   * clicks; while it is null, clicks are ignored.
   */
  private PurchaseListener listener;

  public PurchaseAdapter(Context context) {
    this.context = context;
  }

  public void setListener(final PurchaseListener listener) {
    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
    final BaseItem baseItem = items.get(position);

    // Every row is a PurchaseItem, so the cast holds for each position.
    if (holder instanceof PurchaseViewHolder) {
      ((PurchaseViewHolder) holder).bind(((PurchaseItem) baseItem).data);
    }
  }

  @Override
  public int getItemViewType(int position) {
    // Single row type; it must match the case in onCreateViewHolder, which returns null for any
    // other value.
    return 3;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    RecyclerView.ViewHolder rslt = null;

    switch (viewType) {
      case 3:
        rslt = new PurchaseViewHolder(
            LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_purchase, parent, false));
        break;
    }

    return rslt;
  }

  public void addItems(List<Map<String, Object>> mappedItems) {
    // New rows go after the existing ones in the order of mappedItems.
    int position = items.size();

    for (Map<String, Object> mappedItem : mappedItems) {
      PurchaseItem item = new PurchaseItem(mappedItem, position);
      items.add(item);
    }
  }

  public void clear() {
    items.clear();
  }

  // ----------------------------------------------------------------------
  // PURCHASE VIEW HOLDER
  // ----------------------------------------------------------------------

  private class PurchaseViewHolder extends RecyclerView.ViewHolder {

    private View background;
    private TextView titleView;
    private TextView priceView;
    private ImageView imageView;
    private TextView descriptionView;
    private Button buyButton;
    private Button detailsButton;

    PurchaseViewHolder(View itemView) {
      super(itemView);

      background = itemView.findViewById(R.id.background);
      titleView = itemView.findViewById(R.id.text_title);
      priceView = itemView.findViewById(R.id.text_price);
      imageView = itemView.findViewById(R.id.imageView);
      descriptionView = itemView.findViewById(R.id.text_description);
      buyButton = itemView.findViewById(R.id.btn_comprar);
      detailsButton = itemView.findViewById(R.id.btn_detalhes);
    }

    /**
     * The map must hold String price, title and description, Integer resource ids under btn_text,
     * imagem and cor, a Boolean ativo, and the SkuDetails and String id used by the clicks; a
     * missing ativo fails when unboxed.
     */
    public void bind(final Map<String, Object> data) {
      priceView.setText((String) data.get("price"));
      titleView.setText((String) data.get("title"));
      buyButton.setText((Integer) data.get("btn_text"));
      descriptionView.setText((String) data.get("description"));
      imageView.setImageResource((Integer) data.get("imagem"));
      background.setBackgroundColor(context.getResources().getColor((Integer) data.get("cor")));
      boolean enabled = (Boolean) data.get("ativo");
      // A disabled row keeps its button grey and unclickable.
      buyButton.setEnabled(enabled);
      buyButton.setTextColor(context.getResources().getColor(enabled ? R.color.mdl_color_primary : R.color.dark_gray));

      // Captured on each bind, and both click listeners are replaced then, so a recycled holder
      // always reports the row it was last bound to.
      final SkuDetails sku = (SkuDetails) data.get("sku_details");
      final String id = (String) data.get("id");

      buyButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onPurchaseClick(sku);
          }
        }
      });

      detailsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onDetailsClick(id);
          }
        }
      });
    }

    @Override
    public String toString() {
      // Returns the shown title, which helps when logging or inspecting holders.
      return titleView.getText().toString();
    }
  }

  // ----------------------------------------------------------------------
  // BASE ITEM
  // ----------------------------------------------------------------------

  private static class BaseItem {

    /**
     * Row values, assigned by the PurchaseItem constructor.
     */
    public Map<String, Object> data;
  }

  // ----------------------------------------------------------------------
  // PURCHASE ITEM
  // ----------------------------------------------------------------------

  private static class PurchaseItem extends BaseItem {

    PurchaseItem(Map<String, Object> mappedItem, int position) {
      super();
      data = mappedItem;
    }
  }

  // ----------------------------------------------------------------------
  // LISTENER INTERFACE
  // ----------------------------------------------------------------------

  public interface PurchaseListener {

    void onPurchaseClick(SkuDetails details);

    void onDetailsClick(String id);
  }
}
