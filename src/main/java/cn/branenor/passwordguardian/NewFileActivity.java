/*
 * Collects a new file's name, open password, view password (each typed twice) and description, and
 * checks them in doSave before asking for a folder through SaveFileFragment. When the dialog
 * reports the folder in onFolderSelectedForSaveFile, a task started with startAsyncTask creates
 * the PasswordFile, closes the current file and makes the new one current. onAsyncOK then finishes
 * the activity with RESULT_OK, and onAsyncError logs and shows the failure. The task reads the
 * password and description fields again when it runs, so it uses the text they hold at that
 * moment.
 */
package cn.branenor.passwordguardian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import java.io.File;

public class NewFileActivity
        extends AsyncActivity
        implements SaveFileFragment.SaveFileListener {

    /** 日志标签 */
    private static final String TAG = "NewFileActivity";

    /**
     * Tag under which doSave shows the save dialog; resetListeners finds the dialog again by this
     * same tag, so the two uses must match.
     */
    private static final String SAVE_FILE_DIALOG_TAG = "SaveFile";

    private EditText etFileName;
    private EditText etOpenPassword;
    private EditText etCfmOpenPassword;
    private EditText etViewPassword;
    private EditText etCfmViewPassword;
    private EditText etDescription;

    /**
     * 为仍显示的Fragment设置监听器
     * @param savedInstanceState Bundle，可以为null
     */
    private void resetListeners(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated and a save dialog may still be
        // showing; its listener is pointed at this new instance so the chosen folder reaches a
        // live activity.
        if (savedInstanceState != null) {
            SaveFileFragment saveFileFragment = (SaveFileFragment) getFragmentManager()
                    .findFragmentByTag(SAVE_FILE_DIALOG_TAG);
            if (saveFileFragment != null) {
                saveFileFragment.setListener(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup failures are only logged, not rethrown, so the activity still opens.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_new_file);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setupActionBar();
            // Runs after super.onCreate, which is where the FragmentManager restores any dialog
            // that was still showing.
            resetListeners(savedInstanceState);
            View fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doSave();
                }
            });
            TabHost tabHost = findViewById(R.id.tabHost);
            // A TabHost found by id must have setup() called before addTab, or adding tabs fails.
            tabHost.setup();
            tabHost.addTab(tabHost.newTabSpec("tab1")
                    .setIndicator(getString(R.string.tab_title_general), null)
                    .setContent(R.id.new_file_tab_1));
            tabHost.addTab(tabHost.newTabSpec("tab2")
                    .setIndicator(getString(R.string.tab_title_description), null)
                    .setContent(R.id.new_file_tab_2));
            // These fields are read by doSave for validation and again by the task in
            // onFolderSelectedForSaveFile.
            etFileName = findViewById(R.id.etFileName);
            etOpenPassword = findViewById(R.id.etOpenPassword);
            etCfmOpenPassword = findViewById(R.id.etCfmOpenPassword);
            etViewPassword = findViewById(R.id.etViewPassword);
            etCfmViewPassword = findViewById(R.id.etCfmViewPassword);
            etDescription = findViewById(R.id.etDescription);
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }

    /** 设置ActionBar */
    private void setupActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** 保存文件 */
    private void doSave() {
        // Checks stop at the first failure, in this order: empty name, open-password rule,
        // open-password confirmation, view-password rule, view-password confirmation. The failing
        // field gets focus and a toast explains why. Only when all five pass is the folder dialog
        // shown.
        try {
            String fileName = etFileName.getText().toString();
            if (fileName.length() == 0) {
                ToastUtil.show(this, R.string.msg_no_file_name);
            } else {
                String openPassword = etOpenPassword.getText().toString();
                // PasswordUtil returns an error message, or an empty string when the password is
                // acceptable, so a non-zero length means rejected.
                String errorMsg = PasswordUtil.isOpenPassword(openPassword, this);
                if (errorMsg.length() > 0) {
                    etOpenPassword.requestFocus();
                    ToastUtil.show(this, errorMsg);
                } else {
                    String cfmOpenPassword = etCfmOpenPassword.getText().toString();
                    if (!openPassword.equals(cfmOpenPassword)) {
                        etCfmOpenPassword.requestFocus();
                        ToastUtil.show(this, R.string.msg_open_password_not_cfm);
                    } else {
                        String viewPassword = etViewPassword.getText().toString();
                        errorMsg = PasswordUtil.isViewPassword(viewPassword, this);
                        if (errorMsg.length() > 0) {
                            etViewPassword.requestFocus();
                            ToastUtil.show(this, errorMsg);
                        } else {
                            String cfmViewPassword = etCfmViewPassword.getText().toString();
                            if (!viewPassword.equals(cfmViewPassword)) {
                                etCfmViewPassword.requestFocus();
                                ToastUtil.show(this, R.string.msg_view_password_not_cfm);
                            } else {
                                // Only the file name goes to the dialog; the folder it picks comes
                                // back as a File through onFolderSelectedForSaveFile.
                                SaveFileFragment.newInstance(fileName)
                                        .setListener(NewFileActivity.this)
                                        .show(getFragmentManager(), SAVE_FILE_DIALOG_TAG);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorUtil.logAndShow(TAG, e, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in setupActionBar acts like the Back key.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onFolderSelectedForSaveFile(final File file) {
        // Captured because inside the anonymous AsyncMethod, this refers to the AsyncMethod, while
        // PasswordFile and the utilities need the activity as context.
        final NewFileActivity activity = this;
        // Op code 0 comes back unchanged in onAsyncOK and onAsyncError.
        startAsyncTask(
                0,
                getString(R.string.progress_msg_save_file),
                new AsyncMethod() {
                    @Override
                    public Object run() throws Exception {
                        // 文件已存在
                        if (file.exists()) {
                            // An existing file is never overwritten; the task ends with this
                            // message instead.
                            throw new IllegalArgumentException(
                                    getString(R.string.msg_file_already_exists));
                        } else {
                            // The passwords are read from the fields now, not from the values
                            // doSave checked.
                            PasswordFile pf = PasswordFile.create(
                                    file.getPath(),
                                    etOpenPassword.getText().toString(),
                                    etViewPassword.getText().toString(),
                                    etDescription.getText().toString(),
                                    activity);
                            // The old current file is closed before the new one takes its place. A
                            // failed close is logged; the old file stays current and setCurrent
                            // refuses the new one.
                            try {
                                PasswordFile.close(activity);
                            } catch (Exception e) {
                                ErrorUtil.log(TAG, e);
                            }
                            PasswordFile.setCurrent(pf, activity);
                            // The result is not used; onAsyncOK ignores it.
                            return null;
                        }
                    }
                });
    }

    @Override
    protected void onAsyncOK(int opCode, Object result) {
        try {
            // Tells the caller that a new file is now current; the Intent carries no extras.
            setResult(RESULT_OK, new Intent());
            finish();
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }

    @Override
    public void onAsyncError(int opCode, Exception error, int stage) {
        // A null error ends the task silently.
        if (error != null) {
            ErrorUtil.logAndShow(TAG, error, this);
        }
    }

}
