package tv.tok.sysnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delete intent of a dismissed notification and resets its message count.
 */
public class SystemNotificationDeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SystemNotification.resetMessageCount(intent);
    }
}
