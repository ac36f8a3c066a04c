/*
 * Checks the chats part of MainActivity. For a fresh account the empty view is shown. After one
 * text message to another registered account, the list has one row with that account's local name
 * and no unread mark. Clicking the row starts ChatActivity with that chat's id. chatsView lays the
 * fragment out at a fixed size on each call, so the RecyclerView creates the rows being inspected.
 */
package tv.tok.ui.main.chats;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.tok.R;
import tv.tok.TestServers;
import tv.tok.chat.ChatManager;
import tv.tok.ui.main.MainActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;

@RunWith(RobolectricTestRunner.class)
public class ChatsTabTest {
    private Application app;
    /**
     * Kept so tearDown can destroy the activity. It stays null when a test fails before the
     * activity is built.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestServers.initSdk(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        TestServers.logout(app);
    }

    private static View chatsView(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatsFragment) {
                View v = f.getView();
                // RecyclerView creates children only during layout, so the view is measured and
                // laid out before any lookup.
                v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                v.layout(0, 0, 1080, 1920);
                return v;
            }
        }
        throw new AssertionError("no chats fragment");
    }

    @Test
    public void aChatShowsUpAfterAMessageAndOpensItsScreen() {
        String bobEmail = TestServers.newEmail("bob");
        // registerAndLogin returns the JID, which is used later to look up the user. The sign-out
        // and second registration make the messages come from another account.
        String bobJid = TestServers.registerAndLogin(app, bobEmail);
        TestServers.logout(app);
        TestServers.registerAndLogin(app, TestServers.newEmail("ann"));

        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("section", "chats")).setup();
        MainActivity main = controller.get();
        // Waits for the empty view first, so the later change to GONE is known to come from the
        // message.
        TestServers.await(() -> chatsView(main).findViewById(R.id.toktv_chats_empty).getVisibility() == View.VISIBLE);

        User bob = UserManager.getUser(app, bobJid);
        ChatManager.sendTextMessage(app, ChatManager.getChat(app, bob), "hello Bob");
        RecyclerView list = chatsView(main).findViewById(R.id.toktv_list);
        TestServers.await(() -> chatsView(main).findViewById(R.id.toktv_chats_empty).getVisibility() == View.GONE
                && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        // No display name was set, so the row shows the local part of the email address.
        assertEquals(bobEmail.substring(0, bobEmail.indexOf('@')),
                ((TextView) row.findViewById(R.id.toktv_chat_name)).getText().toString());
        // The sender's own message leaves no unread mark on its chat row.
        assertEquals(View.GONE, row.findViewById(R.id.toktv_chat_unread).getVisibility());

        row.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("tv.tok.ui.chat.ChatActivity", opened.getComponent().getClassName());
        // The default of -1 makes a missing "chatId" extra fail the comparison.
        assertEquals(ChatManager.getChat(app, bob).getId(), opened.getIntExtra("chatId", -1));
    }
}
