/*
 * Shows a dialog asking for a password, titled with a fixed string plus an optional suffix and
 * prefilled with a previous entry. newInstance puts the op code, title suffix, account id and last
 * password into the arguments, and onCreate copies them into fields before onCreateView uses them.
 * On OK the text is checked with PasswordUtil.isViewPassword: a non-empty message is shown as a
 * toast and keeps the dialog open, otherwise the listener receives the op code, password and
 * account id and the dialog closes. The listener comes only from setListener and is cleared on
 * detach.
 */
package cn.branenor.passwordguardian;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class ViewPasswordFragment extends DialogFragment {

    private static final String TAG = "ViewPasswordFragment";

    /**
     * These keys live in the arguments bundle, which the framework keeps when it re-creates the
     * fragment.
     */
    private static final String ARG_OP_CODE = "OP_CODE";

    private static final String ARG_TITLE_SUFFIX = "TITLE_SUFFIX";

    private static final String ARG_ACCOUNT_ID = "ACCOUNT_ID";

    private static final String ARG_LAST_PASSWORD = "LAST_PASSWORD";

    /**
     * Returned unchanged in onViewPasswordOK so the caller can match the answer to its request.
     */
    private int opCode = 0;
    private String titleSuffix = null;
    private String accountId = null;
    private EditText editor = null;
    private ViewPasswordListener listener = null;
    /**
     * Put into the editor when the view is built; null shows an empty field.
     */
    private String lastPassword = null;

    public static ViewPasswordFragment newInstance(int opCode, String titleSuffix,
                                                   String accountId, String lastPassword) {
        ViewPasswordFragment fragment = new ViewPasswordFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_OP_CODE, opCode);
        args.putString(ARG_TITLE_SUFFIX, titleSuffix);
        args.putString(ARG_ACCOUNT_ID, accountId);
        args.putString(ARG_LAST_PASSWORD, lastPassword);
        fragment.setArguments(args);
        return fragment;
    }

    public ViewPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Without arguments the fields keep their defaults: opCode 0 and null strings.
            if (getArguments() != null) {
                opCode = getArguments().getInt(ARG_OP_CODE);
                titleSuffix = getArguments().getString(ARG_TITLE_SUFFIX);
                accountId = getArguments().getString(ARG_ACCOUNT_ID);
                lastPassword = getArguments().getString(ARG_LAST_PASSWORD);
            }
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }

    public interface ViewPasswordListener {
        /**
         * Called only after the entered password has passed isViewPassword.
         */
        void onViewPasswordOK(int opCode, String password, String accountId);
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public ViewPasswordFragment setListener(ViewPasswordListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();
            // Without a listener, a later OK tap only dismisses.
            listener = null;
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        try {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_view_password, container, false);

            // Title.
            TextView label = view.findViewById(R.id.label);
            // A null or empty suffix shows the title string alone; a suffix "Mail" gives the
            // title, " - ", then "Mail".
            label.setText(titleSuffix == null || titleSuffix.length() == 0
                    ? getResources().getString(R.string.title_view_password)
                    : String.format(Locale.getDefault(), "%s - %s",
                    getResources().getString(R.string.title_view_password), titleSuffix));

            // Password editor.
            editor = view.findViewById(R.id.edit_password);
            editor.setText(lastPassword);

            // Cancel button.
            final ViewPasswordFragment fragment = this;
            view.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel clears the typed text and focus before closing and never calls the
                    // listener.
                    fragment.editor.setText("");
                    fragment.editor.clearFocus();
                    fragment.dismiss();
                }
            });

            // OK button.
            view.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener the entry is not checked and the dialog just closes.
                    if (fragment.listener != null) {
                        String password = fragment.editor.getText().toString();
                        String errorDesc = PasswordUtil.isViewPassword(password, getActivity());
                        // isViewPassword returns an error description; null or empty means the
                        // password is accepted.
                        if (!StringUtil.isNullOrEmpty(errorDesc)) {
                            ToastUtil.show(getActivity(), errorDesc);
                            // Returning before dismiss keeps the dialog open so the entry can be
                            // corrected.
                            return;
                        }
                        fragment.listener.onViewPasswordOK(fragment.opCode, password, fragment.accountId);
                    }
                    fragment.dismiss();
                }
            });
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The layout draws its own label, so the title bar is removed; requestFeature has to run
        // before the dialog content is set, which DialogFragment does after onCreateDialog
        // returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

}
