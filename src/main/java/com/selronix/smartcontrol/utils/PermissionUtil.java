package com.selronix.smartcontrol.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions that are not granted yet, in one request, and reports the
 * answer to a PermissionsCallBack.
 */
public class PermissionUtil {

    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    public interface PermissionsCallBack {
        void permissionsGranted();

        void permissionsDenied();
    }

    /**
     * Returns true when every permission is already granted; otherwise requests the missing ones
     * and returns false. The answer arrives in the activity's onRequestPermissionsResult.
     */
    public static boolean checkAndRequestPermissions(Activity activity, String[] permissions) {
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[0]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * An empty result (the request was cancelled) counts as denied.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionsCallBack permissionsCallBack) {
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
            if (allGranted) {
                permissionsCallBack.permissionsGranted();
            } else {
                permissionsCallBack.permissionsDenied();
            }
        }
    }
}
