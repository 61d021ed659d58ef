/*
 * Shows an indeterminate spinner with a message while a background task runs. newInstance puts the
 * message into the fragment's arguments bundle, which the framework keeps when it recreates the
 * fragment, and onCreateDialog reads it back from there.
 */
package cn.branenor.passwordguardian;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Shows a message with a spinning progress bar while AsyncActivity runs a background task.
 */
public class ProgressFragment extends DialogFragment {

    /**
     * Key under which newInstance stores the message and onCreateDialog reads it.
     */
    private static final String ARG_MESSAGE = "MESSAGE";

    public ProgressFragment() {
        // Required empty public constructor
    }

    public static ProgressFragment newInstance(String message) {
        ProgressFragment fragment = new ProgressFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // The arguments are null when the fragment is built with the bare constructor, and the
        // dialog then has no message.
        dialog.setMessage(getArguments() == null ? null : getArguments().getString(ARG_MESSAGE));
        return dialog;
    }
}
