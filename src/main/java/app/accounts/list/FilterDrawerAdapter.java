/*
 * Supplies views and section layout for a CollectionView that lists AccountIndex accounts as
 * checkable rows, with each check state read from a shared CategorySelection. buildCollection
 * groups the accounts into up to four sections, and the ViewFactory methods inflate and fill the
 * rows and section headers. Toggling is handled by the listener passed to setClickListener, which
 * receives the checkbox whose tag holds the row's AccountItem.
 */
package app.accounts.list;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnotec.R;
import com.obnotec.controller.custom.CircleView2;
import com.obnotec.controller.custom.CollectionView;
import com.obnotec.controller.custom.ViewFactory;

import java.util.List;

public class FilterDrawerAdapter implements ViewFactory {
  private View.OnClickListener clickListener;
  private AccountIndex accounts;
  /**
   * Read here only to set each checkbox; changes come through the click listener, and a rebind
   * shows them.
   */
  private CategorySelection selection;
  private Resources resources;

  public FilterDrawerAdapter(Resources resources, AccountIndex accounts, CategorySelection selection) {
    this.resources = resources;
    this.selection = selection;
    this.accounts = accounts;
  }

  @Override
  public View createView(Context context, int opt, ViewGroup vg) {
    return LayoutInflater.from(context).inflate(R.layout.filtdrawer_separator_with_header, vg, false);
  }

  @Override
  public void bindView(Context context, View view, int section, int row, int position, Object object) {
    CircleView2 circle;
    LinearLayout colorView;

    // The checkbox lookup and the row click handler run even when object is null, so such a row
    // still forwards taps.
    final CheckBox checkbox = (CheckBox) view.findViewById(R.id.filter_checkbox);
    final AccountIndex.AccountItem account = (AccountIndex.AccountItem)object;

    if (account != null) {
      colorView = (LinearLayout)view.findViewById(R.id.color_view);
      // The row view may be reused, so the previous circle is removed before a new one is added.
      colorView.removeAllViews();

      // -1 is MATCH_PARENT, for both width and height.
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -1);
      p.gravity = Gravity.CENTER;
      circle = new CircleView2(context, account.getColor());
      colorView.addView(circle, p);

      final TextView textView = (TextView) view.findViewById(R.id.text_view);
      textView.setText(account.getName());
      checkbox.setChecked(selection.contains(account.getId(), account.getCategory()));

      // The tag lets the shared click listener tell which account a checkbox belongs to.
      checkbox.setTag(account);

      // Uses the checked flag from AccountIndex, so inactive accounts and accounts with an update
      // time are drawn at half opacity.
      circle.setAlpha(account.isActive() ? 1.0f : 0.5f);
      textView.setAlpha(account.isActive() ? 1.0f : 0.5f);

      if (clickListener != null) {
        checkbox.setOnClickListener(clickListener);
      }
    }

    // A tap anywhere on the row runs the checkbox's own click, which toggles it and fires the
    // listener set above.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        checkbox.performClick();
      }
    });
  }

  @Override
  public void bindValues(Context context, View view, int section, String title, Object object, boolean showDivider) {
    final TextView textView = (TextView) view.findViewById(R.id.text_view);

    // A null or empty title hides the header text rather than showing an empty line.
    if ((title == null) || title.isEmpty()) {
      textView.setVisibility(View.GONE);
    } else {
      textView.setText(title);
      textView.setVisibility(View.VISIBLE);
    }

    // The flag controls whether the header divider is shown.
    view.findViewById(R.id.header_divider).setVisibility(showDivider ? View.VISIBLE : View.GONE);
  }

  @Override
  public View createEmptyView(Context context, int section, ViewGroup vg) {
    LayoutInflater inflater = LayoutInflater.from(context);
    return inflater.inflate(R.layout.filtdrawer_view_check, vg, false);
  }

  public void setClickListener(View.OnClickListener listener) {
    this.clickListener = listener;
  }

  /**
   * Sections are added in a fixed order: active accounts, active cards, blocked cards, inactive
   * accounts; an empty category adds no section. Returns an empty collection when no index was
   * given.
   */
  public CollectionView.Sections buildCollection() {
    CollectionView.Sections collection = new CollectionView.Sections();

    if (accounts == null) return collection;

    CollectionView.ItemInfo section = null;

    final List<AccountIndex.AccountItem> activeAccounts = accounts.getByCategories("ACTIVE ACCOUNT");
    if (activeAccounts.size() > 0) {
      section = new CollectionView.ItemInfo(0);
      section.setStartIndex(0);
      section.setShowHeader(true);
      section.setShowDivider(false);
      // toUpperCase() with no argument uses the device's default locale.
      section.setHeaderTitle(resources.getString(R.string.txt_contas).toUpperCase());

      for (AccountIndex.AccountItem account : activeAccounts) {
        section.addItem(account);
      }

      collection.addSection(section);
    }

    final List<AccountIndex.AccountItem> activeCards = accounts.getByCategories("ACTIVE CARD");
    if (activeCards.size() > 0) {
      section = new CollectionView.ItemInfo(0);
      section.setStartIndex(0);
      section.setShowHeader(true);
      // A divider is shown above a section only when an earlier section exists, so the first
      // non-empty section never has one.
      section.setShowDivider(activeAccounts.size() > 0);
      section.setHeaderTitle(resources.getString(R.string.txt_cartoes_credito).toUpperCase());

      for (AccountIndex.AccountItem account : activeCards) {
        section.addItem(account);
      }

      collection.addSection(section);
    }

    final List<AccountIndex.AccountItem> blockedCards = accounts.getByCategories("BLOCKED ACCOUNT");
    if (blockedCards.size() > 0) {
      section = new CollectionView.ItemInfo(0);
      section.setStartIndex(0);
      section.setShowHeader(true);
      section.setShowDivider(activeAccounts.size() + activeCards.size() > 0);
      section.setHeaderTitle(resources.getString(R.string.txt_cartoes_bloqueados).toUpperCase());

      for (AccountIndex.AccountItem account : blockedCards) {
        section.addItem(account);
      }

      collection.addSection(section);
    }

    final List<AccountIndex.AccountItem> inactiveAccounts = accounts.getByCategories("INACTIVE ACCOUNT");
    if (inactiveAccounts.size() > 0) {
      section = new CollectionView.ItemInfo(0);
      section.setStartIndex(0);
      section.setShowHeader(true);
      section.setShowDivider(activeAccounts.size() + activeCards.size() + blockedCards.size() > 0);
      section.setHeaderTitle(resources.getString(R.string.txt_inativas).toUpperCase());

      for (AccountIndex.AccountItem account : inactiveAccounts) {
        section.addItem(account);
      }

      collection.addSection(section);
    }

    return collection;
  }
}
