/*
 * Starts activities, and turns a missing handler into a logged error and a false return instead of
 * an exception. Both entry points share fail for logging. launch adapts the intent to the kind of
 * context it is given.
 */
package tv.tok.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts activities without crashing when nothing can handle the intent; a context that is not
 * an Activity starts it in a new task.
 */
public final class IntentLauncher {

    private static final String TAG = "TokTv.IntentLauncher";

    private IntentLauncher() {
    }

    public static boolean launch(Context context, Intent intent) {
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; the flag
        // is added to the caller's own Intent object.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            fail(intent, e);
            return false;
        }
    }

    /**
     * No new-task flag is added here: an activity started in a new task returns a cancelled result
     * at once.
     */
    public static boolean startActivityForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            fail(intent, e);
            return false;
        }
    }

    /**
     * Only ActivityNotFoundException is caught; other failures, such as a SecurityException, still
     * reach the caller.
     */
    private static void fail(Intent intent, Exception e) {
        Log.e(TAG, "no activity for " + intent, e);
    }
}
