/*
 * Backs a list view with the accounts of the current PasswordFile, filtered by a keyword and
 * sorted by name. refresh rebuilds the snapshot from the file. setKeyword and setOrderDirection
 * only store values, so the caller must call refresh and then notifyDataSetChanged before the view
 * changes. Each row shows the name, the summary from getInfo and the number of passwords.
 */
package cn.branenor.passwordguardian;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AccountListAdapter extends BaseAdapter {
    /**
     * A collator for the default locale, fixed when the class loads, so names sort by locale rules
     * rather than by character codes.
     */
    private static final Collator COLLATOR = Collator.getInstance();

    /**
     * Comparators for ascending and descending name order, chosen by the sign of orderDirection.
     */
    private final AccountComparator ASC = new AccountComparator(1);
    private final AccountComparator DESC = new AccountComparator(-1);

    private int layoutResourceId;
    private int nameViewResourceId;
    private int urlViewResourceId;
    private int countViewResourceId;
    /**
     * A positive value sorts ascending, a negative one descending, and zero keeps the file's
     * order.
     */
    private int orderDirection;
    private String keyword;
    /**
     * Snapshot of the matching accounts; refresh clears and refills it, and getView positions
     * index into it.
     */
    private ArrayList<Account> accounts;
    private final Context context;

    public AccountListAdapter(Context context, int layoutResourceId, int nameViewResourceId, int urlViewResourceId, int countViewResourceId, String keyword, int orderDirection) {
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.nameViewResourceId = nameViewResourceId;
        this.urlViewResourceId = urlViewResourceId;
        this.countViewResourceId = countViewResourceId;
        this.keyword = keyword;
        this.orderDirection = orderDirection;
        this.accounts = new ArrayList<>(50);

        // The list is filled at construction from whichever file is current at that moment.
        refresh();
    }

    public String getKeyword() {
        return this.keyword;
    }

    public void setKeyword(String value) {
        this.keyword = value;
    }

    public void setOrderDirection(int value) {
        this.orderDirection = value;
    }

    public int getOrderDirection() {
        return this.orderDirection;
    }

    public void refresh() {
        // Cleared first, so with no open file or an empty file the adapter shows no rows.
        this.accounts.clear();
        PasswordFile pf = PasswordFile.getCurrent();
        if ( pf != null) {
            List<Account> accountList = pf.getAccounts();
            if (accountList != null && accountList.size() != 0) {
                if (StringUtil.isNullOrEmpty(keyword)) {
                    this.accounts.addAll(accountList);
                }
                else {
                    for(Account account : accountList) {
                        // Null entries are skipped only when filtering; with no keyword the whole
                        // list is copied as it is.
                        if (account != null && account.contains(this.keyword)) {
                            this.accounts.add(account);
                        }
                    }
                }

                // Example: names "beta" and "Alpha" with orderDirection 1 become "Alpha", "beta"
                // under the collator; with -1 the order is reversed.
                if( this.accounts.size() > 1 && orderDirection != 0) {
                    Collections.sort(this.accounts, orderDirection > 0 ? ASC : DESC);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    public Account getAccount(int position) {
        // Out-of-range positions return null instead of throwing.
        return position >= 0 && position < accounts.size()? accounts.get(position): null;
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < accounts.size()? accounts.get(position): null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when a refresh reorders or filters the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row view is reused; the layout is inflated only when none is given.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(this.layoutResourceId, null);
        }

        final Account account = (Account)getItem(position);
        if (account != null) {
            TextView name = view.findViewById(this.nameViewResourceId);
            TextView url = view.findViewById(this.urlViewResourceId);
            TextView count = view.findViewById(this.countViewResourceId);
            if (name != null) {
                name.setText(account.getName());
            }
            if (url != null) {
                url.setText(account.getInfo(this.context));
            }
            if (count != null){
                count.setText(StringUtil.toString(account.getPasswordCount()));
            }
        }

        return view;
    }

    private final class AccountComparator implements Comparator<Account> {
        private int direction;

        public AccountComparator(int direction) {
            this.direction = direction;
        }

        @Override
        public int compare(Account x, Account y) {
            // A zero direction treats all names as equal; refresh never sorts in that case.
            return this.direction < 0 ?
                COLLATOR.compare(y.getName(), x.getName()) :
                (this.direction > 0 ?
                    COLLATOR.compare(x.getName(), y.getName()) : 0);
        }
    }
}
