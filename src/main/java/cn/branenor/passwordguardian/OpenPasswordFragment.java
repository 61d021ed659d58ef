/*
 * A dialog that asks for the password of the file at pathName. newInstance puts the path and the
 * last password typed into the arguments, onCreate reads them, and onCreateView fills the field,
 * preferring the text saved before recreation. OK checks the password with
 * PasswordUtil.isOpenPassword, passes the password and path to the listener, and then dismisses.
 * Cancel clears the field and dismisses.
 */
package cn.branenor.passwordguardian;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class OpenPasswordFragment extends DialogFragment {
    /** 日志标签 */
    private static final String TAG = "OpenPasswordFragment";

    private static final String ARG_PATH_NAME = "PATH_NAME";
    /**
     * Also used as the key for the field text saved in onSaveInstanceState.
     */
    private static final String ARG_LAST_PASSWORD = "LAST_PASSWORD";

    private String pathName = null;
    private String lastPassword = "";

    private EditText etPassword = null;

    /**
     * 打开口令对话框监听器接口
     */
    public interface OpenPasswordListener {

        /**
         * OK事件
         * @param password 密码
         * @param param 参数
         */
        void onOpenPasswordOK(String password, String param);
    }

    /**
     * Cleared in onDetach; while it is null, OK does nothing.
     */
    private OpenPasswordListener listener = null;

    /**
     * 构造函数
     */
    public OpenPasswordFragment() {}

    /**
     * 创建新实例
     * @param pathName 路径名
     * @param lastPassword 最后一次输入的密码
     * @return OpenPasswordFragment
     */
    public static OpenPasswordFragment newInstance(String pathName, String lastPassword) {
        OpenPasswordFragment fragment = new OpenPasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH_NAME, pathName);
        args.putString(ARG_LAST_PASSWORD, lastPassword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                pathName = getArguments().getString(ARG_PATH_NAME);
                lastPassword = getArguments().getString(ARG_LAST_PASSWORD);
            }
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }

    /**
     * 设置监听器
     * @param listener OpenPasswordListener
     * @return OpenPasswordFragment，方便实现链式调用
     */
    public OpenPasswordFragment setListener(OpenPasswordListener listener) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_open_password, container, false);
            String name = FileUtil.getFileName(pathName);
            // With no file name the title is the plain title string; otherwise it reads as "title
            // - name".
            if (name.length() == 0) {
                ((TextView)view.findViewById(R.id.tvTitle)).setText(R.string.title_open_password);
            } else {
                ((TextView)view.findViewById(R.id.tvTitle)).setText(
                        String.format(
                                Locale.getDefault(),
                                "%s - %s",
                                getResources().getString(R.string.title_open_password), name));
            }
            etPassword = view.findViewById(R.id.etPassword);
            etPassword.setText(lastPassword);
            // After recreation, the text saved in onSaveInstanceState replaces the argument value
            // set just above.
            if (savedInstanceState != null) {
                etPassword.setText(savedInstanceState.getCharSequence(ARG_LAST_PASSWORD));
            }

            view.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenPasswordFragment dlg = OpenPasswordFragment.this;
                    // Without a listener or a path, the click is ignored with no message.
                    if (dlg.listener != null && !StringUtil.isNullOrEmpty(dlg.pathName)) {
                        String password = dlg.etPassword.getText().toString();
                        String errorMsg = PasswordUtil.isOpenPassword(password, getActivity());
                        // An empty message means the password passes; any other message is shown
                        // as a toast and the dialog stays open.
                        if (errorMsg.length() == 0) {
                            try {
                                // dismiss runs only if the listener returns normally; if the
                                // listener throws, the dialog stays open and the error is shown.
                                dlg.listener.onOpenPasswordOK(password, dlg.pathName);
                                dlg.dismiss();
                            } catch (Exception e) {
                                ErrorUtil.logAndShow(TAG, e, dlg.getActivity());
                            }
                        } else {
                            ToastUtil.show(dlg.getActivity(), errorMsg);
                        }
                    }
                }
            });

            view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    etPassword.setText("");
                    dismiss();
                }
            });
        } catch (Resources.NotFoundException nfe) {
            ErrorUtil.log(TAG, nfe);
        }
        return view;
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
            super.onSaveInstanceState(outState);
            // Read back in onCreateView under the same key, so text typed before recreation is
            // kept.
            outState.putCharSequence(ARG_LAST_PASSWORD, etPassword.getText());
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }
}
