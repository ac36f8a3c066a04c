/*
 * Posts two missed-invite and two message notifications through SystemNotification.post and reads
 * them back from Robolectric's NotificationManager shadow. Each kind keeps one notification id, so
 * a later post replaces the earlier one: id 4201 ends with the second caller and id 4200 with the
 * second chat. The test then fires the message notification's delete intent and posts again to
 * check the text that follows.
 */
package tv.tok.sysnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemNotificationTest {

    private static Intent saved(PendingIntent pending) {
        // Every intent checked here is expected to be immutable. The helper asserts that before
        // returning the wrapped Intent.
        assertTrue(shadowOf(pending).isImmutable());
        return shadowOf(pending).getSavedIntent();
    }

    /** Missed calls from Bob then Carl, messages in chat 1 then chat 2, as the callers post them. */
    @Test
    public void eachPostOpensItsOwnChatOrCallerAndDismissingAMessageResetsTheCount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each post gets a copy of this launch intent with its own extra, so the extras left on a
        // replaced notification show which post won.
        Intent launch = new Intent().setClassName(app, "tv.tok.ui.chat.ChatActivity");
        for (String caller : new String[]{"bob@localhost", "carl@localhost"}) {
            SystemNotification.post(app, SystemNotification.Type.MISSED_INVITE, 0, "App", caller, null, null,
                    new Intent(launch).putExtra("toktv.user", caller));
        }
        for (int chat = 1; chat <= 2; chat++) {
            SystemNotification.post(app, SystemNotification.Type.MESSAGE, 0, "Friend " + chat, "Hi", null, null,
                    new Intent(launch).putExtra("chatId", chat));
        }
        assertEquals("carl@localhost", saved(shadowOf(nm).getNotification(4201).contentIntent).getStringExtra("toktv.user"));
        Notification message = shadowOf(nm).getNotification(4200);
        assertEquals(2, saved(message.contentIntent).getIntExtra("chatId", 0));

        // Called only for its immutability check on the delete intent; the returned Intent is not
        // used.
        saved(message.deleteIntent);
        message.deleteIntent.send();
        // Idling runs, on the main looper, whatever the delete intent delivered, before the next
        // post.
        shadowOf(Looper.getMainLooper()).idle();
        SystemNotification.post(app, SystemNotification.Type.MESSAGE, 0, "Friend 3", "Hello", null, null, null);
        // After the dismissal, the next message notification carries only the new text.
        assertEquals("Hello", shadowOf(nm).getNotification(4200).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
