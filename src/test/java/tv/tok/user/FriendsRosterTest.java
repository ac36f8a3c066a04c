/*
 * Runs the contact-list flow against the test servers with two clients in one process. The default
 * client signs in as a new user, and a second TokTvClient registers and logs in as another. The
 * first user then sends a friend request and later removes the friend, while the test polls the
 * User object's friend status. A second test signs in, starts the SDK again from its stored
 * session, attaches a host activity to LoginStateManager and waits for the login to return. Each
 * test calls TestServers.initSdk first.
 */
package tv.tok.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import tv.tok.LoginStateManager;
import tv.tok.TestServers;
import tv.tok.session.PasswordState;
import tv.tok.session.UserSession;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.registrationemail.EmailRegistrationResult;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;

@RunWith(RobolectricTestRunner.class)
public class FriendsRosterTest {

    /** A second device: its own client signed in as another new user. */
    private static TokTvClient otherDevice(Application app, String email) {
        // This is a separate client instance rather than TokTvClient.getInstance(), so two users
        // are signed in at the same time.
        TokTvClient other = new TokTvClient(app);
        // The result leaves the callback through an AtomicReference, which TestServers.await polls
        // until it is set.
        AtomicReference<EmailRegistrationResult> registered = new AtomicReference<>();
        other.registerEmail(email, "Hal", null,
                new TokTvClient.RequestCallback<EmailRegistrationResult, RegistrationEmailException>() {
                    @Override
                    public void onSuccess(EmailRegistrationResult result) {
                        registered.set(result);
                    }

                    @Override
                    public void onError(RegistrationEmailException error) {
                        // A failed registration throws inside the callback instead of recording
                        // the error, so registered is never set.
                        throw new AssertionError(error);
                    }
                });
        TestServers.await(() -> registered.get() != null);
        AtomicReference<Object> login = new AtomicReference<>();
        // registered.get() is non-null here because the await above waited for it; its jid and
        // registration id are what the login uses.
        other.login(registered.get().getJid(), registered.get().getRegistrationId(),
                new TokTvClient.RequestCallback<Void, Exception>() {
                    @Override
                    public void onSuccess(Void result) {
                        login.set("ok");
                    }

                    @Override
                    public void onError(Exception error) {
                        // The error itself is stored, so the assertEquals below shows it instead
                        // of "ok".
                        login.set(error);
                    }
                });
        TestServers.await(() -> login.get() != null);
        assertEquals("ok", login.get());
        return other;
    }

    @Test
    public void friendRequestIsApprovedByTheOtherClientAndRemovalEndsIt() {
        Application app = RuntimeEnvironment.getApplication();
        TestServers.initSdk(app);
        // The default client signs in as ivy; hal is the second device.
        TestServers.registerAndLogin(app, TestServers.newEmail("ivy"));
        String halEmail = TestServers.newEmail("hal");
        TokTvClient hal = otherDevice(app, halEmail);
        try {
            // This User object is looked up from the default client's side, and it is the one
            // whose status and presence are polled below.
            User halUser = UserManager.getUserByEmail(app, halEmail);
            AtomicReference<Object> sent = new AtomicReference<>();
            TokTvClient.getInstance().sendFriendRequest(halUser, new TokTvClient.RequestCallback<Void, Exception>() {
                @Override
                public void onSuccess(Void result) {
                    sent.set("ok");
                }

                @Override
                public void onError(Exception error) {
                    sent.set(error);
                }
            });
            // The test passes only if hal's client, which the test never calls again, approves the
            // request: the status must reach BOTH and hal must show online.
            TestServers.await(() -> halUser.getFriendStatus() == User.FriendStatus.BOTH && halUser.isOnline());
            // sent is checked after the wait because it is set asynchronously and may still be
            // null right after sendFriendRequest.
            assertEquals("ok", sent.get());
            assertTrue(halUser.hasCapability(User.Capability.TALK));

            // The callback is null; success is judged by the status dropping to NONE instead.
            TokTvClient.getInstance().deleteFriend(halUser, null);
            TestServers.await(() -> halUser.getFriendStatus() == User.FriendStatus.NONE);
        } finally {
            // The second client is disconnected even when a wait or assertion above fails.
            hal.disconnect();
        }
    }

    @Test
    public void storedSessionSignsInAgainWhenAHostActivityAttaches() {
        Application app = RuntimeEnvironment.getApplication();
        TestServers.initSdk(app);
        // The jid from the first login is kept to compare with the user restored after the
        // restart.
        String jid = TestServers.registerAndLogin(app, TestServers.newEmail("jo"));
        PasswordState stored = UserSession.getPasswordState();
        assertNotNull(stored);

        // An app restart: the layer starts again from what it stored.
        TestServers.initSdk(app);
        // After the second initSdk, registration is read back from what was stored, before any
        // login.
        assertTrue(UserSession.isRegistered());
        // setup() takes the activity through create, start and resume, so a resumed host is
        // attached.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Nothing else in the test starts a login, so the wait below depends on this attach.
        LoginStateManager.getInstance().attach(host, true);
        TestServers.await(UserSession::isLoggedIn);
        // A matching jid shows that the stored account came back rather than a new registration.
        assertEquals(jid, UserSession.getCurrentUser().getJid());

        // The call intent targets the attached host's class, here plain Activity.
        Intent call = LoginStateManager.getInstance().getCallIntent();
        assertEquals(Activity.class.getName(), call.getComponent().getClassName());
        // This undoes the attach above on the shared LoginStateManager instance.
        LoginStateManager.getInstance().detach(host);
    }
}
