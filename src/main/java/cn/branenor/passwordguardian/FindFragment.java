/*
 * Dialog for entering a search keyword and choosing ascending or descending order, reported
 * through FindListener when OK is pressed. Initial values come from the arguments, are replaced by
 * saved state after recreation, and are copied into the views by refreshValues. On OK the fields
 * are read back from the views before the listener is called. The listener is a plain field set by
 * the caller and cleared in onDetach.
 */
package cn.branenor.passwordguardian;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

public class FindFragment extends DialogFragment {

    private static final String TAG = "FindFragment";
    private static final String ARG_KEYWORD = "KEYWORD";
    private static final String ARG_DIRECTION = "DIRECTION";

    private String keyword = null;
    /**
     * Order code used throughout: positive checks the ascending button, negative the descending
     * one, and 0 leaves both unchecked.
     */
    private int direction = 1;
    private EditText editor = null;
    private RadioButton radioButtonAsc = null;
    private RadioButton radioButtonDesc = null;
    private Button buttonCancel = null;
    private Button buttonOK = null;
    private FindListener listener = null;

    public FindFragment() {
        // Required empty public constructor
    }

    public static FindFragment newInstance(String keyword, int direction) {
        FindFragment fragment = new FindFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEYWORD, keyword);
        args.putInt(ARG_DIRECTION, direction);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                keyword = getArguments().getString(ARG_KEYWORD);
                // getInt returns 0 when the key is absent, which leaves both radio buttons
                // unchecked.
                direction = getArguments().getInt(ARG_DIRECTION);
            }
            refreshValues();
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }

    /**
     * Each view is checked for null because this also runs from onCreate, before onCreateView has
     * bound the views.
     */
    private void refreshValues() {
        if (editor != null) {
            editor.setText(keyword);
        }
        if (radioButtonAsc != null) {
            radioButtonAsc.setChecked(direction > 0);
        }
        if (radioButtonDesc != null) {
            radioButtonDesc.setChecked(direction < 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View ret = null;
        try {
            ret = inflater.inflate(R.layout.fragment_find, container, false);
            editor = ret.findViewById(R.id.edit_text);
            radioButtonAsc = ret.findViewById(R.id.radioButtonAsc);
            radioButtonDesc = ret.findViewById(R.id.radioButtonDesc);
            buttonCancel = ret.findViewById(R.id.buttonCancel);
            buttonOK = ret.findViewById(R.id.buttonOK);

            editor.setSelectAllOnFocus(true);

            // Saved state wins over the arguments, so text typed before a rotation is kept; a
            // missing saved keyword becomes an empty string.
            if (savedInstanceState != null) {
                CharSequence text = savedInstanceState.getCharSequence(ARG_KEYWORD);
                keyword = text == null ? "" : text.toString();
                direction = savedInstanceState.getInt(ARG_DIRECTION);
            }

            final FindFragment fragment = this;
            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (listener != null) {
                            // Fields are updated only when a listener will receive them; the
                            // dialog closes either way.
                            keyword = editor.getText().toString();
                            direction = radioButtonAsc.isChecked() ? 1
                                    : (radioButtonDesc.isChecked() ? -1 : 0);
                            // Example: keyword "mail" with the descending button checked calls
                            // onFindAndOrder("mail", -1).
                            listener.onFindAndOrder(keyword, direction);
                        }
                        fragment.dismiss();
                    } catch (Exception e) {
                        // An error here skips dismiss, so the dialog stays open, and the message
                        // is shown as a toast as well as logged.
                        ErrorUtil.logAndShow(TAG, e, getActivity());
                    }
                }
            });

            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.dismiss();
                }
            });

            // Runs after binding, so the keyword and direction from the arguments, or the saved
            // ones, appear in the views.
            refreshValues();
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
        return ret;
    }

    /**
     * Returns this for chaining after newInstance; the listener is not in the arguments, so a
     * recreated dialog has none until this is called again.
     */
    public FindFragment setListener(FindListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();
            listener = null;
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Saves what the views show, not the fields, so edits not yet confirmed with OK are
            // restored by onCreateView.
            outState.putCharSequence(ARG_KEYWORD, editor.getText());
            outState.putInt(ARG_DIRECTION, radioButtonAsc.isChecked() ? 1
                    : (radioButtonDesc.isChecked() ? -1 : 0));
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }

    /**
     * direction arrives as 1, -1 or 0, read from the radio buttons.
     */
    public interface FindListener {

        void onFindAndOrder(String keywords, int direction);
    }
}
