package ru.quavinia.android.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for all permission-related tasks.
 */

@SuppressLint("InlinedApi")
public class PermissionUtils {

    /**
     * Requests missing permissions, if any.
     *
     * @param activity the activity whose onRequestPermissionsResult will be called
     * @param requestId the request id for onRequestPermissionsResult will be called
     * @param permissions the desired permissions
     * @return {@code true} if all permissions are already granted, {@code false} otherwise
     */
    public static boolean requestMissingPermissions(
            Activity activity, int requestId, String... permissions) {
        // Permissions that do not exist on this SDK level are treated as granted and never
        // requested.
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (isAvailableOnDevice(permission)
                    && ContextCompat.checkSelfPermission(activity, permission)
                            == PackageManager.PERMISSION_DENIED) {
                permissionsToRequest.add(permission);
            }
        }
        // With no missing permissions, including an empty argument list, no request is made and
        // true is returned.
        if (permissionsToRequest.size() > 0) {
            activity.requestPermissions(
                    permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestId);
            return false;
        }
        return true;
    }

    /**
     * Handles onRequestPermissionsResult() in an activity.
     *
     * @param grantResults requested permissions results
     * @return {@code true} if all permissions are granted, {@code false} otherwise
     */
    public static boolean allGranted(int[] grantResults) {
        // An empty result array, as delivered for a cancelled request, counts as not granted.
        boolean success = grantResults.length > 0;
        for (int result : grantResults) {
            success &= (result == PackageManager.PERMISSION_GRANTED);
        }
        return success;
    }

    /**
     * Gets whether the permission is available on the current Android version.
     *
     * @param permission a permission name. Ex.: "android.permission.READ_EXTERNAL_STORAGE"
     */
    private static boolean isAvailableOnDevice(String permission) {
        Integer minSdkVersion = minSdkByPermission.get(permission);
        return minSdkVersion == null || Build.VERSION.SDK_INT >= minSdkVersion;
    }

    /**
     * Permissions absent from this map are assumed to exist on every SDK level.
     */
    private static final Map<String, Integer> minSdkByPermission = new HashMap<>(1);

    static {
        minSdkByPermission.put(Manifest.permission.READ_EXTERNAL_STORAGE, Build.VERSION_CODES.JELLY_BEAN);
    }

    /**
     * Returns true as soon as any one permission needs a rationale.
     */
    public static boolean shouldShowRationale(Activity activity, String... permissions)
    {
        for (String permission : permissions) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){
                return true;
            }
        }

        return false;
    }

}
