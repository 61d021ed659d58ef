/*
 * Shows the properties of the currently open password file on two tabs, general details and an
 * editable description, and saves a changed description in the background. onCreate fills the
 * views from PasswordFile.getCurrent(). The floating button calls doSave, which passes the save to
 * startAsyncTask, and the outcome arrives in onAsyncOK or onAsyncError. With no current file, the
 * fields stay empty and saving does nothing.
 */
package cn.branenor.passwordguardian;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class PrefFilePropActivity extends AsyncActivity {

    private static final String TAG = "PrefFilePropActivity";

    /**
     * Kept as a field because doSave reads the edited text from it after onCreate has finished.
     */
    private EditText etDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Errors while building the screen are only logged, while errors while reading the file's
        // details in the nested try are also shown to the user.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_pref_file_prop);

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

            TabHost tabHost = findViewById(R.id.tabHost);
            tabHost.setup();

            TabHost.TabSpec spec = tabHost.newTabSpec("tab1");
            spec.setContent(R.id.file_prop_tab_1);
            spec.setIndicator(getString(R.string.tab_title_general), null);
            tabHost.addTab(spec);

            spec = tabHost.newTabSpec("tab2");
            spec.setContent(R.id.file_prop_tab_2);
            spec.setIndicator(getString(R.string.tab_title_description), null);
            tabHost.addTab(spec);

            etDescription = findViewById(R.id.etDescription);

            try {
                final PasswordFile pf = PasswordFile.getCurrent();

                if (pf != null) {
                    etDescription.setText(pf.getDescription());

                    TextView tvFileName = findViewById(R.id.tvFileName);
                    tvFileName.setText(pf.getFileName());

                    File file = new File(pf.getPathName());

                    TextView tvSize = findViewById(R.id.tvSize);
                    // Size in kilobytes with two decimals; for example, a 2560-byte file shows as
                    // 2.50 KB, and a missing file reports 0 bytes.
                    tvSize.setText(String.format(Locale.getDefault(), "%.2f KB", file.length() / 1024f));

                    TextView tvLastModified = findViewById(R.id.tvLastModified);
                    tvLastModified.setText(DateFormat.getDateTimeInstance().format(new Date(file.lastModified())));
                }
            }
                catch (Exception ex) {
                    ErrorUtil.logAndShow(TAG, ex, this);
                }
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

    private void doSave() {
        try {
            final PasswordFile pf = PasswordFile.getCurrent();

            if (pf != null) {
                String description = etDescription.getText().toString();

                // Saves only when the text differs from the stored description; an unchanged
                // description just shows the success message without writing the file.
                if (!description.equals(pf.getDescription())) {
                    try {
                        // The description is set on the in-memory file before the background save
                        // starts, so it stays changed even if the save then fails.
                        pf.setDescription(description);
                        // Op code 0 is the only operation this activity starts, so the callbacks
                        // below do not look at it.
                        startAsyncTask(0, getString(R.string.progress_msg_save_file),
                                new AsyncMethod() {
                                    @Override
                                    public Object run() throws Exception {
                                        pf.save(PrefFilePropActivity.this);

                                        return null;
                                    }
                                });
                    }
                        catch (Exception ex) {
                            ErrorUtil.logAndShow(TAG, ex, this);
                        }
                }
                    else {
                        ToastUtil.show(this, R.string.msg_save_file_ok);
                    }
            }
        }
            catch (Exception ex) {
                ErrorUtil.logAndShow(TAG, ex, this);
            }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        int id = item.getItemId();
        // The Up button behaves like Back and returns to the previous screen.
        if (id == android.R.id.home) {
            super.onBackPressed();
            retValue = true;
        }
            else {
                retValue = super.onOptionsItemSelected(item);
            }

        return retValue;
    }

    @Override
    protected void onAsyncOK(int opCode, Object result) {
        // Reached when the background save finishes without an exception.
        ToastUtil.show(this, R.string.msg_save_file_ok);
    }

    @Override
    protected void onAsyncError(int opCode, Exception ex, int stage) {
        // A null exception is ignored; only a real error is logged and shown.
        if (ex != null) {
            ErrorUtil.logAndShow(TAG, ex, this);
        }
    }
}
