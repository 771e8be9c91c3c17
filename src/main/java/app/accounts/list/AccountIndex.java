/*
 * Loads every account from AccountManager2 once, at construction, and sorts each into one of four
 * category strings by its active flag, its type code and whether it has an update time. Items are
 * indexed both by category, in load order, and by an id_category key built the same way
 * CategorySelection builds its keys. The filter drawer reads the category index through
 * getByCategories.
 */
package app.accounts.list;

import android.content.Context;
import android.graphics.Color;

import app.billing.AccountManager2;
import com.obnotec.model.types.PaymentMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AccountIndex {
  private HashMap<String, ArrayList<AccountItem>> accountsByCategory = new HashMap<>();
  private HashMap<String, AccountItem> accountsByKey = new HashMap<>();

  /**
   * Filter row data for one account; active holds the checked flag computed in the constructor,
   * not the account's raw active flag.
   */
  public static class AccountItem {
    private String category;
    private int color;
    private String id;
    private String name;
    private boolean active;

    AccountItem(String category, String id, String name, int color, boolean active) {
      this.setId(id);
      this.setName(name);
      this.setCategory(category);
      this.setColor(color);
      this.setActive(active);
    }

    public int getColor() {
      return this.color;
    }

    public String getId() {
      return this.id;
    }

    public String getName() {
      return this.name;
    }

    public String getCategory() {
      return category;
    }

    public boolean isActive() {
      return active;
    }

    public void setActive(boolean active) {
      this.active = active;
    }

    public void setColor(int color) {
      this.color = color;
    }

    public void setId(String id) {
      this.id = id;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setCategory(String category) {
      this.category = category;
    }
  }

  public AccountIndex(Context context) {
    AccountManager2 accManagerBase = new AccountManager2(context);
    List<AccountManager2.AccountBalance> accounts = accManagerBase.listAccounts();

    for (AccountManager2.AccountBalance account : accounts) {
      String idAccount = String.valueOf(account.getAccountId());
      // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse, and
      // that aborts the whole constructor.
      int color = Color.parseColor(account.getColor());

      // An account is checked only when it is active and has no update time, so an active non-card
      // account with an update time stays in ACTIVE ACCOUNT but is unchecked.
      boolean checked = account.isActive() && account.getUpdatedAt() == null;
      // Example: an inactive account gives INACTIVE ACCOUNT; an active card type with a null
      // update time gives ACTIVE CARD, and with an update time gives BLOCKED ACCOUNT; any other
      // active type gives ACTIVE ACCOUNT.
      String category = "INACTIVE ACCOUNT";
      if (account.isActive()) {
        if (PaymentMethod.CARTAO.matches(account.getTypeCode())) {
          category = account.getUpdatedAt() == null ? "ACTIVE CARD" : "BLOCKED ACCOUNT";
        } else {
          category = "ACTIVE ACCOUNT";
        }
      }

      AccountItem item = new AccountItem(category, idAccount, account.getName(), color, checked);
      // A repeated id_category key replaces the map entry, while the category list below still
      // receives both items.
      accountsByKey.put(item.getId()+"_"+item.getCategory(), item);
      if(!accountsByCategory.containsKey(item.getCategory())){
        accountsByCategory.put(item.getCategory(), new ArrayList<AccountItem>());
      }
      accountsByCategory.get(item.getCategory()).add(item);
    }
  }

  public List<AccountItem> getByCategories(String... categories){
    List<AccountItem> items = new ArrayList<>();

    for(String category : categories){
      if(accountsByCategory.containsKey(category)){
        // Items are copied into a new list, so callers may change the result without touching the
        // index; unknown categories are skipped, and a category named twice is copied twice.
        items.addAll(Collections.unmodifiableList(accountsByCategory.get(category)));
      }
    }
    return items;
  }
}
