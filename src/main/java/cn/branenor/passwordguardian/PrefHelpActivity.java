/*
 * Shows the help menu, whose entries open the in-app help screen, a web page for the desktop
 * version and the app's store listing. Failures in these handlers are logged and, where possible,
 * shown to the user instead of ending the screen.
 */
package cn.branenor.passwordguardian;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import java.util.Locale;

public class PrefHelpActivity extends AppCompatActivity {

    private static final String TAG = "PrefHelpActivity";

    private static final String PC_VERSION_URI = "https://downloads.example/pc/windows.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_pref_help);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Show the Up button in the action bar.
            setupActionBar();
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

        // The Up button acts as Back.
        if (id == android.R.id.home) {
            super.onBackPressed();
            retValue = true;
        } else {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    public void onViewHelpHeaderClick(View view) {
        try {
            startActivity(new Intent(this, ViewHelpActivity.class));
        }
            catch (Exception ex) {
                ErrorUtil.logAndShow(TAG, ex, this);
            }
    }

    public void onPCVersionHeaderClick(View view) {
        Uri uri = null;

        // If parsing fails, the exception is dropped and uri stays null, which leads to the
        // invalid-URL message below.
        try {
            uri = Uri.parse(PC_VERSION_URI);
        }
        catch (Exception exx) {}

        if (uri != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
                catch (Exception ex) {
                    // When no app can open the page, the cannot-open message with the address is
                    // built in its own try, so a failure there is still reported through
                    // ErrorUtil.
                    try {
                        Log.e(TAG, ex.getLocalizedMessage());
                        ex.printStackTrace();
                        ToastUtil.show(this, String.format(Locale.getDefault(), getString(R.string.msg_cannot_open_url), PC_VERSION_URI));
                    }
                        catch (Exception exx) {
                            ErrorUtil.logAndShow(TAG, exx, this);
                        }
                }
        } else {
            try {
                ToastUtil.show(this, String.format(Locale.getDefault(), getString(R.string.msg_invalid_url), PC_VERSION_URI));
            }
                catch (Exception ex) {
                    ErrorUtil.logAndShow(TAG, ex, this);
                }
        }
    }

    public void onRateHeaderClick(View view) {
        try {
            // The market scheme asks a store app for this app's listing by package name; with no
            // such app installed, startActivity throws and the error is shown.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Starts the store in its own task rather than on this app's back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
            catch (Exception ex) {
                ErrorUtil.logAndShow(TAG, ex, this);
            }
    }
}
