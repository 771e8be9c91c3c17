/*
 * Lays out grouped account rows in a RecyclerView with the SuperSLIM sectioned layout manager.
 * addSection appends an optional header, one entry per map and a closing footer, and tags all of
 * them with the list index where the section starts. addSummary puts a value row in front of the
 * list. Each row's kind gives its view type, which picks both the layout and the holder.
 * onBindViewHolder fills the holder and then sets SuperSLIM layout params, so every row carries
 * its section's first position and headers are marked as headers.
 */
package app.accounts.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnotec.R;
import com.obnotec.controller.custom.CircleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private final ArrayList<SectionItem> items = new ArrayList<>();
  private final Context context;
  /**
   * Passed to SuperSLIM as headerDisplay for every header row.
   */
  private int columnSpan;

  public SectionAdapter(Context context) {
    this.context = context;
    // 1 | 16 gives 17, and clearing bit 8 leaves 17 because that bit is not set.
    columnSpan = 1;
    columnSpan = columnSpan | 16;
    columnSpan = columnSpan & ~8;
  }

  public Map<String, Object> getItem(int position) {
    // Only entry rows carry a data map, so header, footer and summary rows return null, as do
    // INVALID_POSITION and positions past the end.
    return (position == AbsListView.INVALID_POSITION) ? null : (position < items.size()) ? items.get(position).data : null;
  }

  public boolean isSummary(int position) {
    return getItemViewType(position) == 1;
  }

  public boolean isEntry(int position) {
    return getItemViewType(position) == 0;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    SectionItem item = items.get(position);
    // Flags are checked in this order: summary gives 1, header 2, footer 3, otherwise entry 0;
    // onCreateViewHolder sends any type other than 0, 2 and 3 to the value layout.
    return item.summary ? 1 : item.header ? 2 : item.footer ? 3 : 0;
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
    SectionItem item = items.get(position);
    View view = holder.itemView;

    if (holder instanceof EntryViewHolder) {
      EntryItem entryItem = (EntryItem) item;
      // An entry stores its section's start index, which is the header's index when a title was
      // given, so the first entry sits one place later. Example: a titled section added at index 4
      // puts the header at 4 and entries at 5, 6 and 7; 4 + 1 = 5 marks only the entry at 5 as
      // primary. Without a title the first entry is at 4 itself. This only matches while rows stay
      // at the index addSection gave them.
      int first = entryItem.first ? 1 : 0;
      int currentPosition = entryItem.position + first;
      boolean isPrimaryLine = (currentPosition == position);

      ((EntryViewHolder) holder).bindEntry(entryItem.data, isPrimaryLine);
    }

    else if (holder instanceof HeaderViewHolder) {
          ((HeaderViewHolder) holder).bindTitle(((HeaderItem) item).title);
    }

    else if (holder instanceof ValueViewHolder) {
      // Footer holders fall through every branch and get no binding, only the layout params below.
      SummaryItem summary = (SummaryItem) item;
      ((ValueViewHolder) holder).bindValues(summary.label, summary.value, summary.negative);
    }

    // Every row, footers and summary included, gets SuperSLIM params built from its current layout
    // params.
    com.tonicartos.superslim.LayoutManager.LayoutParams params = com.tonicartos.superslim.LayoutManager.LayoutParams.from(view.getLayoutParams());

    // Header rows span the full width with an automatic start margin and the display flags from
    // columnSpan.
    if (item.header) {
      params.isHeader = true;
      params.headerStartMarginIsAuto = true;
      params.headerDisplay = columnSpan;
      params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    params.setSlm(com.tonicartos.superslim.LinearSLM.ID);
    // Rows of one section share this value, which the layout manager uses to group them; a summary
    // row keeps the default 0.
    params.setFirstPosition(item.position);
    view.setLayoutParams(params);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    View view;

    if (viewType == 0) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_saldoconta, parent, false);
      return new EntryViewHolder(view);
    }

    else if (viewType == 2) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header, parent, false);
      return new HeaderViewHolder(view);
    }

    else if (viewType == 3) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_footer, parent, false);
      return new FooterViewHolder(view);
    }

    else {
      // Summary rows, type 1, use the balance layout.
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_saldoatual, parent, false);
      return new ValueViewHolder(view);
    }
  }

  public void addSummary(String label, String value, boolean negative) {
    // Inserted at index 0, so the summary precedes every other row and each existing row moves one
    // index further down.
    items.add(0, new SummaryItem(label, value, negative));
  }

  public void addSection(String title, List<Map<String, Object>> mappedItems) {
    // Section start index, stored in every row of this section.
    int position = items.size();
    boolean header = false;

    // A null title gives a section without header, and its entries record first as false.
    if (title != null) {
      header = true;
      items.add(new HeaderItem(title, position));
    }

    for (Map<String, Object> mappedItem : mappedItems) {
      EntryItem entryItem = new EntryItem(mappedItem, header, position);
      items.add(entryItem);
    }

    // Every section ends with a footer, even when mappedItems is empty.
    items.add(new FooterItem(position));
  }

  public void clear() {
    items.clear();
  }

  // ----------------------------------------------------------------------
  // ENTRY VIEW HOLDER
  // ----------------------------------------------------------------------

  private class EntryViewHolder extends RecyclerView.ViewHolder {

    private View divider;
    private View mainView;
    private TextView leftText;
    private TextView rightText;
    private CircleView circleView;

    EntryViewHolder(View itemView) {
      super(itemView);

      divider = itemView.findViewById(R.id.list_divider);
      mainView = itemView.findViewById(R.id.list_main_view);
      leftText = itemView.findViewById(R.id.list_text_left);
      rightText = itemView.findViewById(R.id.list_text_right);
      circleView = itemView.findViewById(R.id.list_circle_view);
    }

    /**
     * The map must hold String nome, saldo and letra, an Integer color and Boolean divider and
     * ativo; negativo is optional.
     */
    public void bindEntry(Map<String, Object> data, boolean isPrimaryLine) {
      leftText.setText((String) data.get("nome"));
      rightText.setText((String) data.get("saldo"));

      circleView.setFillColor((Integer) data.get("color"));
      circleView.setTitleText((String) data.get("letra"));
      divider.setVisibility(((Boolean) data.get("divider")) ? View.VISIBLE : View.GONE);
      mainView.setBackgroundResource(isPrimaryLine ?
          R.drawable.list_border_item_content_first : R.drawable.list_border_item_content);

      // The balance uses the negative color when negativo is absent.
      int color = R.color.valor_negativo;
      if (data.get("negativo") != null) {
        color = ((Boolean) data.get("negativo")) ? R.color.valor_negativo : R.color.valor_positivo;
      }

      rightText.setTextColor(ContextCompat.getColor(context, color));

      boolean enabled = (Boolean) data.get("ativo");
      // Inactive rows are drawn at half opacity rather than hidden.
      mainView.setAlpha(enabled ? 1.0f : 0.5f);
    }

    @Override
    public String toString() {
      return leftText.getText().toString();
    }
  }

  // ----------------------------------------------------------------------
  // BASE ITEM
  // ----------------------------------------------------------------------

  private static class SectionItem {

    /**
     * Set only by EntryItem; the other row kinds leave it null.
     */
    public Map<String, Object> data;
    boolean summary;
    boolean header;
    boolean footer;
    /**
     * Start index of the row's section, or 0 for a summary.
     */
    int position;
  }

  // ----------------------------------------------------------------------
  // SECTION HEADER ITEM
  // ----------------------------------------------------------------------

  private static class HeaderItem extends SectionItem {

    String title;

    HeaderItem(String sectionTitle, int sectionPosition) {
      super();
      title = sectionTitle;
      header = true;
      position = sectionPosition;
    }
  }

  // ----------------------------------------------------------------------
  // SECTION HEADER VIEW HOLDER
  // ----------------------------------------------------------------------

  private class HeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView textView;

    HeaderViewHolder(View itemView) {
      super(itemView);
      textView = itemView.findViewById(R.id.textview);
    }

    public void bindTitle(String title) {
      textView.setText(title);
    }

    @Override
    public String toString() {
      return textView.getText().toString();
    }
  }

  // ----------------------------------------------------------------------
  // SECTION FOOTER ITEM
  // ----------------------------------------------------------------------

  private static class FooterItem extends SectionItem {

    FooterItem(int sectionPosition) {
      super();
      footer = true;
      position = sectionPosition;
    }
  }

  // ----------------------------------------------------------------------
  // SECTION FOOTER VIEW HOLDER
  // ----------------------------------------------------------------------

  private class FooterViewHolder extends RecyclerView.ViewHolder {

    FooterViewHolder(View itemView) {
      super(itemView);
      // Footers show their layout without the line and the text, hidden once here when the holder
      // is created.
      itemView.findViewById(R.id.line).setVisibility(View.GONE);
      itemView.findViewById(R.id.textview).setVisibility(View.GONE);
    }
  }

  // ----------------------------------------------------------------------
  // SUMMARY ITEM
  // ----------------------------------------------------------------------

  private static class SummaryItem extends SectionItem {

    String label;
    String value;
    boolean negative;

    SummaryItem(String valueLabel, String valueText, boolean isNegative) {
      super();
      summary = true;
      label = valueLabel;
      value = valueText;
      negative = isNegative;
    }
  }

  // ----------------------------------------------------------------------
  // VALUE VIEW HOLDER
  // ----------------------------------------------------------------------

  private class ValueViewHolder extends RecyclerView.ViewHolder {

    private TextView labelView;
    private TextView valueView;

    ValueViewHolder(View itemView) {
      super(itemView);

      labelView = itemView.findViewById(R.id.tv_text);
      valueView = itemView.findViewById(R.id.tv_value);
    }

    public void bindValues(String label, String value, boolean negative) {
      labelView.setText(label);
      valueView.setText(value);
      // Negative values use valor_negativo and all others valor_positivo.
      valueView.setTextColor(ContextCompat.getColor(context, negative ? R.color.valor_negativo : R.color.valor_positivo));
    }
  }

  // ----------------------------------------------------------------------
  // ENTRIES ITEM
  // ----------------------------------------------------------------------

  private static class EntryItem extends SectionItem {

    /**
     * True when the section has a header, which puts the first entry one index past position.
     */
    boolean first;

    EntryItem(Map<String, Object> mappedItem, boolean hasHeader, int headerPosition) {
      super();
      data = mappedItem;
      first = hasHeader;
      position = headerPosition;
    }
  }
}
