/*
 * Drives the friends part of MainActivity end to end under Robolectric against the test servers.
 * Each test registers or signs in accounts through TestServers and opens screens with start(),
 * which records every controller so that logout() can close them before ending the session. Friend
 * lists are compared as one string that friendRows builds from the laid-out RecyclerView rows.
 * awaitRows polls until that string matches and puts the rows then shown into any timeout failure.
 * The first test adds friends by search and by email and checks their names and pictures on the
 * list, chat and ringtone screens. The second follows one request from both sides through
 * acceptance, search filtering and removal.
 */
package tv.tok.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import tv.tok.R;
import tv.tok.TestServers;
import tv.tok.session.PasswordState;
import tv.tok.session.UserSession;
import tv.tok.ui.addfriends.AddFriendsActivity;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.conference.RingtoneActivity;
import tv.tok.ui.main.friends.FriendsFragment;
import tv.tok.ui.vfc.VFCUserInfoActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.view.AvatarView;

@RunWith(RobolectricTestRunner.class)
public class FriendsHubTest {
    private Application app;
    /**
     * Holds every controller that start() created. logout() closes them in order and clears the
     * list, so the next sign-in begins with no screen still open.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestServers.initSdk(app);
    }

    @After
    public void tearDown() {
        // JUnit runs this even when a test fails, so open screens and the session never carry over
        // into the next test.
        logout();
    }

    /** Closes the open screens and signs the current user out. */
    private void logout() {
        for (ActivityController<?> c : started) {
            // Each controller was brought to resumed by setup() in start(), so pause, stop and
            // destroy take it back out in lifecycle order.
            c.pause().stop().destroy();
        }
        started.clear();
        TestServers.logout(app);
    }

    private void login(PasswordState state) {
        UserSession.login(app, state, null);
        // Polls until UserSession reports a signed-in user, so the screens opened next see that
        // account.
        TestServers.await(UserSession::isLoggedIn);
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through creation up to resumed, so its views exist when it is
        // returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    private MainActivity openFriends() {
        return start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("section", "friends"));
    }

    private static ViewGroup laidOut(View view) {
        // RecyclerView adds child rows only during layout. Measuring exactly and laying out at a
        // fixed 1080 by 1920 makes getChildCount and getChildAt see the rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return (ViewGroup) view;
    }

    private static ViewGroup friendsView(MainActivity main) {
        // Searches the attached fragments by type and fails with an AssertionError when no
        // FriendsFragment is attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FriendsFragment) {
                return laidOut(f.getView());
            }
        }
        throw new AssertionError("no friends fragment");
    }

    /** The friends list as shown: section titles in brackets, then names. */
    private static String friendRows(MainActivity main) {
        RecyclerView list = friendsView(main).findViewById(R.id.toktv_list);
        // The list view is absent once the fragment shows its empty layout. The second test waits
        // for this null.
        if (list == null) {
            return null;
        }
        laidOut(list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row with a visible section container starts a section. For example, a first row
            // with header T and name A, then a row with name B, gives "[T] A B".
            if (row.findViewById(R.id.toktv_section_container).getVisibility() == View.VISIBLE) {
                sb.append('[').append(((TextView) row.findViewById(R.id.toktv_section_title)).getText()).append("] ");
            }
            sb.append(((TextView) row.findViewById(R.id.toktv_displayname)).getText()).append(' ');
        }
        // trim drops the trailing space, so a list with no rows gives "" rather than null.
        return sb.toString().trim();
    }

    private static String awaitRows(MainActivity main, String expected) {
        try {
            // On timeout the AssertionError is rethrown with the rows shown at that moment, so the
            // failure message says what was on screen.
            TestServers.await(() -> expected.equals(friendRows(main)));
        } catch (AssertionError e) {
            throw new AssertionError("shown: " + friendRows(main), e);
        }
        return friendRows(main);
    }

    private static String nameOf(String email) {
        // Returns the part of an address before '@', for example "x1@h" gives "x1". The tests
        // expect this as the display name of accounts that set no other name. An address without
        // '@' makes substring throw.
        return email.substring(0, email.indexOf('@'));
    }

    /** Searches the server in Add Friends and sends a request to the user shown under this name. */
    private AddFriendsActivity requestBySearch(String query, String shownName) {
        AddFriendsActivity add = start(AddFriendsActivity.class, new Intent(app, AddFriendsActivity.class));
        // Clicks the menu item with id 1, then reads the search field and types the query into it.
        shadowOf(add).clickMenuItem(1);
        EditText field = add.findViewById(R.id.toktv_action_search_et);
        field.setText(query);
        RecyclerView found = add.findViewById(R.id.toktv_list);
        TestServers.await(() -> {
            laidOut(found);
            // Row 0 is skipped and the match is read from row 1, so at least two rows are needed.
            // The list is laid out again on each poll because results arrive while the wait runs.
            return found.getChildCount() > 1
                    && shownName.equals(((TextView) found.getChildAt(1).findViewById(R.id.toktv_displayname)).getText().toString());
        });
        found.getChildAt(1).findViewById(R.id.toktv_action_addfriend).performClick();
        // The add button opens a confirmation dialog, and its positive button sends the request.
        // The toast that follows is the sign that sending finished.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String sent = app.getString(R.string.toktv_addfriends_inviteuser_requestsent);
        TestServers.await(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        // The screen is returned still open, so the first test can send a second invite from it
        // with onEmailClick.
        return add;
    }

    /** A user who registered elsewhere under this name and set a picture; returns the username. */
    private static String registeredWithPicture(String name) throws Exception {
        // The first three letters in lower case plus nanoTime in base 36 give a username that is
        // fresh on each run. A name shorter than three characters makes substring throw.
        String username = name.substring(0, 3).toLowerCase() + Long.toString(System.nanoTime(), 36);
        XMPPTCPConnection c = TestServers.plainAccount(username, name);
        try {
            c.login(username, "secret");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A new RGB image is all black. Encoded as PNG, it gives the vCard an avatar for the
            // app to fetch.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
            VCard card = new VCard();
            card.setAvatar(png.toByteArray(), "image/png");
            VCardManager.getInstanceFor(c).saveVCard(card);
        } finally {
            // The connection is closed in finally, even when login or saving the vCard fails.
            c.disconnect();
        }
        return username;
    }

    private static boolean showsPicture(View view, int id) {
        // A picture counts as shown once the AvatarView holds any drawable.
        return ((AvatarView) view.findViewById(id)).getDrawable() != null;
    }

    @Test
    public void friendsAddedBySearchAndByEmailShowTheirNamesAndPictures() throws Exception {
        String cid = registeredWithPicture("Cid Carter");
        String dee = registeredWithPicture("Dee Dunn");
        TestServers.registerAndLogin(app, TestServers.newEmail("ann"));
        // The first account is requested by a search for its exact username. The second is invited
        // by email from the same still-open add screen.
        requestBySearch(cid, "Cid Carter").onEmailClick(dee + "@example.com");

        MainActivity main = openFriends();
        // Both invitees are expected under one pending section, in this order.
        awaitRows(main, "[" + app.getString(R.string.toktv_friend_status_pending) + "] Cid Carter Dee Dunn");
        RecyclerView list = friendsView(main).findViewById(R.id.toktv_list);
        // Pictures can arrive after the names, so they get their own wait on the first two rows.
        TestServers.await(() -> showsPicture(list.getChildAt(0), R.id.toktv_avatar) && showsPicture(list.getChildAt(1), R.id.toktv_avatar));

        User cidUser = UserManager.getUser(app, cid);
        // Under Robolectric the start only records an intent. That intent is built into a real
        // ChatActivity so its action bar title can be read.
        ChatActivity.start(main, cidUser);
        assertEquals("Cid Carter", start(ChatActivity.class, shadowOf(main).getNextStartedActivity()).getSupportActionBar().getTitle());
        RingtoneActivity ringing = start(RingtoneActivity.class, new Intent(app, RingtoneActivity.class).putExtra("inviter", cidUser.getJid()));
        assertEquals("Cid Carter", ((TextView) ringing.findViewById(R.id.toktv_ringtone_name)).getText().toString());
        assertTrue(showsPicture(ringing.getWindow().getDecorView(), R.id.toktv_ringtone_picture));
    }

    @Test
    public void usersFindEachOtherBecomeFriendsAndPartOnRemoval() throws Exception {
        // Registers two accounts in turn and keeps each PasswordState, so the test can later
        // switch between them with login().
        String bobEmail = TestServers.newEmail("bob");
        TestServers.registerAndLogin(app, bobEmail);
        PasswordState bob = UserSession.getPasswordState();
        logout();
        String annEmail = TestServers.newEmail("ann");
        TestServers.registerAndLogin(app, annEmail);
        PasswordState ann = UserSession.getPasswordState();
        String bobName = nameOf(bobEmail);
        String annName = nameOf(annEmail);

        // Ann searches the server by part of Bob's name and sends him a request
        requestBySearch(bobName.substring(4), bobName);

        MainActivity main = openFriends();
        assertEquals("[" + app.getString(R.string.toktv_friend_status_pending) + "] " + bobName,
                awaitRows(main, "[" + app.getString(R.string.toktv_friend_status_pending) + "] " + bobName));
        logout();

        // Bob signs in: his client accepts, and Ann waits on his list until she is back
        login(bob);
        main = openFriends();
        awaitRows(main, "[" + app.getString(R.string.toktv_friend_status_pending) + "] " + annName);
        // The local part of the JID names the roster record read from the server.
        String bobUser = bob.getJid().split("@")[0];
        TestServers.await(() -> {
            String roster = TestServers.serverRecord("roster", bobUser);
            // Waits until the stored roster text contains a quoted "from" or "both" subscription
            // value for the other user.
            return roster != null && (roster.contains("\"from\"") || roster.contains("\"both\""));
        });
        logout();

        login(ann);
        main = openFriends();
        String away = app.getString(R.string.toktv_friend_status_away);
        // Once signed in again, the requester now sees the other account under the away section
        // instead of pending.
        awaitRows(main, "[" + away + "] " + bobName);
        logout();

        login(bob);
        MainActivity bobMain = openFriends();
        awaitRows(bobMain, "[" + away + "] " + annName);

        // search narrows the list; a search without hits keeps the (empty) list
        shadowOf(bobMain).clickMenuItem(1);
        EditText search = bobMain.findViewById(R.id.toktv_action_search_et);
        search.setText(annName.substring(4));
        awaitRows(bobMain, "[" + away + "] " + annName);
        search.setText("no such friend");
        // A query without hits leaves the list in place with no rows, which friendRows reads as
        // "".
        awaitRows(bobMain, "");
        // Back closes the search and brings the full list back.
        bobMain.onBackPressed();
        awaitRows(bobMain, "[" + away + "] " + annName);

        // removing Ann takes her off Bob's list, which shows the empty layout, and Bob off hers
        RecyclerView list = friendsView(bobMain).findViewById(R.id.toktv_list);
        // A long press on the only row opens a confirmation, and its positive button removes the
        // friend.
        assertTrue(list.getChildAt(0).performLongClick());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServers.await(() -> friendsView(bobMain).findViewById(R.id.toktv_list) == null);
        // The list view is gone and the fragment's first child is a TextView, the empty layout.
        assertTrue(friendsView(bobMain).getChildAt(0) instanceof TextView);
        // 2 s later the shared Ann still reads as no friend, and a fetch of her profile (her
        // profile screen, which offers to add her) leaves her stored as no friend
        User annUser = UserManager.getUser(app, ann.getJid());
        long later = System.currentTimeMillis() + 2000;
        // The wait also needs the list to stay absent until two seconds have passed, so a late
        // update that shows a row again makes it time out.
        TestServers.await(() -> friendRows(bobMain) == null && System.currentTimeMillis() > later);
        assertEquals(User.FriendStatus.NONE, annUser.getFriendStatus());
        boolean[] fetched = {false};
        // The listener sets the flag once an update for this user is delivered, as the profile
        // screen's fetch does.
        UserManager.addListener(annUser, user -> fetched[0] = true);
        VFCUserInfoActivity profile = start(VFCUserInfoActivity.class, new Intent(app, VFCUserInfoActivity.class).putExtra("jid", ann.getJid()));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.toktv_user_info_add_as_friend).getVisibility());
        TestServers.await(() -> fetched[0]);
        Loader<Cursor> friends = UserManager.createCursorLoader(app, null, UserManager.UserSelection.values(), null, 0);
        // The loader covers all UserSelection values with no filter. Running loadInBackground
        // directly must give zero rows, so no stored user falls in any selection.
        assertEquals(0, ((AsyncTaskLoader<Cursor>) friends).loadInBackground().getCount());
        // the closed search left no back handling behind: back leaves the hub
        bobMain.onBackPressed();
        assertTrue(bobMain.isFinishing());
        logout();

        login(ann);
        MainActivity annMain = openFriends();
        // The removal has reached the other side as well: the other account's list also shows the
        // empty layout.
        TestServers.await(() -> friendsView(annMain).findViewById(R.id.toktv_list) == null);
    }
}
