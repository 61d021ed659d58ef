/*
 * Static helpers that print an exception's stack trace and log its localized message, falling back
 * to the PG_ERROR tag when the tag is null or empty; logAndShow also shows the message in a toast.
 */
package cn.branenor.passwordguardian;

import android.content.Context;
import android.util.Log;

public final class ErrorUtil {

    private ErrorUtil() {
    }

    private final static String DEFAULT_TAG = "PG_ERROR";

    public static void logAndShow(String tag, Exception exception, Context context) {
        // A null exception is ignored and any failure while reporting is swallowed, so callers can
        // use these inside catch blocks.
        if (exception != null) {
            try {
                if (context != null) {
                    ToastUtil.show(context, exception.getLocalizedMessage());
                }
                exception.printStackTrace();
                Log.e(StringUtil.isNullOrEmpty(tag) ? DEFAULT_TAG : tag, exception
                        .getLocalizedMessage());
            } catch (Exception ignored) {
            }
        }
    }

    public static void log(String tag, Exception exception) {
        if (exception != null) {
            try {
                exception.printStackTrace();
                Log.e(StringUtil.isNullOrEmpty(tag) ? DEFAULT_TAG : tag, exception
                        .getLocalizedMessage());
            } catch (Exception ignored) {
            }
        }
    }
}
