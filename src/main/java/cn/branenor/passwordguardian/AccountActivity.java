/*
 * Edits an existing account or creates a new one, using three tabs: general fields, the password
 * list and the description. The view key and IV arrive as intent extras. They decrypt an entry
 * before PasswordActivity shows it and encrypt what comes back, so they must match the key and IV
 * the entries were encrypted with. Adding, editing and deleting passwords act on a list of copies.
 * doSave then writes the text fields and that list into the account in the current PasswordFile
 * and saves the file through startAsyncTask. A successful save returns RESULT_OK and closes the
 * screen.
 */
package cn.branenor.passwordguardian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.ArrayList;

public class AccountActivity extends AsyncActivity {
    /**
     * Intent extra naming the account to edit; when no account is found the screen works in add
     * mode.
     */
    public static final String ACCOUNT_ID_KEY = "ACCOUNT_ID";
    /**
     * Extras carrying the key and IV byte arrays that are passed to PasswordUtil for every decrypt
     * and encrypt on this screen.
     */
    public static final String VIEW_PASSWORD_KEY = "KEY";
    public static final String VIEW_PASSWORD_IV = "IV";
    /**
     * Request codes for PasswordActivity results; DELETE_PASSWORD_REQUEST_CODE serves only as the
     * context menu item id.
     */
    public static final int ADD_PASSWORD_REQUEST_CODE = 1;
    public static final int EDIT_PASSWORD_REQUEST_CODE = 2;
    public static final int DELETE_PASSWORD_REQUEST_CODE = 3;

    private static final String TAG = "AccountActivity";
    /**
     * Bundle key for the selected tab, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_TAB_INDEX = "TAB_INDEX";

    /**
     * Null when the intent lacks these extras; they are passed on as they are to PasswordUtil and
     * the adapter.
     */
    private byte[] viewKey;
    private byte[] viewIV;
    private TabHost th;
    private MenuItem miAdd;
    private EditText etName;
    private EditText etLoginName;
    private EditText etUrl;
    private EditText etDescription;
    private ListView lvPasswords;
    /**
     * Null in add mode; doSave uses it to choose between creating an account and updating one.
     */
    private Account account;
    /**
     * Working copies shown in the list and changed by add, edit and delete; they reach the account
     * only in doSave.
     */
    private ArrayList<Password> passwords;
    private PasswordListAdapter adapter;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);

            // th is null if onCreate failed before the TabHost was found.
            if (this.th != null){
                outState.putInt(SAVED_TAB_INDEX, this.th.getCurrentTab());
            }
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_account);

            final Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setupActionBar();

            // The floating button is the only path to doSave here; leaving with Up drops unsaved
            // changes.
            findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doSave();
                }
            });

            Intent intent = getIntent();
            if (intent != null) {
                this.viewKey = intent.getByteArrayExtra(VIEW_PASSWORD_KEY);
                this.viewIV = intent.getByteArrayExtra(VIEW_PASSWORD_IV);
            }else {
                this.viewKey = null;
                this.viewIV = null;
            }

            this.th = findViewById(R.id.tabHost);
            // setup must run before addTab when the TabHost is found by id rather than hosted by a
            // TabActivity.
            this.th.setup();

            this.th.addTab(this.th.newTabSpec("tab1")
                .setIndicator(getString(R.string.tab_title_general), null)
                .setContent(R.id.account_tab_1));
            this.th.addTab(this.th.newTabSpec("tab2")
                .setIndicator(getString(R.string.tab_title_password), null)
                .setContent(R.id.account_tab_2));
            this.th.addTab(this.th.newTabSpec("tab3")
                .setIndicator(getString(R.string.tab_title_description), null)
                .setContent(R.id.account_tab_3));
            this.th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    try {
                        if (miAdd != null) {
                            // Tab index 1 is the password tab, and the add item is shown only
                            // there. miAdd stays null until onCreateOptionsMenu runs, so tab
                            // changes before then do not touch it.
                            miAdd.setVisible(th.getCurrentTab() == 1);
                        }

                        if (th.getCurrentTab() == 1) {
                            // Hides the soft keyboard whenever the password tab is selected.
                            ViewUtil.hideInput(AccountActivity.this);
                        }
                    } catch (Exception e) {
                        ErrorUtil.log(TAG, e);
                    }
                }
            });
            if (savedInstanceState != null) {
                // The tab is restored after the listener is set, so a tab change here also runs
                // the listener.
                this.th.setCurrentTab(savedInstanceState.getInt(SAVED_TAB_INDEX));
            }

            this.etName = findViewById(R.id.etName);
            this.etLoginName = findViewById(R.id.etLoginName);
            this.etUrl = findViewById(R.id.etUrl);
            this.etDescription = findViewById(R.id.etDescription);
            this.lvPasswords = findViewById(R.id.lvPasswords);
            // Looks up the account by the id extra in the current file; if no file is open, or
            // getAccount returns null, account is null and the screen works in add mode.
            this.account = PasswordFile.getCurrent() == null ? null : PasswordFile.getCurrent().getAccount(getIntent().getStringExtra(ACCOUNT_ID_KEY));
            // The list holds copies of the account's passwords, so an edit in onActivityResult
            // reaches the account only on save.
            this.passwords = new ArrayList<>();
            if (this.account != null) {
                for (Password p : this.account.getPasswords()) {
                    // Only the name, cipher and description are copied; the cipher stays encrypted
                    // in the copy.
                    this.passwords.add(new Password(p.getName(), p.getCipher(), p.getDescription()));
                }
            }
            this.adapter = new PasswordListAdapter(this, R.layout.password_item, R.id.password_cipher, R.id.password_name, this.viewKey, this.viewIV, this.passwords);
            this.lvPasswords.setAdapter(this.adapter);
            // Recomputed after every change to the list so its height fits all rows; the same call
            // follows each add, edit and delete below.
            ViewUtil.setListViewHeightBasedOnChildren(this.lvPasswords);
            this.lvPasswords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // getPassword maps the row to a working copy; a null result opens nothing.
                        Password password = adapter.getPassword(position);
                        if (password != null) {
                            Intent intent = new Intent(AccountActivity.this, PasswordActivity.class);

                            intent.putExtra(PasswordActivity.ID_KEY, password.getId());
                            intent.putExtra(PasswordActivity.NAME_KEY, password.getName());
                            // The entry is decrypted here and sent as plain text. The result is
                            // encrypted again on return, and the id is used to find the entry.
                            intent.putExtra(PasswordActivity.TEXT_KEY, PasswordUtil.decrypt(password.getCipher(), viewKey, viewIV));
                            intent.putExtra(PasswordActivity.DESCRIPTION_KEY, password.getDescription());

                            // The result returns to onActivityResult under
                            // EDIT_PASSWORD_REQUEST_CODE.
                            startActivityForResult(intent, EDIT_PASSWORD_REQUEST_CODE);
                        }
                    } catch (Exception e) {
                        ErrorUtil.logAndShow(TAG, e, AccountActivity.this);
                    }
                }
            });
            this.lvPasswords.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    try {
                        // The delete item is offered only when the pressed row maps to a password.
                        // Its item id is DELETE_PASSWORD_REQUEST_CODE so that
                        // onContextItemSelected can match it.
                        Password password = adapter.getPassword(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
                        if (password != null) {
                            menu.add(0, DELETE_PASSWORD_REQUEST_CODE, 1, getString(R.string.action_delete_password));
                        }
                    } catch (Exception e) {
                        ErrorUtil.log(TAG, e);
                    }
                }
            });

            if (this.account != null) {
                this.etName.setText(this.account.getName());
                this.etLoginName.setText(this.account.getLoginName());
                this.etUrl.setText(this.account.getUrl());
                this.etDescription.setText(this.account.getDescription());
            }

            final ActionBar bar = getSupportActionBar();
            if (bar != null) {
                // Add mode shows the add title; edit mode shows the edit label followed by the
                // stored name.
                bar.setTitle(this.account == null ? getString(R.string.title_activity_add_account) : (getString(R.string.action_edit_account) + " " + this.account.getName()));
            }
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }

    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            if (this.adapter != null) {
                // The position comes from the context menu info of the long-pressed row.
                Password password = this.adapter.getPassword(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
                if (password != null) {
                    switch (item.getItemId()){
                        case DELETE_PASSWORD_REQUEST_CODE:
                            // Removes only the working copy; the account keeps the entry until
                            // doSave writes the list.
                            this.passwords.remove(password);
                            this.adapter.notifyDataSetChanged();
                            ViewUtil.setListViewHeightBasedOnChildren(this.lvPasswords);
                            return true;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            ErrorUtil.logAndShow(TAG, e, this);
            // Returning true after an error marks the item as handled, so the default handler does
            // not run.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_account, menu);
            this.miAdd = menu.findItem(R.id.miAdd);

            return true;
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up behaves as Back and leaves without saving.
            super.onBackPressed();
        }
        else if (id == R.id.miAdd) {
            if (this.adapter != null) {
                try {
                    final Intent intent = new Intent(this, PasswordActivity.class);
                    // Starts PasswordActivity with no extras, so it opens for a new entry.
                    startActivityForResult(intent, ADD_PASSWORD_REQUEST_CODE);
                } catch (Exception e) {
                    ErrorUtil.logAndShow(TAG, e, this);
                }
            }
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case ADD_PASSWORD_REQUEST_CODE:
                    if (resultCode == RESULT_OK && data != null && this.passwords != null && this.adapter != null) {
                        String name = data.getStringExtra(PasswordActivity.NAME_KEY);
                        // An empty name drops the result. Example: name "pin" with text "1234"
                        // adds a new entry holding "1234" encrypted with viewKey and viewIV.
                        if (!StringUtil.isNullOrEmpty(name)) {
                            this.passwords.add(new Password(name, PasswordUtil.encrypt(data.getStringExtra(PasswordActivity.TEXT_KEY), this.viewKey, this.viewIV), data.getStringExtra(PasswordActivity.DESCRIPTION_KEY)));
                            this.adapter.notifyDataSetChanged();
                            ViewUtil.setListViewHeightBasedOnChildren(this.lvPasswords);
                        }
                    }
                    break;
                case EDIT_PASSWORD_REQUEST_CODE:
                    if (resultCode == RESULT_OK && data != null && this.passwords != null && this.adapter != null) {
                        String name = data.getStringExtra(PasswordActivity.NAME_KEY);
                        // The id sent when editing finds the same working copy; if that copy is
                        // gone, or the name is empty, the result is ignored.
                        Password password = Password.find(this.passwords, data.getStringExtra(PasswordActivity.ID_KEY));
                        if (!StringUtil.isNullOrEmpty(name) && password != null) {
                            password.setName(name);
                            // The returned plain text is encrypted again with the same key and IV
                            // that decrypted it.
                            password.setCipher(PasswordUtil.encrypt(data.getStringExtra(PasswordActivity.TEXT_KEY), this.viewKey, this.viewIV));
                            password.setDescription(data.getStringExtra(PasswordActivity.DESCRIPTION_KEY));
                            this.adapter.notifyDataSetChanged();
                            ViewUtil.setListViewHeightBasedOnChildren(this.lvPasswords);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            ErrorUtil.logAndShow(TAG, e, this);
        }
    }

    private void doSave() {
        try {
            PasswordFile pf = PasswordFile.getCurrent();
            if (pf == null && adapter != null) {
                ToastUtil.show(this, R.string.msg_no_current_file);
            }
            else {
                final String name = this.etName.getText().toString();
                // Names made only of whitespace are rejected here, before any work starts.
                if ( name.trim().length() == 0){
                    ToastUtil.show(this, R.string.msg_no_name);
                }
                else {
                    final AccountActivity activity = this;
                    // Op code 0 is the only one this screen uses; onAsyncOK and onAsyncError
                    // handle its outcome.
                    startAsyncTask(0, getString(R.string.progress_msg_save_file), new AsyncActivity.AsyncMethod() {
                        @Override
                        public Object run() throws Exception {
                            Account account;
                            if (activity.account == null) {
                                // A new account takes the working list itself, not a copy, and is
                                // handed to the file through addAccount.
                                account = new Account(name, etLoginName.getText().toString(), etUrl.getText().toString(), etDescription.getText().toString(), passwords);
                                if (pf != null) {
                                    pf.addAccount(account);
                                }
                            } else {
                                activity.account.setName(name);
                                activity.account.setLoginName(etLoginName.getText().toString());
                                activity.account.setUrl(etUrl.getText().toString());
                                activity.account.setDescription(etDescription.getText().toString());
                                // setPasswords keeps the working list by reference when it is
                                // non-empty; when it is empty, the account's current list is
                                // cleared in place.
                                activity.account.setPasswords(passwords);
                                account = activity.account;
                                if (pf != null) {
                                    // Edits change the account object in place, so the file is
                                    // flagged as changed before saving.
                                    pf.setChanged(true);
                                }
                            }
                            if (pf != null) {
                                // With no open file nothing is saved, and the account built here
                                // is only returned.
                                pf.save(activity);
                            }

                            return account;
                        }
                    });
                }
            }
        } catch (Exception e) {
            ErrorUtil.logAndShow(TAG, e, this);
        }
    }

    @Override
    protected void onAsyncOK(int opCode, Object result) {
        try {
            // Returns RESULT_OK with an empty intent; the account returned by the task is not
            // passed back.
            setResult(RESULT_OK, new Intent());
            finish();
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }

    @Override
    protected void onAsyncError(int opCode, Exception error, int stage) {
        // A null error is ignored; any other error is logged and shown.
        if (error != null) {
            ErrorUtil.logAndShow(TAG, error, this);
        }
    }
}
