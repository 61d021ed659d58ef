/*
 * Edits one password entry's name, text and description and returns them to the caller as an
 * activity result. onCreate fills the three fields and the id from the launching intent's extras.
 * It titles the bar with the loaded name when an id is present, or with the add-password title
 * otherwise. The floating button runs doSave, which rejects a blank name with a toast; otherwise
 * it packs the id and fields into a result intent with RESULT_OK and finishes. The home arrow goes
 * back without setting a result.
 */
package cn.branenor.passwordguardian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class PasswordActivity extends AppCompatActivity {

    private static final String TAG = "PasswordActivity";

    /**
     * Extra keys shared by the launching intent and the result intent, so the caller reads the
     * result with the same keys it used to send the entry.
     */
    public static final String NAME_KEY = "NAME";
    public static final String TEXT_KEY = "TEXT";
    public static final String DESCRIPTION_KEY = "DESCRIPTION";
    public static final String ID_KEY = "Id";

    /**
     * A null or empty id marks a new entry; it is passed back unchanged so the caller can tell
     * adding from editing.
     */
    private String id;
    private EditText etName;
    private EditText etText;
    private EditText etDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is only logged, so the screen may stay partly built instead of
        // crashing.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_password);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setupActionBar();

            findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doSave();
                }
            });

            etName = findViewById(R.id.etName);
            etText = findViewById(R.id.etText);
            etDescription = findViewById(R.id.etDescription);

            Intent intent = getIntent();
            if (intent != null) {
                id = intent.getStringExtra(ID_KEY);
                etName.setText(intent.getStringExtra(NAME_KEY));
                etText.setText(intent.getStringExtra(TEXT_KEY));
                etDescription.setText(intent.getStringExtra(DESCRIPTION_KEY));
            } else {
                // With no intent there is nothing to prefill, and the null id selects the
                // add-password title below.
                id = null;
            }

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                // Runs after the fields are filled, because the edit title is read back from
                // etName.
                ab.setTitle(id == null || id.length() == 0
                        ? getString(R.string.title_activity_add_password)
                        : etName.getText().toString());
            }
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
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
        boolean result;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Finishes the way the back key does, so the caller gets the default cancelled
                // result rather than RESULT_OK.
                super.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void doSave() {
        try {
            String name = etName.getText().toString();
            // A name of only spaces counts as empty, but a valid name is sent untrimmed, e.g. "
            // mail " stays " mail ".
            if (name.trim().length() == 0) {
                ToastUtil.show(this, R.string.msg_no_name);
            } else {
                Intent intent = new Intent();
                // The id can be null here for a new entry, and the caller receives it as such.
                intent.putExtra(ID_KEY, id);
                intent.putExtra(NAME_KEY, name);
                intent.putExtra(TEXT_KEY, etText.getText().toString());
                intent.putExtra(DESCRIPTION_KEY, etDescription.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (Exception e) {
            ErrorUtil.logAndShow(TAG, e, this);
        }
    }
}
