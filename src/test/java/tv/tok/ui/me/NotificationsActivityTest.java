/*
 * Checks the notification settings screen against the server. openLoaded starts the activity and
 * waits until its rows have arrived, and switchOf finds a row's switch by its exact label. The
 * test reads the server's initial switch states, flips one switch, and leaves the screen to save
 * it. It then confirms the change in the server record and in a freshly opened screen.
 */
package tv.tok.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.tok.R;
import tv.tok.TestServers;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    /**
     * Runs the activity through setup, then polls until the container has at least one row,
     * because the rows are filled in after setup returns.
     */
    private static NotificationsActivity openLoaded() {
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ViewGroup container = activity.findViewById(R.id.toktv_notifications_container);
        TestServers.await(() -> container.getChildCount() > 0);
        return activity;
    }

    /**
     * Compares each row's label text exactly. A missing label throws AssertionError, so the test
     * fails and names the label instead of hitting a null switch.
     */
    private static Switch switchOf(NotificationsActivity activity, String label) {
        ViewGroup container = activity.findViewById(R.id.toktv_notifications_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView text = container.getChildAt(i).findViewById(R.id.toktv_notification_label);
            if (label.equals(text.getText().toString())) {
                return container.getChildAt(i).findViewById(R.id.toktv_notification_switch);
            }
        }
        throw new AssertionError("no switch labelled " + label);
    }

    @Test
    public void showsTheServersSwitchesAndKeepsAChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServers.initSdk(app);
        // Keeps the part before "@" of the value registerAndLogin returns and uses it as the key
        // for the server-side settings record read below.
        String username = TestServers.registerAndLogin(app, TestServers.newEmail("cid")).split("@")[0];

        NotificationsActivity first = openLoaded();
        // The server's defaults give four rows, with "Friend requests" on and "News and offers"
        // off.
        assertEquals(4, ((ViewGroup) first.findViewById(R.id.toktv_notifications_container)).getChildCount());
        assertTrue(switchOf(first, "Friend requests").isChecked());
        Switch news = switchOf(first, "News and offers");
        assertFalse(news.isChecked());

        news.setChecked(true);
        // Leaving the screen is what sends the change. The test waits for finishing before it
        // reads the server record, so it does not read the settings before they are written.
        first.onBackPressed();
        TestServers.await(first::isFinishing);
        assertTrue(TestServers.serverRecord("sdk_notification_settings", username).contains("news"));

        // A new activity loads the settings again and must show the stored change. The untouched
        // "Incoming calls" switch must still be on.
        NotificationsActivity second = openLoaded();
        assertTrue(switchOf(second, "News and offers").isChecked());
        assertTrue(switchOf(second, "Incoming calls").isChecked());
    }
}
