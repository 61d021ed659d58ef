/*
 * Path and file name helpers, plus a sort that puts directories before files, each group in
 * locale-aware name order.
 */
package cn.branenor.passwordguardian;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class FileUtil {

    private FileUtil() {
    }

    public static String getFileName(String filePath) {
        String ret = "";
        if (filePath != null && filePath.length() > 0) {
            // Takes everything after the last slash: "a/b/c.txt" gives "c.txt", a path without a
            // slash is returned whole, and a trailing slash gives an empty string.
            ret = filePath.substring(filePath.lastIndexOf("/") + 1);
        }
        return ret;
    }

    public static String getFileNameWithoutExt(String filePath) {
        String ret = "";
        if (filePath != null && filePath.length() > 0) {
            int lastIndex = filePath.lastIndexOf(".");
            // A dot counts only if it lies in the last segment: "/d.x/f" has its dot at 2, before
            // segment start 5, so the result is "f"; "/a/b.txt" gives "b"; ".hidden" gives an
            // empty string.
            if (lastIndex >= filePath.lastIndexOf("/") + 1) {
                ret = filePath.substring(filePath.lastIndexOf("/") + 1, lastIndex);
            } else {
                ret = filePath.substring(filePath.lastIndexOf("/") + 1);
            }
        }
        return ret;
    }

    public static String getFileName(File file, Context context) {
        String ret = "";
        if (file != null) {
            ret = file.isDirectory() && file.compareTo(Environment.getExternalStorageDirectory())
                    == 0 ? context.getString(R.string.dir_storage_name) : file.getName();
        }
        return ret;
    }

    public static ArrayList<File> sort(ArrayList<File> files) {
        // Sorts in place and returns the same list; null, and lists with fewer than two entries,
        // are returned untouched.
        if (files != null && files.size() >= 2) {
            Collections.sort(files, ASC);
        }
        return files;
    }

    /**
     * Uses the default locale at class load.
     */
    private final static Collator collator = Collator.getInstance();

    private final static Comparator<File> ASC = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            // A directory always sorts before a file; two entries of the same kind compare by name
            // through the collator.
            return lhs.isDirectory() ?
                    (rhs.isDirectory() ?
                            collator.compare(lhs.getName(), rhs.getName()) : -1)
                    :
                    (rhs.isDirectory() ?
                            1 : collator.compare(lhs.getName(), rhs.getName()));
        }
    };
}
