/*
 * Shows the help layout under a toolbar whose Up arrow acts like the Back key. Any exception
 * thrown while setting up the screen is logged through ErrorUtil and not rethrown.
 */
package cn.branenor.passwordguardian;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * The help screen: a short text on how to use the app.
 */
public class ViewHelpActivity extends AppCompatActivity {

    private static final String TAG = "ViewHelpActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflating and toolbar setup share one guard, so a failure in any step is logged and the
        // activity stays open.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_view_help);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setupActionBar();
        } catch (Exception ex) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow reports android.R.id.home once setDisplayHomeAsUpEnabled is on. Handling it
        // as Back finishes this screen instead of starting a new one.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
