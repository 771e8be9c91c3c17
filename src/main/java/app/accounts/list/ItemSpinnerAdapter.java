/*
 * Spinner adapter over account balances that keeps its own copy of the list and reads it in every
 * overridden method. getItem returns null for out-of-range positions, findPositionById maps an
 * account id back to a spinner position, and the two view methods render the account name, with
 * inactive accounts dimmed in the dropdown.
 */
package app.accounts.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.billing.AccountManager2.AccountBalance;

import java.util.ArrayList;
import java.util.List;

public class ItemSpinnerAdapter extends ArrayAdapter<AccountBalance> {
    private Context context;
    private int layoutId;
    private List<AccountBalance> items;

    public ItemSpinnerAdapter(Context context, int layoutId, List<AccountBalance> items) {
        super(context, layoutId, 0, items);
        this.items = new ArrayList<>();
        this.context = context;
        this.layoutId = layoutId;

        for (AccountBalance item : items) {
            this.items.add(item);
        }
    }

    @Override
    public AccountBalance getItem(int position) {
        if (position < 0)
            return null;

        AccountBalance item = null;

        if (position < items.size())
            item = items.get(position);

        return item;
    }

    public int findPositionById(int id) {
        int foundId = -1;

        // Returns the first position whose account id equals id, or -1 when none does; accounts
        // with a null id are skipped, so for ids 5, null, 7 a lookup of 7 gives 2.
        for (int position = 0; position < items.size(); position++) {
            AccountBalance account = items.get(position);

            if (account.getAccountId() != null && account.getAccountId().compareTo(id) == 0) {
                foundId = position;
                break;
            }
        }

        return foundId;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        // Unlike getView, this indexes the copy directly, so position must be in range.
        AccountBalance account = items.get(position);

        if (account != null) {
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            float alpha = (account.isActive()) ? 1.0f : 0.5f;
            textView.setAlpha(alpha);
            textView.setText(account.getName());
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutId, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        AccountBalance account = getItem(position);
        // A null account, which getItem returns for an out-of-range position, shows empty text.
        textView.setText((account != null) ? account.getName() : "");

        return convertView;
    }
}
