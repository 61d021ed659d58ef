/*
 * Asks the user for external storage access when write permission has not been granted, choosing
 * which permissions to request by platform level.
 */
package cn.branenor.passwordguardian;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

/**
 * 申请Android文件访问权限的辅助类。
 */
public final class PermissionUtil {
    /**
     * Request code passed to requestPermissions, so the activity's permission-result callback can
     * recognise this request.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    private PermissionUtil() {
    }

    /**
     * 验证是否有文件写权限，如果没有，则向用户申请。
     */
    public static void verifyStoragePermissions(Activity activity) {
        String[] PERMISSIONS_STORAGE;
        // READ_EXTERNAL_STORAGE exists from API 16 onward, so older devices ask for write access
        // only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            PERMISSIONS_STORAGE = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        else {
            PERMISSIONS_STORAGE = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }

        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only write permission is checked; when it is missing, every permission in the array is
        // requested at once.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

}
