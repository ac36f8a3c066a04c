/*
 * Tests the member actions sheet and the member profile screen of a room. A second account signs
 * in through a plain XMPP client and records the sender of every subscription request it receives.
 * The app's user opens that member's sheet, goes on to the profile, and sends a friend request,
 * which must reach the member. A second test checks that a profile started with no jid closes at
 * once.
 */
package tv.tok.ui.vfc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.tok.R;
import tv.tok.TestServers;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.user.UserManager;

@RunWith(RobolectricTestRunner.class)
public class VFCUserInfoActivityTest {

    private XMPPTCPConnection member;

    /** A second room member, signed in with a plain XMPP client; collects the requests it gets. */
    private String connectMember(List<String> requestsFrom) throws Exception {
        String username = "member" + Long.toString(System.nanoTime(), 36);
        member = TestServers.plainAccount(username, "Member Bea");
        Roster.getInstanceFor(member).setSubscriptionMode(Roster.SubscriptionMode.manual);
        // The filter passes only presences of type subscribe. The sender is stored as a bare JID
        // so it can be compared without a resource.
        member.addAsyncStanzaListener(stanza -> requestsFrom.add(stanza.getFrom().asBareJid().toString()),
                stanza -> stanza instanceof Presence && ((Presence) stanza).getType() == Presence.Type.subscribe);
        member.login(username, "secret");
        return username + "@" + TestServers.XMPP_DOMAIN;
    }

    @After
    public void tearDown() {
        if (member != null) {
            member.disconnect();
        }
    }

    @Test
    public void userSheetOpensTheMembersProfileWhichSendsAFriendRequestTheMemberSees() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServers.initSdk(app);
        String self = TestServers.registerAndLogin(app, TestServers.newEmail("ivy"));
        List<String> requestsFrom = new CopyOnWriteArrayList<>();
        String memberJid = connectMember(requestsFrom);
        AppCompatActivity room = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Chat chat = ChatManager.getChat(app, "vfc-final", true);

        // The member is not a friend yet, so the sheet hides the call action and offers a friend
        // request.
        new ChatMessageAdapter(room, chat).showUserActions(UserManager.getUser(app, memberJid));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, sheet.findViewById(R.id.toktv_vfc_dialog_call).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.toktv_vfc_dialog_send_friend_request).getVisibility());
        sheet.findViewById(R.id.toktv_vfc_dialog_view_profile).performClick();
        Intent profile = shadowOf(room).getNextStartedActivity();
        // The profile screen receives the member through the "jid" extra.
        assertEquals(memberJid, profile.getStringExtra("jid"));

        VFCUserInfoActivity activity = Robolectric.buildActivity(VFCUserInfoActivity.class, profile).setup().get();
        // The display name comes from the server, so the test waits until it is shown before using
        // the add-friend button.
        TestServers.await(() -> "Member Bea".contentEquals(((TextView) activity.findViewById(R.id.toktv_vfc_user_info_name)).getText()));
        View addFriend = activity.findViewById(R.id.toktv_user_info_add_as_friend);
        assertEquals(View.VISIBLE, addFriend.getVisibility());
        addFriend.performClick();
        // Sending the request must hide the button and deliver a subscribe presence to the member.
        TestServers.await(() -> !requestsFrom.isEmpty() && addFriend.getVisibility() == View.GONE);
        // registerAndLogin returns a JID with a resource, and the part before "/" is the bare JID
        // the member sees.
        assertEquals(self.split("/")[0], requestsFrom.get(0));
    }

    @Test
    public void profileWithoutJidCloses() {
        Application app = RuntimeEnvironment.getApplication();
        TestServers.initSdk(app);
        VFCUserInfoActivity activity = Robolectric.buildActivity(VFCUserInfoActivity.class,
                new Intent(app, VFCUserInfoActivity.class)).setup().get();
        // Without a "jid" extra the activity finishes during setup.
        assertEquals(true, activity.isFinishing());
    }
}
