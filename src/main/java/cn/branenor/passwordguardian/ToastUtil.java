/*
 * Shows short toasts, and skips the call when the context is null or the message is null or empty.
 */
package cn.branenor.passwordguardian;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {
    private ToastUtil() {
    }

    public static void show(Context context, String msg) {
        if(context != null && !StringUtil.isNullOrEmpty(msg)){
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The resource is resolved through the context before the same empty check.
     */
    public static void show(Context context, int strRes) {
        if(context != null){
            String msg = context.getString(strRes);
            if(!StringUtil.isNullOrEmpty(msg)) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
