/*
 * Runs on the IntentService worker thread. It reads the push extras, works out a notification
 * title and a tap intent, then posts through SystemNotification according to the push type. A push
 * with another type, or without a type or message, posts nothing.
 */
package tv.tok;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import tv.tok.sysnotification.SystemNotification;

/**
 * Turns a push handed over by TokTv.onPushReceived into a system notification: "message" pushes
 * as a message notification, "invite" pushes as a missed invite with the invite sound.
 */
public class TokTvPushIntentService extends IntentService {

    public TokTvPushIntentService() {
        super("TokTvPushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String type = intent.getStringExtra("type");
        String message = intent.getStringExtra("message");
        if (type == null || message == null) {
            return;
        }
        // When the extra is missing, 0 is passed on, and SystemNotification decides which icon
        // that means.
        int iconResId = intent.getIntExtra("notificationIconResId", 0);
        String title = intent.getStringExtra("notificationAppName");
        // Without an explicit app name, the title is the app's label from its ApplicationInfo.
        if (title == null) {
            ApplicationInfo info = getApplicationInfo();
            title = String.valueOf(getPackageManager().getApplicationLabel(info));
        }
        Intent notificationIntent = null;
        // The extra must hold a Class object; any other Serializable makes this cast throw.
        Class<?> activity = (Class<?>) intent.getSerializableExtra("notificationActivity");
        if (activity != null) {
            notificationIntent = new Intent(this, activity);
            // NEW_TASK is required to start an activity from a service context. CLEAR_TOP finishes
            // any activities above an existing instance of the target.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            // Falls back to the app's launcher intent. That intent is null when the package has no
            // launcher activity.
            notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if ("invite".equals(type)) {
            SystemNotification.postWithSoundUrl(this, SystemNotification.Type.MISSED_INVITE, iconResId, title, message, "invite", null, notificationIntent);
        } else if ("message".equals(type)) {
            SystemNotification.post(this, SystemNotification.Type.MESSAGE, iconResId, title, message, null, null, notificationIntent);
        }
    }
}
