/*
 * Shows a dialog with two radio buttons that choose when the view password is asked for: every
 * time, or only the first time, as stored in the current PasswordFile. The buttons start from that
 * file's mode and are disabled when there is no current file. A change on the first-time button
 * reports the mode matching its new state to the listener, and a change on either button closes
 * the dialog.
 */
package cn.branenor.passwordguardian;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class VpInputModeFragment extends DialogFragment {

    private static final String TAG = "VpInputModeFragment";

    /**
     * Null until setListener is called, and cleared again on detach; while null, changes are not
     * reported.
     */
    private VpInputModeListener listener = null;

    public VpInputModeFragment() {
        // Required empty public constructor
    }

    public static VpInputModeFragment newInstance() {
        VpInputModeFragment fragment = new VpInputModeFragment();
        // Empty arguments: the dialog reads the mode live from PasswordFile instead.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        try {
            // Inflate the layout for this fragment.
            view = inflater.inflate(R.layout.fragment_vp_input_mode, container, false);
            final RadioButton rbEveryTime = view.findViewById(R.id.rbEveryTime);
            final RadioButton rbFirstTime = view.findViewById(R.id.rbFirstTime);

            // Set current mode.
            PasswordFile pf = PasswordFile.getCurrent();
            // With no current file both buttons are disabled and neither is checked.
            if (pf == null) {
                rbEveryTime.setEnabled(false);
                rbFirstTime.setEnabled(false);
            } else {
                rbEveryTime.setEnabled(true);
                // Any mode other than first time shows as "every time".
                rbEveryTime.setChecked(pf.getVpInputMode() != PasswordFile.VP_INPUT_FIRST_TIME);
                rbFirstTime.setEnabled(true);
                // This check is the exact complement of the one above, so exactly one button
                // starts checked.
                rbFirstTime.setChecked(pf.getVpInputMode() == PasswordFile.VP_INPUT_FIRST_TIME);
            }

            // Set the listener.
            rbEveryTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // This button reports nothing itself; the new mode reaches the listener only
                    // through the first-time button's change.
                    dismiss();
                }
            });
            rbFirstTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Reports on both checking and unchecking, so becoming unchecked reports
                    // VP_INPUT_EVERY_TIME.
                    if (listener != null) {
                        // Reports first time when it is checked, otherwise every time.
                        listener.onVpInputModeChanged(rbFirstTime.isChecked()
                                ? PasswordFile.VP_INPUT_FIRST_TIME : PasswordFile.VP_INPUT_EVERY_TIME);
                    }
                    // Closes the dialog whether or not a listener was set.
                    dismiss();
                }
            });
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
        return view;
    }

    public interface VpInputModeListener {
        /**
         * mode is PasswordFile.VP_INPUT_FIRST_TIME or PasswordFile.VP_INPUT_EVERY_TIME.
         */
        void onVpInputModeChanged(int mode);
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public VpInputModeFragment setListener(VpInputModeListener listener) {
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

}
