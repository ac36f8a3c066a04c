/*
 * Robolectric tests of e-mail and Facebook sign-in against the servers that TestServers sets up in
 * setUp. The flows cover registration through the privacy screen, choosing a password,
 * re-registering a known address, a wrong password, a password reset, and Facebook tokens the
 * server does or does not know. Three helpers recur. acceptPrivacy completes the privacy screen a
 * flow started and hands its result back to the caller. awaitAlert waits for an alert other than
 * the busy dialog. logout signs out and waits until that is done. The signed-in state lives in
 * UserSession, so the tests log out between steps that need a fresh sign-in.
 */
package tv.tok.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.facebook.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.tok.LoginStateManager;
import tv.tok.R;
import tv.tok.TestServers;
import tv.tok.session.UserSession;
import tv.tok.ui.me.ChangePasswordActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivitiesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestServers.initSdk(app);
    }

    /**
     * Only the e-mail field is filled in; each test clicks its own action.
     */
    private EmailLoginActivity openEmailLogin(String email) {
        EmailLoginActivity activity = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.toktv_email)).setText(email);
        return activity;
    }

    /** Ticks terms and marketing on the privacy screen the flow opened and hands its answer back. */
    public static void acceptPrivacy(Activity caller) {
        // getNextStartedActivityForResult removes the intent from the queue, so each started
        // privacy screen can be answered once.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        ActivityController<PrivacyPolicyLoginActivity> controller =
                Robolectric.buildActivity(PrivacyPolicyLoginActivity.class, started).setup();
        PrivacyPolicyLoginActivity privacy = controller.get();
        ((CheckBox) privacy.findViewById(R.id.toktv_privacypolicy_checkbox1)).setChecked(true);
        ((CheckBox) privacy.findViewById(R.id.toktv_privacypolicy_checkbox3)).setChecked(true);
        privacy.findViewById(R.id.toktv_privacypolicy_accept).performClick();
        assertTrue(privacy.isFinishing());
        // Robolectric does not return results by itself; receiveResult passes the privacy screen's
        // result code and data to the caller as the answer to that intent.
        shadowOf(caller).receiveResult(started, shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
    }

    /** The next alert the screen shows (its busy dialog is an AlertDialog too). */
    private static AlertDialog awaitAlert() {
        TestServers.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Requiring isShowing means an alert that was already dismissed is not returned.
            // Callers reset ShadowAlertDialog beforehand so that older alerts are not picked up.
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void logout() {
        // A one-element array lets the lambda set the flag, since a lambda can only capture
        // effectively final locals. await polls until the logout callback has run.
        final boolean[] done = {false};
        LoginStateManager.getInstance().logout(() -> done[0] = true);
        TestServers.await(() -> done[0]);
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void newEmailRegistersThenSignsInWithTheChosenPassword() throws Exception {
        String email = TestServers.newEmail("ann");

        EmailLoginActivity register = openEmailLogin(email);
        register.findViewById(R.id.toktv_action_register).performClick();
        // Registering first starts the privacy screen for a result, so the test waits for that
        // intent before answering it.
        TestServers.await(() -> shadowOf(register).peekNextStartedActivityForResult() != null);
        acceptPrivacy(register);
        TestServers.await(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertTrue(UserSession.isLoggedIn());
        // The jid is kept so the later password sign-in can be checked against the same account.
        String jid = UserSession.getCurrentUser().getJid();
        String username = UserSession.getCurrentUser().getUsername();
        // The record can be null before the account details are stored. String.valueOf turns that
        // into "null", so contains keeps polling instead of throwing.
        TestServers.await(() -> String.valueOf(TestServers.serverRecord("account_details", username)).contains("none|marketing"));
        assertTrue(TestServers.serverRecord("account_details", username).contains(email));

        // The password handed out at sign-up is replaced by one the user picks.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // The title reads as setting a password, because the account still has only the one given
        // out at sign-up.
        assertEquals(app.getString(R.string.toktv_profile_action_password_set), change.getSupportActionBar().getTitle());
        ((EditText) change.findViewById(R.id.toktv_password1)).setText("secret12");
        ((EditText) change.findViewById(R.id.toktv_password2)).setText("secret12");
        change.findViewById(R.id.toktv_action_done).performClick();
        TestServers.await(change::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertFalse(UserSession.getPasswordState().needsPasswordSetup());

        logout();

        // Same address again: the server reports a conflict and the password form appears.
        EmailLoginActivity login = openEmailLogin(email);
        login.findViewById(R.id.toktv_action_register).performClick();
        TestServers.await(() -> app.getString(R.string.toktv_login_alert_registration_msg_conflict)
                .equals(ShadowToast.getTextOfLatestToast()));
        // On a conflict, no privacy screen is started.
        assertNull(shadowOf(login).peekNextStartedActivityForResult());

        // Clears earlier alerts so that awaitAlert only sees the refusal.
        ShadowAlertDialog.reset();
        ((EditText) login.findViewById(R.id.toktv_password)).setText("wrong-password");
        login.findViewById(R.id.toktv_action_login).performClick();
        AlertDialog refused = awaitAlert();
        assertEquals(app.getString(R.string.toktv_login_alert_login_failure_msg),
                shadowOf(refused).getMessage().toString());
        // readable on the white dialog: the button is drawn in the theme colour
        assertEquals(app.getColor(R.color.toktv_theme_color), refused.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the refusal clears the password field, and the screen stays open and signed
        // out.
        TestServers.await(() -> ((EditText) login.findViewById(R.id.toktv_password)).getText().length() == 0);
        assertFalse(UserSession.isLoggedIn());
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.toktv_password)).setText("secret12");
        login.findViewById(R.id.toktv_action_login).performClick();
        TestServers.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserSession.isLoggedIn());
        assertEquals(jid, UserSession.getCurrentUser().getJid());
    }

    @Test
    public void forgotPasswordShowsTheServersAnswer() throws Exception {
        String email = TestServers.newEmail("bea");
        // Registers and signs in straight away; the username is the local part of the returned
        // jid.
        String username = TestServers.registerAndLogin(app, email).split("@")[0];
        logout();

        ShadowAlertDialog.reset();
        EmailLoginActivity known = openEmailLogin(email);
        known.findViewById(R.id.toktv_forgot_password).performClick();
        assertEquals(app.getString(R.string.toktv_login_alert_password_reset_success),
                shadowOf(awaitAlert()).getMessage().toString());
        // The server holds a reset record for that username that mentions the address.
        assertTrue(TestServers.serverRecord("sdk_password_resets", username).contains(email));

        ShadowAlertDialog.reset();
        // A fresh, unregistered address gets the failure message.
        EmailLoginActivity unknown = openEmailLogin(TestServers.newEmail("nobody"));
        unknown.findViewById(R.id.toktv_forgot_password).performClick();
        assertEquals(app.getString(R.string.toktv_login_alert_password_reset_failure),
                shadowOf(awaitAlert()).getMessage().toString());
    }

    @Test
    public void facebookSignInRegistersOrSignsInTheTokensUser() throws Exception {
        // Both rounds use the same token. The first round registers the account and the second
        // signs into it, so both end with the same jid.
        for (int round = 0; round < 2; round++) {
            // The second argument is the set of declined permissions; null declines none.
            LoginManager.setNextLogin("fb-token-ann", null);
            FacebookLoginActivity activity = Robolectric.buildActivity(FacebookLoginActivity.class).setup().get();
            TestServers.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            acceptPrivacy(activity);
            TestServers.await(activity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertTrue(UserSession.isLoggedIn());
            assertEquals("fb_100001@" + TestServers.XMPP_DOMAIN, UserSession.getCurrentUser().getJid());
            logout();
        }
        // Both rounds lead to one server account, which stores the Facebook user's name.
        String details = TestServers.serverRecord("account_details", "fb_100001");
        assertNotNull(details);
        assertTrue(details.contains("Ann Facebook"));
    }

    @Test
    public void facebookTokenTheServerDoesNotKnowEndsWithAnError() {
        // The server rejects this token after the privacy screen, so the flow ends with the
        // general error toast and no session.
        LoginManager.setNextLogin("fb-token-stolen", null);
        FacebookLoginActivity activity = Robolectric.buildActivity(FacebookLoginActivity.class).setup().get();
        TestServers.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        acceptPrivacy(activity);
        TestServers.await(activity::isFinishing);
        assertEquals(app.getString(R.string.toktv_toast_general_error), ShadowToast.getTextOfLatestToast());
        assertFalse(UserSession.isLoggedIn());

        // Declining the e-mail permission ends the sign-in before any server request.
        LoginManager.setNextLogin("fb-token-ann", java.util.Collections.singleton("email"));
        FacebookLoginActivity declined = Robolectric.buildActivity(FacebookLoginActivity.class).setup().get();
        TestServers.await(declined::isFinishing);
        // No privacy screen is started when the e-mail permission is declined.
        assertNull(shadowOf(declined).peekNextStartedActivityForResult());
        assertFalse(UserSession.isLoggedIn());
    }
}
