/*
 * Presents the settings list. Its headers open the password, file property and help screens, a
 * dialog for choosing the view-password input mode, and an exit entry. Headers that need an open
 * file are hidden when PasswordFile.getCurrent() is null. Choosing a mode in VpInputModeFragment
 * calls onVpInputModeChanged, which stores the mode and saves the file in the background;
 * onAsyncOK then refreshes the mode label.
 */
package cn.branenor.passwordguardian;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class PrefHeadersActivity extends AsyncActivity implements VpInputModeFragment.VpInputModeListener {

    private static final String TAG = "PrefHeadersActivity";

    /**
     * Used both when showing the input-mode dialog and when finding it again after the activity is
     * recreated, so the two uses must match.
     */
    private static final String VP_INPUT_MODE_DIALOG_TAG = "VpInputMode";

    /**
     * Shows the current input mode; it is refreshed in onCreate and after each successful
     * background task.
     */
    private TextView tvVpInputMode;

    /**
     * When the activity is recreated with saved state, a dialog fragment found under the tag is
     * given this new activity as its listener, so a choice made afterwards still reaches
     * onVpInputModeChanged here. On a first start there is no saved state, and nothing is done.
     */
    private void resetListeners(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            FragmentManager fm = getFragmentManager();

            VpInputModeFragment vpInputModeFragment = (VpInputModeFragment) fm.findFragmentByTag(VP_INPUT_MODE_DIALOG_TAG);
            if (vpInputModeFragment != null) vpInputModeFragment.setListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_pref_headers);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Show the Up button in the action bar.
            setupActionBar();

            resetListeners(savedInstanceState);

            // The open password, view password, input mode and file property headers and a
            // separator apply only to an open file, so they are hidden when there is none.
            boolean bHasFile = PasswordFile.getCurrent() != null;

            findViewById(R.id.pref_header_open_password).setVisibility(bHasFile ? View.VISIBLE : View.GONE);
            findViewById(R.id.pref_header_view_password).setVisibility(bHasFile ? View.VISIBLE : View.GONE);
            findViewById(R.id.pref_header_vp_input_time).setVisibility(bHasFile ? View.VISIBLE : View.GONE);
            findViewById(R.id.pref_header_file_prop).setVisibility(bHasFile ? View.VISIBLE : View.GONE);
            findViewById(R.id.pref_header_sp3).setVisibility(bHasFile ? View.VISIBLE : View.GONE);

            tvVpInputMode = findViewById(R.id.tvVpInputMode);
            refreshInputMode();
        }
            catch (Exception ex) {
                ErrorUtil.log(TAG, ex);
            }
    }

    /**
     * Set up the action bar, if there is one.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean retValue;

        if (id == android.R.id.home) {
            super.onBackPressed();
            retValue = true;
        }
            else {
                retValue = super.onOptionsItemSelected(item);
            }

        return retValue;
    }

    public void onOpenPasswordHeaderClick(View view) {
        try {
            startActivity(new Intent(this, PrefOpenPasswordActivity.class));
        }
            catch (Exception ex) {
                ErrorUtil.logAndShow(TAG, ex, this);
            }
    }

    public void onViewPasswordHeaderClick(View view) {
        try {
            startActivity(new Intent(this, PrefViewPasswordActivity.class));
        }
            catch (Exception ex) {
                ErrorUtil.logAndShow(TAG, ex, this);
            }
    }

    public void onVpInputModeHeaderClick(View view) {
        try {
            // The dialog is shown under VP_INPUT_MODE_DIALOG_TAG so that resetListeners can find
            // it again after recreation.
            VpInputModeFragment.newInstance().setListener(this).show(getFragmentManager(), VP_INPUT_MODE_DIALOG_TAG);
        }
            catch (Exception ex) {
                ErrorUtil.logAndShow(TAG, ex, this);
            }
    }

    public void onFilePropHeaderClick(View view) {
        try {
            startActivity(new Intent(this, PrefFilePropActivity.class));
        }
            catch (Exception ex) {
                ErrorUtil.logAndShow(TAG, ex, this);
            }
    }

    public void onHelpHeaderClick(View view) {
        try {
            startActivity(new Intent(this, PrefHelpActivity.class));
        }
            catch (Exception ex) {
                ErrorUtil.logAndShow(TAG, ex, this);
            }
    }

    public void onExitHeaderClick(View view) {
        try {
            // 回传一个空的Intent
            setResult(RESULT_OK, new Intent());

            // 转到Android桌面，这样会把它的任务堆栈退到后台
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Launching the home screen in a new task sends the app's task to the background, and
            // finish then removes this screen.
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            finish();
        }
            catch (Exception ex) {
                ErrorUtil.log(TAG, ex);
            }
    }

    @Override
    public void onVpInputModeChanged(final int mode) {
        try {
            final PasswordFile pf = PasswordFile.getCurrent();

            if (pf != null) {
                // The mode is written and saved on a background task. The label changes only in
                // onAsyncOK, so it keeps showing the old mode if the save fails.
                startAsyncTask(0, getString(R.string.progress_msg_save_file), new AsyncMethod() {
                    @Override
                    public Object run() throws Exception {
                        pf.setVpInputMode(mode);
                        pf.save(PrefHeadersActivity.this);

                        return null;
                    }
                });
            }
        }
            catch (Exception ex) {
                ErrorUtil.logAndShow(TAG, ex, this);
            }
    }

    private void refreshInputMode() {
        PasswordFile pf = PasswordFile.getCurrent();
        if (pf == null) tvVpInputMode.setText("");
        else {
            // Any mode other than VP_INPUT_FIRST_TIME is shown as every time; with no open file
            // the label is blank.
            tvVpInputMode.setText(pf.getVpInputMode() == PasswordFile.VP_INPUT_FIRST_TIME ? getString(R.string.text_first_time) : getString(R.string.text_every_time));
        }
    }

    @Override
    protected void onAsyncOK(int opCode, Object result) {
        try {
            refreshInputMode();
        }
            catch (Exception ex) {
                ErrorUtil.logAndShow(TAG, ex, this);
            }
    }

    @Override
    public void onAsyncError(int opCode, Exception ex, int stage) {
        // Null exceptions are ignored.
        if (ex != null) {
            ErrorUtil.logAndShow(TAG, ex, this);
        }
    }
}
