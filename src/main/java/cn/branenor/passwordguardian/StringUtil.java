package cn.branenor.passwordguardian;

import java.util.Locale;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Whether s holds part, with case ignored; false when either is null.
     */
    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && part != null
                && s.toLowerCase(Locale.getDefault()).contains(part.toLowerCase(Locale.getDefault()));
    }

    /**
     * Plain decimal digits, whatever the locale, so Integer.parseInt reads them back.
     */
    public static String toString(int value) {
        return Integer.toString(value);
    }
}
