/*
 * Lets the user change the view password of the current PasswordFile, the same way as the open
 * password screen. The floating button runs doSave, which checks the old, new and confirmation
 * fields on the UI side. It then hands setViewPassword followed by save to startAsyncTask from
 * AsyncActivity, with a save-file progress message. onAsyncOK shows a success toast and
 * onAsyncError logs and shows the failure. Nothing happens when no PasswordFile is current.
 */
package cn.branenor.passwordguardian;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class PrefViewPasswordActivity extends AsyncActivity {
    private static final String TAG = "PrefViewPasswordActivity";

    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etCfmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure while building the screen is only logged. A text field that stays null makes
        // doSave throw later, and its catch shows that error.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_pref_view_password);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setupActionBar();

            View fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doSave();
                }
            });

            etOldPassword = findViewById(R.id.etOldPassword);
            etNewPassword = findViewById(R.id.etNewPassword);
            etCfmPassword = findViewById(R.id.etCfmPassword);
        }catch(Exception ex){
            ErrorUtil.log(TAG, ex);
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The first failing check shows its toast and returns: empty old password, empty new password,
     * empty confirmation, or a confirmation not exactly equal to the new password. For example new
     * "pw1" with confirmation "pw2" passes the three empty checks and stops at the last one.
     */
    private void doSave(){
        try {
            final PasswordFile pf = PasswordFile.getCurrent();
            if (pf == null) {
                return;
            }

            final String oldPassword = etOldPassword.getText().toString();
            final String newPassword = etNewPassword.getText().toString();
            final String cfmPassword = etCfmPassword.getText().toString();

            if (oldPassword.length() == 0) {
                ToastUtil.show(PrefViewPasswordActivity.this, R.string.msg_no_old_password);
                return;
            }

            if (newPassword.length() == 0) {
                ToastUtil.show(PrefViewPasswordActivity.this, R.string.msg_no_new_password);
                return;
            }

            if(cfmPassword.length() == 0) {
                ToastUtil.show(PrefViewPasswordActivity.this, R.string.msg_no_cfm_password);
                return;
            }

            if(!newPassword.equals(cfmPassword)) {
                ToastUtil.show(PrefViewPasswordActivity.this, R.string.msg_password_not_cfm);
                return;
            }

            startAsyncTask(0, getString(R.string.progress_msg_save_file),
                    new AsyncMethod() {
                        @Override
                        public Object run() throws Exception {
                            // A non-empty message is a refusal. It is thrown so the error path
                            // displays it, and the file is saved only when the message is null or
                            // empty.
                            String msg = pf.setViewPassword(oldPassword, newPassword, PrefViewPasswordActivity.this);

                            if (msg != null && msg.length() > 0)
                            {
                                throw new IllegalArgumentException(msg);
                            }

                            pf.save(PrefViewPasswordActivity.this);
                            return null;
                        }
                    });
        }catch(Exception ex){
            ErrorUtil.logAndShow(TAG, ex, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r;
        // The up arrow in the toolbar acts as back.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            r= true;
        }else{
            r = super.onOptionsItemSelected(item);
        }

        return r;
    }

    @Override
    protected void onAsyncOK(int opCode, Object result) {
        ToastUtil.show(PrefViewPasswordActivity.this, R.string.msg_save_file_ok);
    }

    @Override
    public void onAsyncError(int opCode, Exception error, int stage) {
        // With a null error nothing is shown.
        if (error != null) {
            ErrorUtil.logAndShow(TAG, error, this);
        }
    }
}
