/*
 * Asks for Android runtime permissions, holding at most one pending request in three static
 * fields. Each public request goes through request, which answers at once when every permission is
 * already granted, answers onDenied when no Activity can be found behind the context, and
 * otherwise denies any older pending request before launching a new one. The answer comes back
 * through onRequestPermissionsResult, onActivityResult or checkPermissions. Each of these, when it
 * applies, ends in finishPending, which clears the shared fields and then calls the stored
 * callback once.
 */
package tv.tok.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import tv.tok.BaseActivity;

/**
 * One runtime-permission request at a time. The answer arrives through
 * onRequestPermissionsResult (BaseActivity forwards it) or, for host activities, whose request
 * comes back to their onActivityResult with REQUEST_CODE and is routed through the overlay,
 * through onActivityResult or the next checkPermissions.
 */
public class PermissionHelper {

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * Both launch routes in request use this code, and onRequestPermissionsResult drops results
     * that carry any other code.
     */
    public static final int REQUEST_CODE = 4202;
    /** The platform's own permission request, which answers the host's onActivityResult. */
    static final String ACTION_REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    static final String EXTRA_REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /**
     * Holds the application context, so the static field keeps no Activity alive; only
     * onActivityResult reads it, to re-check the grants.
     */
    private static Context pendingContext;
    private static String[] pendingPermissions;
    /**
     * Non-null exactly while a request is pending; request swaps a null callback for a no-op one
     * so this marker still works.
     */
    private static PermissionCallback pendingCallback;

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermission(Context context, PermissionCallback callback) {
        request(context, storagePermissions(), callback);
    }

    public static void requestCameraPermission(Context context, PermissionCallback callback) {
        request(context, new String[]{Manifest.permission.CAMERA}, callback);
    }

    public static void requestContactsPermission(Context context, PermissionCallback callback) {
        request(context, new String[]{Manifest.permission.READ_CONTACTS}, callback);
    }

    public static void requestMicrophone(Context context, PermissionCallback callback) {
        request(context, new String[]{Manifest.permission.RECORD_AUDIO}, callback);
    }

    public static void requestForCall(Context context, PermissionCallback callback) {
        request(context, new String[]{Manifest.permission.RECORD_AUDIO}, callback);
    }

    public static void requestLocationPermission(Context context, PermissionCallback callback) {
        request(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, callback);
    }

    public static void requestAttachmentPermissions(Context context, PermissionCallback callback) {
        // Camera comes first, then the storage set: below Android 10 that gives CAMERA and
        // WRITE_EXTERNAL_STORAGE, and from Android 10 on only CAMERA.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        for (String permission : storagePermissions()) {
            permissions.add(permission);
        }
        request(context, permissions.toArray(new String[0]), callback);
    }

    /**
     * Answers a pending request whose result the host activity never passed on.
     */
    public static void checkPermissions(Activity activity) {
        if (pendingCallback != null) {
            finishPending(allGranted(activity, pendingPermissions));
        }
    }

    /**
     * resultCode and data are ignored; the outcome is the current grant state of every pending
     * permission under the stored context.
     */
    public static void onActivityResult(int resultCode, Intent data) {
        if (pendingCallback != null) {
            finishPending(allGranted(pendingContext, pendingPermissions));
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        // An empty grantResults, as when the dialog is dismissed, counts as denied; otherwise one
        // non-granted entry is enough, so [GRANTED, DENIED] gives false.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        finishPending(granted);
    }

    private static String[] storagePermissions() {
        // From Android 10 the SDK's media needs no storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // An empty array makes allGranted return true, so storage requests get onGranted at
            // once and no dialog is shown.
            return new String[0];
        }
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private static boolean allGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    private static void request(Context context, String[] permissions, PermissionCallback callback) {
        if (allGranted(context, permissions)) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }
        // A context with no Activity behind it, such as the application context, cannot show the
        // dialog, so the request is denied at once and nothing is stored.
        Activity activity = findActivity(context);
        if (activity == null) {
            if (callback != null) {
                callback.onDenied();
            }
            return;
        }
        // Only one request can be pending: the older caller is told onDenied before its fields are
        // overwritten.
        if (pendingCallback != null) {
            finishPending(false);
        }
        pendingContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        pendingPermissions = permissions;
        pendingCallback = callback != null ? callback : new PermissionCallback() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied() {
            }
        };
        // Only BaseActivity subclasses get the compat request; any other Activity, including one
        // merely wrapped by the context, is sent the platform intent with the permission names as
        // its extra.
        if (activity instanceof BaseActivity) {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
        } else {
            activity.startActivityForResult(new Intent(ACTION_REQUEST_PERMISSIONS)
                    .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, permissions), REQUEST_CODE);
        }
    }

    private static Activity findActivity(Context context) {
        // Walks the wrapper chain through getBaseContext until it meets an Activity; reaching a
        // context that is not a ContextWrapper ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static void finishPending(boolean granted) {
        // The fields are cleared before the callback runs, so the callback may start a new request
        // without that request being denied in turn. Callers must first check that pendingCallback
        // is non-null.
        PermissionCallback callback = pendingCallback;
        pendingCallback = null;
        pendingPermissions = null;
        pendingContext = null;
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
