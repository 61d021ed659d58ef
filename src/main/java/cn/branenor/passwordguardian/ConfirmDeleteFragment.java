/*
 * Asks the user to confirm deleting one account of the current password file and reports a
 * confirmed id through ConfirmDeleteListener. The id travels in the arguments bundle, and the
 * account is looked up again in PasswordFile.getCurrent() each time the view is built. The
 * listener is a plain field set by the caller and cleared in onDetach.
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
import android.widget.TextView;

public class ConfirmDeleteFragment extends DialogFragment {

    private static final String TAG = "ConfirmDeleteFragment";
    private static final String ARG_ACCOUNT_ID = "ACCOUNT_ID";

    private String accountId = null;
    private TextView tvMessage = null;
    private Button buttonOK = null;
    private Button buttonCancel = null;
    private ConfirmDeleteListener listener = null;

    public ConfirmDeleteFragment() {
        // Required empty public constructor
    }

    /**
     * Keeping the id in arguments rather than a field lets it survive recreation through the
     * public no-argument constructor.
     */
    public static ConfirmDeleteFragment newInstance(String accountId) {
        ConfirmDeleteFragment fragment = new ConfirmDeleteFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT_ID, accountId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                accountId = args.getString(ARG_ACCOUNT_ID);
            }
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }

    /**
     * Returns this so it can be chained after newInstance; the listener is not saved, so a
     * recreated fragment has none until this is called again.
     */
    public ConfirmDeleteFragment setListener(ConfirmDeleteListener listener) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View ret = null;
        try {
            ret = inflater.inflate(R.layout.fragment_confirm_delete, container, false);
            tvMessage = ret.findViewById(R.id.tvMessage);
            buttonOK = ret.findViewById(R.id.buttonOK);
            buttonCancel = ret.findViewById(R.id.buttonCancel);

            PasswordFile pf = PasswordFile.getCurrent();
            // A missing password file or an id with no matching account gives a null account: the
            // message shows an empty name and OK stays disabled with no click handler.
            Account ac = pf == null ? null : pf.getAccount(accountId);

            tvMessage.setText(String.format(getString(R.string.delete_confirm_format_string),
                    ac == null ? "" : ac.getName()));

            buttonOK.setEnabled(ac != null);

            if (ac != null) {
                buttonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a listener, or with an empty id, OK just closes the dialog.
                        if (listener != null && !StringUtil.isNullOrEmpty(accountId)) {
                            listener.onDeleteConfirmed(accountId);
                        }
                        dismiss();
                    }
                });
            }

            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
        // Null only if inflating the layout threw; a later failure returns the partly set up view.
        return ret;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the dialog title bar; requestFeature must run before content is added, which is
        // why it happens here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public interface ConfirmDeleteListener {
        void onDeleteConfirmed(String accountId);
    }
}
