/*
 * Shows one account's details in three tabs (general, password, description) and lists its
 * passwords through a PasswordListAdapter built with the key and IV bytes taken from the launching
 * intent. The account is looked up in PasswordFile.getCurrent() by the "ACCOUNT_ID" extra. If
 * there is no current file or no such account, the text views are left as the layout has them and
 * the adapter gets null passwords. Tapping a row asks the adapter to toggle that row, and moving
 * to any tab other than the password tab asks it to hide every row view. The selected tab index is
 * saved in onSaveInstanceState and reapplied in onCreate once the tabs exist, and lifecycle
 * failures are logged rather than thrown.
 */
package cn.branenor.passwordguardian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

public class ViewActivity extends AppCompatActivity {

    private static final String TAG = "ViewActivity";

    /**
     * Bundle key under which the selected tab index is saved and read back.
     */
    private static final String SAVED_TAB_INDEX = "TAB_INDEX";

    /**
     * Kept as a field so onSaveInstanceState and the tab-change listener can read the current tab;
     * it stays null until onCreate reaches the tab setup, which is why the save path checks it.
     */
    private TabHost th = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);

            // Save the current tab index to bundle.
            if (th != null) {
                outState.putInt(SAVED_TAB_INDEX, th.getCurrentTab());
            }
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_view);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Up button.
            setupActionBar();

            // Key and IV used to show the passwords.
            Intent intent = getIntent();
            // Both extras are null when there is no intent, and the adapter receives them as they
            // are.
            byte[] viewKey = intent == null ? null : intent.getByteArrayExtra("KEY");
            byte[] viewIV = intent == null ? null : intent.getByteArrayExtra("IV");

            // Make the tabs.
            th = findViewById(R.id.tabHost);
            // setup() has to run before addTab on a TabHost taken from a layout, since it finds
            // the tab widget and content frame the tabs are added into.
            th.setup();
            TabHost.TabSpec spec = th.newTabSpec("tab1")
                    .setIndicator(getString(R.string.tab_title_general), null)
                    .setContent(R.id.account_tab_1);
            // Adding order fixes the indexes: general is 0, password is 1, description is 2; the
            // tab-change listener relies on index 1 being the password tab.
            th.addTab(spec);
            spec = th.newTabSpec("tab2")
                    .setIndicator(getString(R.string.tab_title_password), null)
                    .setContent(R.id.account_tab_2);
            th.addTab(spec);
            spec = th.newTabSpec("tab3")
                    .setIndicator(getString(R.string.tab_title_description), null)
                    .setContent(R.id.account_tab_3);
            th.addTab(spec);

            // Restore the current tab index.
            if (savedInstanceState != null) {
                // Runs only after all three tabs exist, so the saved index names a real tab; if
                // the key is absent getInt returns 0 and the general tab is shown.
                th.setCurrentTab(savedInstanceState.getInt(SAVED_TAB_INDEX));
            }

            // Get views.
            TextView tvName = findViewById(R.id.tvName);
            TextView tvLoginName = findViewById(R.id.tvLoginName);
            TextView tvUrl = findViewById(R.id.tvUrl);
            TextView tvDescription = findViewById(R.id.tvDescription);
            final ListView lvPasswords = findViewById(R.id.lvPasswords);

            // Show the passwords.
            Account account = PasswordFile.getCurrent() == null ? null
                    : PasswordFile.getCurrent().getAccount(getIntent().getStringExtra("ACCOUNT_ID"));
            // The adapter gets the key, the IV and the account's passwords, or null passwords when
            // no account was found.
            final PasswordListAdapter adapter = new PasswordListAdapter(this, R.layout.password_item,
                    R.id.password_cipher, R.id.password_name,
                    viewKey,
                    viewIV,
                    account == null ? null : account.getPasswords());
            lvPasswords.setAdapter(adapter);
            // Sizes the list from its rows, so it has to follow setAdapter.
            ViewUtil.setListViewHeightBasedOnChildren(lvPasswords);
            lvPasswords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Toggles the tapped row by its position; a failure is logged and shown to
                        // the user instead of escaping the click handler.
                        adapter.toggleItem(view, position);
                    } catch (Exception e) {
                        ErrorUtil.logAndShow(TAG, e, ViewActivity.this);
                    }
                }
            });

            // Set infomation of the account.
            if (account != null) {
                tvName.setText(account.getName());
                tvLoginName.setText(account.getLoginName());
                tvUrl.setText(account.getUrl());
                tvDescription.setText(account.getDescription());
            }

            // Don't show passwords when switching tab.
            th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    try {
                        // Only leaving for a tab other than index 1 hides rows; switching to the
                        // password tab never reveals them.
                        if (th.getCurrentTab() != 1) {
                            // Walks the row views the list currently holds, passing each view with
                            // its child index as the position.
                            int count = lvPasswords.getChildCount();
                            for (int i = 0; i < count; i++) {
                                adapter.hideItem(lvPasswords.getChildAt(i), i);
                            }
                        }
                    } catch (Exception e) {
                        ErrorUtil.log(TAG, e);
                    }
                }
            });

            // Title.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // With no account the plain view title is used; otherwise the action_view_account
                // string and the account name are joined by one space.
                actionBar.setTitle(
                        account == null ? getString(R.string.title_activity_view)
                                        : getString(R.string.action_view_account)
                                + " " + account.getName()
                        );
            }
        } catch (Exception e) {
            // A failure anywhere above is only logged, so the screen may be left partly filled.
            ErrorUtil.log(TAG, e);
        }
    }

    /**
     * Set up actions in action bar.
     */
    private void setupActionBar() {
        // Enables the Up arrow; a tap on it arrives in onOptionsItemSelected as android.R.id.home.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back, returning to the previous screen instead of a declared
                // parent.
                super.onBackPressed();
                break;
            default:
                // Other items go to the base class, and its result is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

}
