/*
 * Checks, under Robolectric, that the push service turns a "message" push into a notification
 * titled with the push's notificationAppName, and an "invite" push into a second notification
 * whose text is the push message. It also checks that the invite sound resolves to the app's raw
 * resource URI. Each push is handled by calling onHandleIntent directly on a created service, so
 * each notification is posted before the notification manager's shadow is read.
 */
package tv.tok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokTvPushIntentServiceTest {

    @Test
    public void messagePushBecomesAMessageNotificationAndInvitePushAMissedInvite() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the service is built, so the static context points at this test's
        // application.
        AppConfig.appContext = app;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent push = new Intent(app, TokTvPushIntentService.class).putExtra("type", "message")
                .putExtra("message", "Ann: see you at the game").putExtra("notificationAppName", "Stadium");
        // create() runs the service's creation; onHandleIntent then runs on the test's own thread,
        // so the notification already exists on the next line.
        Robolectric.buildService(TokTvPushIntentService.class, push).create().get().onHandleIntent(push);
        // getNotification returns null if nothing was posted under 4200, and the next line would
        // then throw instead of failing its assertion.
        Notification message = shadowOf(nm).getNotification(4200);
        assertEquals("Stadium", message.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Intent invite = new Intent(app, TokTvPushIntentService.class).putExtra("type", "invite").putExtra("message", "Bob called you");
        Robolectric.buildService(TokTvPushIntentService.class, invite).create().get().onHandleIntent(invite);
        Notification missed = shadowOf(nm).getNotification(4201);
        assertEquals("Bob called you", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The invite push's sound, which Android 8+ leaves to the notification channel.
        assertEquals("android.resource://tv.tok/" + R.raw.tok_invite, String.valueOf(tv.tok.sound.SoundPlayer.getSoundUri("tok_invite")));
        // Two notifications remain, so the invite, posted under 4201, did not replace the message
        // posted under 4200.
        assertEquals(2, shadowOf(nm).size());
    }
}
