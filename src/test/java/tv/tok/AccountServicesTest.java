/*
 * Runs account-level SDK features under Robolectric against the test servers and checks what
 * reaches them: service tokens, host-supplied identities, device tokens, custom variables and
 * location. Each test initializes the SDK, calls public SDK entry points, then polls with
 * TestServers.await. It polls either until a callback has fired or until TestServers.serverRecord,
 * read by table name and username, shows the change. Because SDK state is static, listeners and
 * flags are set up before sign-in where the sign-in itself must carry them.
 */
package tv.tok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.tok.services.ServiceTokens;
import tv.tok.session.UserSession;
import tv.tok.variables.CustomVariables;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.model.NotificationSettings;

@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The SDK is initialized again before every test so its static state points at this test's
        // Application.
        TestServers.initSdk(app);
    }

    /** Records what a ServiceTokenCallback heard. */
    private static final class Outcome implements ServiceTokens.ServiceTokenCallback {
        /**
         * Entries are plain strings prefixed "token:", "cancel" or "error:", so each outcome can
         * be compared as one value.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onSuccess(String accessToken) {
            events.add("token:" + accessToken);
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }

        @Override
        public void onError(Exception e, String exportableDescription) {
            events.add("error:" + exportableDescription);
        }
    }

    /**
     * Blocks until the first callback arrives and returns only that first event; any later events
     * are ignored.
     */
    private static String request(String serviceId, boolean registeredOnly, boolean refresh) {
        Outcome outcome = new Outcome();
        ServiceTokens.requestToken(serviceId, registeredOnly, refresh, outcome);
        TestServers.await(() -> !outcome.events.isEmpty());
        return outcome.events.get(0);
    }

    @Test
    public void serviceTokensAreIssuedKeptRefreshedAndRevoked() throws Exception {
        // With no one signed in, registeredOnly true ends in cancel, while false ends in an error
        // described as "no user signed in".
        assertEquals("cancel", request("stats", true, false));
        assertEquals("error:no user signed in", request("stats", false, false));

        // registerAndLogin returns a JID; the part before @ is the username that server records
        // are keyed by.
        String username = TestServers.registerAndLogin(app, TestServers.newEmail("eve")).split("@")[0];
        String token = request("stats", true, false);
        assertTrue(token.startsWith("token:"));
        // A second request without refresh returns the same token, so the token is kept between
        // calls.
        assertEquals(token, request("stats", true, false));
        // substring(6) removes the six-character "token:" prefix to leave the raw token that the
        // server stores.
        assertTrue(TestServers.serverRecord("sdk_service_tokens", username).contains(token.substring(6)));

        String refreshed = request("stats", true, true);
        assertNotEquals(token, refreshed);

        // Revocation is given no callback, so the test polls the server instead. String.valueOf
        // turns a removed (null) record into "null", which never contains the token.
        ServiceTokens.revokeToken("stats", null);
        TestServers.await(() -> !String.valueOf(TestServers.serverRecord("sdk_service_tokens", username))
                .contains(refreshed.substring(6)));

        assertEquals("error:unknown service", request("no-such-service", true, false));
    }

    @Test
    public void hostIdentitySignsInOnceAndClearingItSignsOut() throws Exception {
        LoginStateManager manager = LoginStateManager.getInstance();
        final List<String> events = new ArrayList<>();
        LoginStateManager.LoginStateListener listener = new LoginStateManager.LoginStateListener() {
            @Override
            public void onLoggedIn() {
                events.add("in");
            }

            @Override
            public void onLoggedOut() {
                events.add("out");
            }
        };
        manager.addListener(listener);
        try {
            // newEmail makes the host token unique, so the first setIdentity creates a fresh
            // account.
            String token = "host-token-" + TestServers.newEmail("x");
            manager.setIdentity("access_token", token, "Fay", "Smith");
            // isRegistering turns true inside setIdentity itself, before the asynchronous sign-in
            // completes.
            assertTrue(manager.isRegistering());
            TestServers.await(UserSession::isLoggedIn);
            assertFalse(manager.isRegistering());
            String jid = UserSession.getCurrentUser().getJid();
            assertTrue(TestServers.serverRecord("account_details", jid.split("@")[0]).contains("Fay Smith"));

            // Supplying the same identity again must leave the user on the same JID rather than
            // create a second account.
            manager.setIdentity("access_token", token, "Fay", "Smith");
            TestServers.await(() -> !manager.isRegistering());
            assertEquals(jid, UserSession.getCurrentUser().getJid());

            manager.clearIdentity("access_token");
            TestServers.await(() -> !UserSession.isLoggedIn() && events.contains("out"));
            // Clearing the identity signs the user out and also leaves no registration behind.
            assertFalse(UserSession.isRegistered());

            // Null first and last names still sign back into the account tied to the token.
            manager.setIdentity("access_token", token, null, null);
            TestServers.await(UserSession::isLoggedIn);
            assertEquals(jid, UserSession.getCurrentUser().getJid());
            // The repeated setIdentity while signed in produced no extra event: one "in" per
            // sign-in and one "out" for the clear.
            assertEquals("[in, out, in]", events.toString());
        } finally {
            // The manager is a singleton, so the listener is removed even on failure to keep it
            // from hearing later tests.
            manager.removeListener(listener);
        }
    }

    @Test
    public void deviceTokenAndCustomVariablesReachTheServer() throws Exception {
        // Both values are set before sign-in so the sign-in itself is what sends them to the
        // server.
        CustomVariables.set(app, "team", "blue");
        // commit writes synchronously, so the token is in preferences before registerAndLogin
        // reads it.
        AppConfig.getDefaultPreferences(app).edit().putString("toktv.gcm.device_token", "push-123").commit();
        String username = TestServers.registerAndLogin(app, TestServers.newEmail("gus")).split("@")[0];

        // String.valueOf covers records that are still null before the first upload.
        TestServers.await(() -> String.valueOf(TestServers.serverRecord("sdk_device_tokens", username)).contains("push-123")
                && String.valueOf(TestServers.serverRecord("sdk_custom_variables", username)).contains("blue"));

        TokTvClient.getInstance().registerDeviceToken("push-456", null);
        // Setting the value to null removes the variable, and the server record must then lose
        // "blue".
        CustomVariables.set(app, "team", null);
        TestServers.await(() -> TestServers.serverRecord("sdk_device_tokens", username).contains("push-456")
                && !String.valueOf(TestServers.serverRecord("sdk_custom_variables", username)).contains("blue"));
        assertNotNull(UserSession.getCurrentUser());
    }

    @Test
    public void locationIsSentOnlyWhileOptedIn() throws Exception {
        // Permission is granted and a fix is simulated, so only the opt-out flag decides whether a
        // location is sent.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.07);
        here.setLongitude(7.69);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        // The opt-out is a static flag and is set before sign-in, so no location goes out during
        // login either.
        AppConfig.geolocationOptOut = true;
        String username = TestServers.registerAndLogin(app, TestServers.newEmail("kim")).split("@")[0];
        TokTvClient.getInstance().updateLocation();
        // Requests run in order: once a later one is answered, an earlier one would have been too.
        final List<Object> answered = new ArrayList<>();
        TokTvClient.getInstance().getNotificationSettings(new TokTvClient.RequestCallback<NotificationSettings, Exception>() {
            @Override
            public void onSuccess(NotificationSettings result) {
                answered.add(result);
            }

            @Override
            public void onError(Exception error) {
                answered.add(error);
            }
        });
        // Success and error both count; only the fact that an answer came back matters.
        TestServers.await(() -> !answered.isEmpty());
        assertEquals(null, TestServers.serverRecord("sdk_locations", username));

        AppConfig.geolocationOptOut = false;
        TokTvClient.getInstance().updateLocation();
        // 45.07 is the simulated latitude, so this waits for the fix sent once the user is opted
        // in.
        TestServers.await(() -> String.valueOf(TestServers.serverRecord("sdk_locations", username)).contains("45.07"));
    }
}
