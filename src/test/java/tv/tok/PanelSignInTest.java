/*
 * Drives the example host under Robolectric. Each test starts ExampleActivity, shows the social
 * panel and advances the main looper so the panel settles. Tests tap recent-list entries by their
 * visible text and take the intent the tap started. open() checks the intent's target and builds
 * that screen, recording its controller so teardown can destroy it. Server-driven changes are
 * awaited with TestServers.await, and TokTvOverlayTest's class-level setup and teardown are reused
 * once for the whole class.
 */
package tv.tok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.tok.example.ExampleActivity;
import tv.tok.permission.PermissionHelper;
import tv.tok.session.UserSession;
import tv.tok.ui.login.EmailLoginActivity;
import tv.tok.ui.login.FacebookLoginActivity;
import tv.tok.ui.login.LoginActivitiesTest;
import tv.tok.ui.login.PrivacyPolicyLoginActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.ui.vfc.VFCActivity;
import tv.tok.ui.vfc.VFCFakeActivity;

/**
 * Sign-in as a new user reaches it from the example host's panel: the Me tab, the VFC gate and the
 * host's own identities and auth handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TokTvOverlayTest.HostApplication.class)
public class PanelSignInTest {
    private Application app;
    private ActivityController<ExampleActivity> host;
    private ExampleActivity activity;
    /**
     * Every screen built by open(), torn down after each test before logout and before the host
     * itself.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @BeforeClass
    public static void startStandIns() throws Exception {
        TokTvOverlayTest.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        TokTvOverlayTest.stopStandIns();
    }

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = host.get();
        TokTv.showSocialPanel();
        // Two seconds of looper time lets the panel's posted and delayed work run before any tap.
        idle(2000);
    }

    @After
    public void stopHost() {
        // The auth handler is static, so it is cleared to give later tests the default sign-in
        // flow.
        TokTv.setAuthHandler(null);
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        TestServers.logout(app);
        host.pause().stop().destroy();
    }

    private static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs every task due within that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails at once if the tap started a different screen from the one the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The views of the panel's recent list that show the label. */
    private ArrayList<View> labelled(String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.toktv_recentlistbar).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** Taps the item or action of the panel's recent list that shows the label. */
    private void tap(String label) {
        ArrayList<View> found = labelled(label);
        assertFalse(label, found.isEmpty());
        // The last matching view is used, and a non-clickable label passes the click to its parent
        // row.
        View view = found.get(found.size() - 1);
        (view.isClickable() ? view : (View) view.getParent()).performClick();
    }

    private MainActivity openMeFromPanel() {
        tap(app.getString(R.string.toktv_recentlist_signin));
        // getNextStartedActivity takes the intent the tap started, so each later call sees only
        // newer starts.
        return open(MainActivity.class, shadowOf(activity).getNextStartedActivity());
    }

    /** Accepts the privacy screen once the sign-in screen has opened it (the last screen started). */
    private static void acceptPrivacy(Activity signIn) {
        TestServers.await(() -> {
            // Peeking leaves the intent queued instead of consuming it.
            ShadowActivity.IntentForResult last = shadowOf(signIn).peekNextStartedActivityForResult();
            return last != null && PrivacyPolicyLoginActivity.class.getName().equals(last.intent.getComponent().getClassName());
        });
        LoginActivitiesTest.acceptPrivacy(signIn);
    }

    /** Signs up a new address on the e-mail screen the caller opened; returns the address. */
    private String signUpByEmail(Activity caller) {
        EmailLoginActivity signUp = open(EmailLoginActivity.class, shadowOf(caller).getNextStartedActivity());
        String email = TestServers.newEmail("newcomer");
        ((EditText) signUp.findViewById(R.id.toktv_email)).setText(email);
        signUp.findViewById(R.id.toktv_action_register).performClick();
        acceptPrivacy(signUp);
        TestServers.await(UserSession::isLoggedIn);
        return email;
    }

    @Test
    public void panelSignInLeadsToEmailSignUpAndTheFieldThenShowsTheAddress() {
        MainActivity main = openMeFromPanel();
        main.findViewById(R.id.toktv_action_register_email).performClick();
        String email = signUpByEmail(main);
        // The Me screen updates after sign-in asynchronously, so the logout button is awaited
        // rather than checked once.
        TestServers.await(() -> main.findViewById(R.id.toktv_me_logout).isShown());
        assertFalse(main.findViewById(R.id.toktv_me_signin).isShown());

        main.findViewById(R.id.toktv_me_logout).performClick();
        TestServers.await(() -> !UserSession.isLoggedIn());
        EmailLoginActivity again = open(EmailLoginActivity.class, new Intent(app, EmailLoginActivity.class));
        // A new e-mail screen opened after logout is prefilled with the address used last.
        assertEquals(email, ((EditText) again.findViewById(R.id.toktv_email)).getText().toString());
    }

    @Test
    public void panelSignInLeadsToFacebookSignInThroughItsStandIn() {
        MainActivity main = openMeFromPanel();
        // The next Facebook login yields the token fb-token-bob, and the test expects the JID the
        // servers give that token.
        LoginManager.setNextLogin("fb-token-bob", null);
        main.findViewById(R.id.toktv_action_register_facebook).performClick();
        FacebookLoginActivity facebook = open(FacebookLoginActivity.class, shadowOf(main).getNextStartedActivity());
        acceptPrivacy(facebook);
        TestServers.await(UserSession::isLoggedIn);
        assertEquals("fb_100002@" + TestServers.XMPP_DOMAIN, UserSession.getCurrentUser().getJid());
    }

    @Test
    public void hostAuthHandlerTakesTheSignInAndBothLogOuts() {
        // The handler returns true for both actions, and the assertions show the SDK then does
        // neither itself: no screen starts and the user stays logged in.
        List<String> asked = new ArrayList<>();
        TokTv.setAuthHandler(new TokTvAuthHandler() {
            @Override
            public boolean onLoginActionRequested(Context context) {
                asked.add("login");
                return true;
            }

            @Override
            public boolean onLogoutActionRequested(Context context) {
                asked.add("logout");
                return true;
            }
        });
        tap(app.getString(R.string.toktv_recentlist_signin));
        // Since the handler took the sign-in, the panel tap starts no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        TestServers.registerAndLogin(app, TestServers.newEmail("hosted"));
        tap(app.getString(R.string.toktv_recentlist_me));
        tap(app.getString(R.string.toktv_recentlist_me));
        // The intent taken here is the one started by the taps on Me, which opens the Me screen.
        MainActivity main = open(MainActivity.class, shadowOf(activity).getNextStartedActivity());
        TestServers.await(() -> main.findViewById(R.id.toktv_me_logout).isShown());
        // Logging out from the Me screen and then from the panel's logout entry both reach the
        // handler, so the list ends with two logouts.
        main.findViewById(R.id.toktv_me_logout).performClick();
        tap(app.getString(R.string.toktv_recentlist_me));
        tap(app.getString(R.string.toktv_recentlist_logout));
        idle(1000);
        assertTrue(UserSession.isLoggedIn());
        assertEquals(Arrays.asList("login", "logout", "logout"), asked);
    }

    @Test
    public void afterSignOutThePanelListsTheServersRoomAndTheGatesSignUpOpensIt() {
        TestServers.registerAndLogin(app, TestServers.newEmail("fan"));
        // Each poll advances the looper by one second until the server's room "Final night"
        // appears in the panel.
        TestServers.await(() -> {
            idle(1000);
            return !labelled("Final night").isEmpty();
        });
        TokTv.logout();
        TestServers.await(() -> !UserSession.isLoggedIn());
        // Eleven seconds of looper time let work the panel delayed after sign-out run before the
        // room is tapped.
        idle(11000);

        tap("Final night");
        VFCFakeActivity gate = open(VFCFakeActivity.class, shadowOf(activity).getNextStartedActivity());
        // Signed out, tapping the room opens the VFC gate, which offers a location action.
        assertTrue(gate.findViewById(R.id.toktv_action_location).isShown());
        gate.findViewById(R.id.toktv_action_location).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is delivered with the helper's request code, and the granted
        // result closes the gate.
        gate.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(gate.isFinishing());

        tap("Final night");
        // A second tap opens the gate again, this time to sign up from it.
        VFCFakeActivity signUpGate = open(VFCFakeActivity.class, shadowOf(activity).getNextStartedActivity());
        signUpGate.findViewById(R.id.toktv_action_register_email).performClick();
        signUpByEmail(signUpGate);
        // Once sign-up succeeds the gate finishes and starts the room, whose intent is taken from
        // the gate.
        TestServers.await(signUpGate::isFinishing);
        VFCActivity room = open(VFCActivity.class, shadowOf(signUpGate).getNextStartedActivity());
        // The room id comes from the server's data for "Final night".
        assertEquals("vfc-final", room.getIntent().getStringExtra("vfcId"));
        assertFalse(room.isFinishing());
    }

    /** Also: no sign-out closes the chat store under a query still queued on the main thread. */
    @Test
    public void emailIdentitySignsBackIntoItsAccountRoundAfterRound() {
        String email = TestServers.newEmail("viewer");
        String jid = null;
        // Twenty sign-in and sign-out rounds with one address must keep landing on the account
        // from round one.
        for (int round = 0; round < 20; round++) {
            TokTv.setUserIdentity(TokTv.IDENTITY_PROVIDER_EMAIL, email);
            TestServers.await(UserSession::isLoggedIn);
            // The JID is recorded in the first round and every later round is compared with it.
            if (jid == null) {
                jid = UserSession.getCurrentUser().getJid();
            }
            assertEquals(jid, UserSession.getCurrentUser().getJid());
            TokTv.logout();
            TestServers.await(() -> !UserSession.isLoggedIn());
        }
    }
}
