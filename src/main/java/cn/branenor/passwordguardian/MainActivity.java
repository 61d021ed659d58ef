/*
 * Shows the accounts of the currently open password file in a list and drives the file and account
 * actions from it. Menu picks, list taps and dialog callbacks each lead either to another activity
 * or to a background job started with startAsyncTask, whose result comes back through onAsyncOK
 * keyed by a request code. Account actions pass through a view-password gate. When the file needs
 * the password, a dialog collects it and onViewPasswordOK checks it in the background under the
 * action's code plus 100. Otherwise onAsyncOK is called at once with the key and IV already held
 * by the file. The open file is read from PasswordFile.getCurrent() each time rather than kept in
 * a field, and refreshList brings the adapter, menu and title back in step after any change.
 */
package cn.branenor.passwordguardian;

import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.Locale;

/**
 * Implements the listener interface of each of the five dialog fragments, so each dialog reports
 * back here; the instance is handed to every dialog through setListener when the dialog is shown.
 */
public class MainActivity extends AsyncActivity
        implements OpenPasswordFragment.OpenPasswordListener,
        OpenFileFragment.OpenFileListener,
        ViewPasswordFragment.ViewPasswordListener,
        ConfirmDeleteFragment.ConfirmDeleteListener,
        FindFragment.FindListener {
    /**
     * Log tag passed to ErrorUtil and Log.
     */
    private static final String TAG = "MainActivity";
    /**
     * Codes for the file-level actions; they tag both startActivityForResult calls and async jobs,
     * so each value must differ from every other code in this class.
     */
    public static final int CLOSE_FILE_REQUEST_CODE = 104;
    public static final int NEW_FILE_REQUEST_CODE = 102;
    public static final int OPEN_FILE_REQUEST_CODE = 103;
    public static final int EXIT_REQUEST_CODE = 101;
    /**
     * Codes for the account actions; EDIT, DELETE and OPEN_ACCOUNT_URL also serve as context menu
     * item ids. Adding 100 to one of the first four gives its CHECK_PSWD code (VIEW 201 becomes
     * 301), and onAsyncOK subtracts 100 to get back, so the two blocks must keep that offset.
     */
    public static final int VIEW_ACCOUNT_REQUEST_CODE = 201;
    public static final int EDIT_ACCOUNT_REQUEST_CODE = 202;
    public static final int DELETE_ACCOUNT_REQUEST_CODE = 203;
    public static final int ADD_ACCOUNT_REQUEST_CODE = 204;
    public static final int OPEN_ACCOUNT_URL_REQUEST_CODE = 205;

    /**
     * Codes under which a password-check result reaches onAsyncOK; opening a URL (205) has no such
     * code because it needs no password.
     */
    public static final int CHECK_PSWD_VIEW_ACCOUNT_REQUEST_CODE = 301;
    public static final int CHECK_PSWD_EDIT_ACCOUNT_REQUEST_CODE = 302;
    public static final int CHECK_PSWD_DELETE_ACCOUNT_REQUEST_CODE = 303;
    public static final int CHECK_PSWD_ADD_ACCOUNT_REQUEST_CODE = 304;

    /**
     * Tags each dialog is shown under; resetListeners finds the restored dialogs again by these
     * same tags.
     */
    private static final String OPEN_PASSWORD_DIALOG_TAG = "InputOpenPassword";
    private static final String VIEW_PASSWORD_DIALOG_TAG = "InputViewPassword";
    private static final String OPEN_FILE_DIALOG_TAG = "OpenFile";
    private static final String CONFIRM_DELETE_DIALOG_TAG = "ConfirmDelete";
    private static final String FIND_DIALOG_TAG = "Find";
    /**
     * Bundle keys for the list's filter keyword and sort direction, kept across activity
     * recreation.
     */
    private static final String SAVED_KEYWORD = "Keyword";
    private static final String SAVED_ORDER_DIRECTION = "OrderDirection";
    /**
     * Filters and orders the accounts of the current file. It is created in onCreate, and the null
     * checks elsewhere cover the case where onCreate stopped before that point.
     */
    private AccountListAdapter listAdapter;
    /**
     * Options menu kept from onCreateOptionsMenu so refreshList can change item visibility later;
     * null until the menu is first created.
     */
    private Menu menu;
    /**
     * Logo panel, shown only while no file is open.
     */
    private LinearLayout llLogo;

    private String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    /**
     * Dialog fragments that were open before recreation come back through the fragment manager,
     * but their listener was the old activity instance. Each one is found by its tag and pointed
     * at this instance, so its callbacks keep reaching live code. On a fresh start there is
     * nothing to restore, so nothing is done.
     */
    private void resetListeners(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            FragmentManager fm = getFragmentManager();
            OpenFileFragment openFileFragment =
                    (OpenFileFragment) fm.findFragmentByTag(OPEN_FILE_DIALOG_TAG);
            if (openFileFragment != null) {
                openFileFragment.setListener(this);
            }
            ViewPasswordFragment viewPasswordFragment =
                    (ViewPasswordFragment) fm.findFragmentByTag(VIEW_PASSWORD_DIALOG_TAG);
            if (viewPasswordFragment != null) {
                viewPasswordFragment.setListener(this);
            }
            OpenPasswordFragment openPasswordFragment =
                    (OpenPasswordFragment) fm.findFragmentByTag(OPEN_PASSWORD_DIALOG_TAG);
            if (openPasswordFragment != null) {
                openPasswordFragment.setListener(this);
            }
            ConfirmDeleteFragment confirmDeleteFragment =
                    (ConfirmDeleteFragment) fm.findFragmentByTag(CONFIRM_DELETE_DIALOG_TAG);
            if (confirmDeleteFragment != null) {
                confirmDeleteFragment.setListener(this);
            }
            FindFragment findFragment =
                    (FindFragment) fm.findFragmentByTag(FIND_DIALOG_TAG);
            if (findFragment != null) {
                findFragment.setListener(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            PermissionUtil.verifyStoragePermissions(this);

            resetListeners(savedInstanceState);

            ListView listView = findViewById(R.id.listView);
            if (savedInstanceState != null) {
                listAdapter = new AccountListAdapter(this, R.layout.account_item,
                        R.id.account_name, R.id.account_url, R.id.account_password_count,
                        savedInstanceState.getString(SAVED_KEYWORD),
                        savedInstanceState.getInt(SAVED_ORDER_DIRECTION));
            } else {
                listAdapter =
                        new AccountListAdapter(this, R.layout.account_item,
                                R.id.account_name, R.id.account_url, R.id.account_password_count,
                                null, 1);
            }
            // A tap on an account opens it for viewing, behind the view-password gate.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PasswordFile pf = PasswordFile.getCurrent();
                    Account account = listAdapter.getAccount(position);
                    if (pf != null && account != null) {
                        // When a password is needed, the dialog carries the VIEW code and account
                        // id, and no earlier password, so the field starts empty.
                        if (pf.needViewPassword()) {
                            ViewPasswordFragment.newInstance(VIEW_ACCOUNT_REQUEST_CODE,
                                            getString(R.string.action_view_account) + " " + account.getName(),
                                            account.getId(),
                                            null)
                                    .setListener(MainActivity.this)
                                    .show(getFragmentManager(), VIEW_PASSWORD_DIALOG_TAG);
                        } else {
                            // With no password needed, this calls the async callback directly with
                            // the same array shape the background check produces: account id, then
                            // key and IV.
                            MainActivity.this.onAsyncOK(CHECK_PSWD_VIEW_ACCOUNT_REQUEST_CODE,
                                    new Object[]{account.getId(), pf.getViewKeyIV()});
                        }
                    }

                }
            });
            // Builds the long-press menu using request codes as item ids, in the order edit,
            // delete, open URL, so onContextItemSelected can switch on them. The URL entry is only
            // added when the account has a URL. If the account lookup gives null, the menu stays
            // empty.
            listView.setOnCreateContextMenuListener(
                    new View.OnCreateContextMenuListener() {
                        @Override
                        public void onCreateContextMenu(ContextMenu menu, View v,
                                                        ContextMenu.ContextMenuInfo menuInfo) {
                            AdapterView.AdapterContextMenuInfo info =
                                    (AdapterView.AdapterContextMenuInfo) menuInfo;
                            Account account =
                                    listAdapter.getAccount(info.position);
                            if (account != null) {
                                menu.add(0, EDIT_ACCOUNT_REQUEST_CODE, 1,
                                        getString(R.string.action_edit_account) + " " + account.getName());
                                menu.add(0, DELETE_ACCOUNT_REQUEST_CODE, 2,
                                        getString(R.string.action_delete_account));
                                if (!StringUtil.isNullOrEmpty(account.getUrl())) {
                                    menu.add(0, OPEN_ACCOUNT_URL_REQUEST_CODE, 3,
                                            getString(R.string.action_open_account_url) + " " + account.getUrl());
                                }
                            }
                        }
                    }
            );
            listView.setAdapter(listAdapter);

            llLogo = findViewById(R.id.llLogo);
            // setTitle needs both the adapter and llLogo, so it runs last.
            setTitle();
        } catch (Exception ex) {
            ErrorUtil.log(TAG, ex);
        }
    }

    /**
     * The keyword and direction are saved only when the adapter exists; onCreate then reads them
     * back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listAdapter != null) {
            outState.putString(SAVED_KEYWORD, listAdapter.getKeyword());
            outState.putInt(SAVED_ORDER_DIRECTION, listAdapter.getOrderDirection());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            PasswordFile pf = PasswordFile.getCurrent();
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Account account = listAdapter.getAccount(info.position);
            if (pf != null && account != null) {
                Intent intent;
                switch (item.getItemId()) {
                    //编辑帐号
                    case EDIT_ACCOUNT_REQUEST_CODE:
                        if (pf.needViewPassword()) {
                            ViewPasswordFragment.newInstance(EDIT_ACCOUNT_REQUEST_CODE,
                                            getString(R.string.action_edit_account) + " " + account.getName(),
                                            account.getId(),
                                            null)
                                    .setListener(this)
                                    .show(getFragmentManager(), VIEW_PASSWORD_DIALOG_TAG);
                        } else {
                            onAsyncOK(CHECK_PSWD_EDIT_ACCOUNT_REQUEST_CODE,
                                    new Object[]{account.getId(), pf.getViewKeyIV()});
                        }

                        return true;
                    //删除帐号
                    case DELETE_ACCOUNT_REQUEST_CODE:
                        // Deletion asks for confirmation first; the password gate follows in
                        // onDeleteConfirmed.
                        ConfirmDeleteFragment.newInstance(account.getId())
                                .setListener(this)
                                .show(getFragmentManager(), CONFIRM_DELETE_DIALOG_TAG);
                        return true;
                    //打开URL
                    case OPEN_ACCOUNT_URL_REQUEST_CODE:
                        String url = account.getUrl();
                        if (!StringUtil.isNullOrEmpty(url)) {
                            Uri uri = null;
                            // A parse exception leaves uri null, which leads to the invalid-URL
                            // message below.
                            try {
                                uri = Uri.parse(url);
                            } catch (Exception ex) {
                                //ignore
                            }
                            if (uri != null) {
                                // A start failure, for example when no app can handle the URL, is
                                // logged and reported with the cannot-open message.
                                try {
                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    Log.e(TAG, ex.getLocalizedMessage());
                                    ex.printStackTrace();
                                    ToastUtil.show(this,
                                            String.format(Locale.getDefault(),
                                                    getString(R.string.msg_cannot_open_url),
                                                    url));
                                }
                            } else {
                                ToastUtil.show(this,
                                        String.format(Locale.getDefault(),
                                                getString(R.string.msg_invalid_url),
                                                url));
                            }
                        }
                        return true;
                }
            }
        } catch (Exception ex) {
            ErrorUtil.logAndShow(TAG, ex, this);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_main, menu);
            this.menu = menu;
            PasswordFile pf = PasswordFile.getCurrent();
            this.menu.findItem(R.id.action_add_account).setVisible(pf != null);
            this.menu.findItem(R.id.action_close_file).setVisible(pf != null);
            this.menu.findItem(R.id.action_find).setVisible(pf != null);
            return true;
        } catch (Exception ex) {
            ErrorUtil.log(TAG, ex);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        Intent intent;
        try {
            PasswordFile pf = PasswordFile.getCurrent();
            if (id == R.id.action_add_account) {
                if (pf != null) {
                    if (pf.needViewPassword()) {
                        ViewPasswordFragment.newInstance(ADD_ACCOUNT_REQUEST_CODE,
                                        getString(R.string.title_activity_add_account),
                                        null,
                                        null)
                                .setListener(this)
                                .show(getFragmentManager(), VIEW_PASSWORD_DIALOG_TAG);
                    } else {
                        // Adding has no existing account, so the id slot in the result array is
                        // null.
                        onAsyncOK(CHECK_PSWD_ADD_ACCOUNT_REQUEST_CODE,
                                new Object[]{null, pf.getViewKeyIV()});
                    }
                }
                return true;
            } else if (id == R.id.action_new_file) {
                intent = new Intent(this, NewFileActivity.class);
                startActivityForResult(intent, NEW_FILE_REQUEST_CODE);
                return true;
            } else if (id == R.id.action_open_file) {
                OpenFileFragment.newInstance()
                        .setListener(this)
                        .show(getFragmentManager(), OPEN_FILE_DIALOG_TAG);
                return true;
            } else if (id == R.id.action_close_file) {
                closeFile();
                return true;
            } else if (id == R.id.action_find) {
                // The find dialog starts from the adapter's current keyword and direction; its
                // answer arrives in onFindAndOrder.
                FindFragment.newInstance(listAdapter.getKeyword(), listAdapter.getOrderDirection())
                        .setListener(this)
                        .show(getFragmentManager(), FIND_DIALOG_TAG);
                return true;
            } else if (id == R.id.action_settings) {
                // Settings is started under EXIT_REQUEST_CODE; an OK result from it closes the
                // current file in onActivityResult.
                intent = new Intent(this, PrefHeadersActivity.class);
                startActivityForResult(intent, EXIT_REQUEST_CODE);
                return true;
            }
        } catch (Exception ex) {
            ErrorUtil.logAndShow(TAG, ex, this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case NEW_FILE_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        refreshList();
                    }
                    break;
                case ADD_ACCOUNT_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        refreshList();
                    }
                    break;
                case EDIT_ACCOUNT_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        refreshList();
                    }
                    break;
                case EXIT_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        // The close is wrapped in its own try, and the error is shown with a null
                        // context rather than this activity.
                        try {
                            closeFile();
                        } catch (Exception ex) {
                            ErrorUtil.logAndShow(TAG, ex, null);
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            ErrorUtil.logAndShow(TAG, ex, this);
        }
    }

    /**
     * Runs only when a file is open. The close runs in the background, and its CLOSE_FILE code
     * leads onAsyncOK to refreshList.
     */
    private void closeFile() {
        if (PasswordFile.getCurrent() != null) {
            startAsyncTask(CLOSE_FILE_REQUEST_CODE,
                    getString(R.string.progress_msg_close_file),
                    new AsyncMethod() {
                        @Override
                        public Object run() throws Exception {
                            PasswordFile.close(MainActivity.this);
                            return null;
                        }
                    });
        }
    }

    /**
     * With an open file, the title is the file name without extension, the adapter's account count
     * and the app name. For example, a file "bank" with 12 listed accounts gives "bank (12) - "
     * followed by the app name. Without a file, only the app name is shown. The title is left
     * alone if either the action bar or the adapter is missing.
     */
    private void setTitle() {
        PasswordFile pf = PasswordFile.getCurrent();
        ActionBar bar = getSupportActionBar();
        if (bar != null && listAdapter != null) {
            if (pf != null) {
                bar.setTitle(String.format(Locale.getDefault(), "%s (%d) - %s",
                        pf.getFileNameWithoutExt(), listAdapter.getCount(), getAppName()));
            } else {
                bar.setTitle(getAppName());
            }
        }
        // The logo takes the list's place only when no file is open.
        llLogo.setVisibility(pf != null ? View.GONE : View.VISIBLE);
    }

    /**
     * Re-reads the adapter's data and redraws the list, matches menu visibility to whether a file
     * is open, then updates the title, whose count comes from the refreshed adapter. Callers use
     * it after any open, close, add, edit or delete.
     */
    private void refreshList() {
        PasswordFile pf = PasswordFile.getCurrent();
        if (listAdapter != null) {
            listAdapter.refresh();
            listAdapter.notifyDataSetChanged();
        }
        if (menu != null) {
            menu.findItem(R.id.action_add_account).setVisible(pf != null);
            menu.findItem(R.id.action_close_file).setVisible(pf != null);
            menu.findItem(R.id.action_find).setVisible(pf != null);
        }
        setTitle();
    }

    /**
     * Stores the new filter and order on the adapter before the refresh, so the refresh applies
     * them.
     */
    private void refreshList(String keyword, int orderDirection) {
        if (listAdapter != null) {
            listAdapter.setKeyword(keyword);
            listAdapter.setOrderDirection(orderDirection);
        }
        refreshList();
    }

    @Override
    public void onFileSelectedForOpenFile(File selectedFile) {
        if (selectedFile != null) {
            try {
                if (!selectedFile.exists()) {
                    ToastUtil.show(this, String.format(Locale.getDefault(),
                            getString(R.string.msg_file_not_exists), selectedFile.getName()));
                } else {
                    OpenPasswordFragment.newInstance(selectedFile.getPath(), null)
                            .setListener(this)
                            .show(getFragmentManager(), OPEN_PASSWORD_DIALOG_TAG);
                }
            } catch (Exception ex) {
                ErrorUtil.logAndShow(TAG, ex, this);
            }
        }
    }

    @Override
    public void onOpenPasswordOK(String password, String pathName) {
        startAsyncTask(OPEN_FILE_REQUEST_CODE,
                getString(R.string.progress_msg_open_file),
                new AsyncMethod() {
                    @Override
                    public Object run() throws Exception {
                        PasswordFile pf;
                        try {
                            pf = PasswordFile.open(pathName, password, MainActivity.this);
                        } catch (Exception ex) {
                            // The open failed, so the current file has not been closed or replaced
                            // yet.
                            return new Object[]{pathName, password, ex};
                        }
                        // A failure to close the previous file is logged; that file then stays
                        // current, and setCurrent refuses the newly opened one.
                        try {
                            PasswordFile.close(MainActivity.this);
                        } catch (Exception ex) {
                            ErrorUtil.log(TAG, ex);
                        }
                        PasswordFile.setCurrent(pf, MainActivity.this);
                        return null;
                    }
                });
    }

    @Override
    public void onViewPasswordOK(final int opCode, final String password, final String accountId) {
        final PasswordFile pf = PasswordFile.getCurrent();
        if (pf != null) {
            // For example, EDIT 202 becomes 302, which is the code onAsyncOK switches on.
            startAsyncTask(opCode + 100, //CHECK_PSWD_*_REQUEST_CODE
                    getString(R.string.progress_msg_check_password),
                    new AsyncMethod() {
                        @Override
                        public Object run() throws Exception {
                            Object os[];
                            if (pf.checkViewPassword(password, MainActivity.this)) {
                                byte[][] keyIV;
                                // In first-time mode the key and IV are derived and also handed to
                                // the file through setViewKeyIV. In any other mode they only come
                                // from PasswordUtil.getKeyIV and are passed on for this one
                                // action.
                                if (pf.getVpInputMode() == PasswordFile.VP_INPUT_FIRST_TIME) {
                                    keyIV = pf.setViewKeyIV(password, MainActivity.this);
                                } else {
                                    keyIV = PasswordUtil.getKeyIV(password, MainActivity.this);
                                }
                                os = new Object[]{
                                        accountId,
                                        keyIV
                                };
                            } else {
                                // The wrong password is returned so the retry dialog can show it
                                // again.
                                os = new Object[]{
                                        accountId,
                                        password
                                };
                            }
                            return os;
                        }
                    });
        }
    }

    @Override
    protected void onAsyncOK(int opCode, Object result) {
        switch (opCode) {
            case CLOSE_FILE_REQUEST_CODE:
            case DELETE_ACCOUNT_REQUEST_CODE:
                refreshList();
                break;
            case OPEN_FILE_REQUEST_CODE:
                // A null result is the success signal from onOpenPasswordOK; any other value is
                // the failure array.
                if (result == null) {
                    refreshList();
                } else {
                    Object[] values = (Object[]) result;
                    ErrorUtil.logAndShow(TAG,
                            (Exception) values[2],
                            this);
                    // Re-shows the password dialog for the same path, filled with the password
                    // that failed.
                    OpenPasswordFragment.newInstance((String) values[0], (String) values[1])
                            .setListener(this)
                            .show(getFragmentManager(), OPEN_PASSWORD_DIALOG_TAG);
                }
                break;
            case CHECK_PSWD_VIEW_ACCOUNT_REQUEST_CODE:
            case CHECK_PSWD_EDIT_ACCOUNT_REQUEST_CODE:
            case CHECK_PSWD_DELETE_ACCOUNT_REQUEST_CODE:
            case CHECK_PSWD_ADD_ACCOUNT_REQUEST_CODE:
                // The current file and account are looked up again here, since either may have
                // changed while the check ran. If no file is current, the result is dropped.
                PasswordFile pf = PasswordFile.getCurrent();
                Object[] ov = (Object[]) result;
                String accountId = (String) ov[0];
                Account account;
                if (pf == null) {
                    account = null;
                } else {
                    account = pf.getAccount(accountId);
                }
                Intent intent;
                if (pf != null) {
                    byte[][] keyIV;
                    // A String in ov[1] means the password check failed
                    if (ov[1] instanceof String) {
                        ToastUtil.show(this, getString(R.string.msg_invalid_password));
                        String lastPassword = (String)ov[1];
                        // Subtracting 100 maps the check code back to its action; for example, 303
                        // gives DELETE 203.
                        switch (opCode - 100) {
                            case VIEW_ACCOUNT_REQUEST_CODE:
                                // If the account has since disappeared, no retry dialog is shown.
                                if (account != null) {
                                    ViewPasswordFragment.newInstance(VIEW_ACCOUNT_REQUEST_CODE,
                                                    getString(R.string.action_view_account) + " " + account.getName(),
                                                    accountId,
                                                    lastPassword)
                                            .setListener(this)
                                            .show(getFragmentManager(), VIEW_PASSWORD_DIALOG_TAG);
                                }
                                break;
                            case EDIT_ACCOUNT_REQUEST_CODE:
                                if (account != null) {
                                    ViewPasswordFragment.newInstance(EDIT_ACCOUNT_REQUEST_CODE,
                                                    getString(R.string.action_edit_account) + " " + account.getName(),
                                                    account.getId(),
                                                    lastPassword)
                                            .setListener(this)
                                            .show(getFragmentManager(), VIEW_PASSWORD_DIALOG_TAG);
                                }
                                break;
                            case DELETE_ACCOUNT_REQUEST_CODE:
                                if (account != null) {
                                    ViewPasswordFragment.newInstance(DELETE_ACCOUNT_REQUEST_CODE,
                                                    getString(R.string.action_delete_account) + " " + account.getName(),
                                                    accountId, lastPassword)
                                            .setListener(this)
                                            .show(getFragmentManager(), VIEW_PASSWORD_DIALOG_TAG);
                                }
                                break;
                            case ADD_ACCOUNT_REQUEST_CODE:
                                // Adding has no account to look up, so its retry dialog is always
                                // shown.
                                ViewPasswordFragment.newInstance(ADD_ACCOUNT_REQUEST_CODE,
                                                getString(R.string.title_activity_add_account),
                                                null, lastPassword)
                                        .setListener(this)
                                        .show(getFragmentManager(), VIEW_PASSWORD_DIALOG_TAG);
                                break;
                        }
                    } else {
                        // The success path; the key and IV go to the next step as two separate
                        // byte arrays.
                        keyIV = (byte[][]) ov[1];
                        switch (opCode - 100) {
                            case VIEW_ACCOUNT_REQUEST_CODE:
                                intent = new Intent(this, ViewActivity.class);
                                // ViewActivity receives the account id and the key and IV under
                                // the extras ACCOUNT_ID, KEY and IV.
                                intent.putExtra("ACCOUNT_ID", accountId);
                                intent.putExtra("KEY", keyIV[0]);
                                intent.putExtra("IV", keyIV[1]);
                                // Viewing is started without a result code, so returning from it
                                // does not refresh the list.
                                startActivity(intent);
                                break;
                            case EDIT_ACCOUNT_REQUEST_CODE:
                                intent = new Intent(this, AccountActivity.class);
                                intent.putExtra("ACCOUNT_ID", accountId);
                                intent.putExtra("KEY", keyIV[0]);
                                intent.putExtra("IV", keyIV[1]);
                                startActivityForResult(intent, EDIT_ACCOUNT_REQUEST_CODE);
                                break;
                            case DELETE_ACCOUNT_REQUEST_CODE:
                                // The account is removed and the file saved in the background. The
                                // DELETE code then brings onAsyncOK to refreshList.
                                startAsyncTask(DELETE_ACCOUNT_REQUEST_CODE,
                                        getString(R.string.progress_msg_save_file),
                                        new AsyncMethod() {
                                            @Override
                                            public Object run() throws Exception {
                                                pf.removeAccount(accountId);
                                                pf.save(MainActivity.this);
                                                return null;
                                            }
                                        });
                                break;
                            case ADD_ACCOUNT_REQUEST_CODE:
                                intent = new Intent(this, AccountActivity.class);
                                // No ACCOUNT_ID extra is set for a new account, only the key and
                                // IV.
                                intent.putExtra("KEY", keyIV[0]);
                                intent.putExtra("IV", keyIV[1]);
                                startActivityForResult(intent, ADD_ACCOUNT_REQUEST_CODE);
                                break;
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onAsyncError(int opCode, Exception ex, int stage) {
        if (ex != null) {
            ErrorUtil.logAndShow(TAG, ex, this);
        }
    }

    @Override
    public void onDeleteConfirmed(String accountId) {
        try {
            PasswordFile pf = PasswordFile.getCurrent();
            if (pf != null) {
                Account account = pf.getAccount(accountId);
                if (account != null) {
                    if (pf.needViewPassword()) {
                        ViewPasswordFragment.newInstance(DELETE_ACCOUNT_REQUEST_CODE,
                                        getString(R.string.action_delete_account) + " " + account.getName(),
                                        accountId, null)
                                .setListener(this)
                                .show(getFragmentManager(), VIEW_PASSWORD_DIALOG_TAG);
                    } else {
                        // The direct call uses the same array shape as the background check, so
                        // deletion goes on through the success branch of onAsyncOK.
                        MainActivity.this.onAsyncOK(CHECK_PSWD_DELETE_ACCOUNT_REQUEST_CODE,
                                new Object[]{accountId, pf.getViewKeyIV()});
                    }
                }
            }
        } catch (Exception ex) {
            ErrorUtil.logAndShow(TAG, ex, this);
        }
    }

    /**
     * Its View parameter fits the click-handler signature; the view itself is not read.
     */
    public void onViewHelpClick(View view) {
        try {
            Intent intent = new Intent(this, ViewHelpActivity.class);
            startActivity(intent);
        } catch (Exception ex) {
            ErrorUtil.logAndShow(TAG, ex, this);
        }
    }

    @Override
    public void onFindAndOrder(String keyword, int orderDirection) {
        try {
            refreshList(keyword, orderDirection);
        } catch (Exception ex) {
            ErrorUtil.logAndShow(TAG, ex, this);
        }
    }
}
