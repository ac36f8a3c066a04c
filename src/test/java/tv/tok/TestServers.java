package tv.tok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import tv.tok.chat.ChatManager;
import tv.tok.example.ExampleApplication;
import tv.tok.friends.FriendCheck;
import tv.tok.session.PasswordState;
import tv.tok.session.UserSession;
import tv.tok.stubs.HttpStub;
import tv.tok.stubs.JanusStub;
import tv.tok.user.UserManager;
import tv.tok.variables.CustomVariables;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.registrationemail.EmailRegistrationResult;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;

/**
 * For tests: the stand-in servers and an SDK pointed at them. The XMPP server is the one
 * stubs/with-servers.sh started ($SDK_XMPP_PORT, $SDK_PROSODY_RUN), or, without it, one started
 * here for this JVM (stopped when the JVM exits).
 */
public final class TestServers {
    public static final String XMPP_DOMAIN = "localhost";

    private static int xmppPort;
    private static String prosodyRun;
    private static final AtomicInteger counter = new AtomicInteger();

    private TestServers() {
    }

    /**
     * A plain XMPP client connected to the stand-in with a new account (password "secret", an
     * e-mail made from the username, and the given name when there is one); the caller logs in.
     */
    public static XMPPTCPConnection plainAccount(String username, String name) throws Exception {
        XMPPTCPConnection connection = plainConnection();
        AccountManager accounts = AccountManager.getInstance(connection);
        accounts.sensitiveOperationOverInsecureConnection(true);
        Map<String, String> attributes = new HashMap<>();
        if (name != null) {
            attributes.put("name", name);
            attributes.put("email", username + "@example.com");
        }
        accounts.createAccount(Localpart.from(username), "secret", attributes);
        return connection;
    }

    /** A plain XMPP client connected to the stand-in, not signed in. */
    public static XMPPTCPConnection plainConnection() throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(XMPP_DOMAIN)
                .setHostAddress(InetAddress.getByName("127.0.0.1"))
                .setPort(xmppPort())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .build());
        connection.connect();
        return connection;
    }

    public static synchronized int xmppPort() {
        if (xmppPort == 0) {
            String port = System.getenv("SDK_XMPP_PORT");
            if (port != null && !port.isEmpty()) {
                xmppPort = Integer.parseInt(port);
                prosodyRun = System.getenv("SDK_PROSODY_RUN");
            } else {
                startProsody();
            }
        }
        return xmppPort;
    }

    private static void startProsody() {
        try {
            Process p = new ProcessBuilder("bash", "stubs/prosody/prosody.sh", "start").redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder all = new StringBuilder();
            for (String line; (line = out.readLine()) != null; ) {
                all.append(line).append('\n');
                if (line.startsWith("SDK_XMPP_PORT=")) {
                    xmppPort = Integer.parseInt(line.substring("SDK_XMPP_PORT=".length()).trim());
                } else if (line.startsWith("SDK_PROSODY_RUN=")) {
                    prosodyRun = line.substring("SDK_PROSODY_RUN=".length()).trim();
                }
            }
            if (p.waitFor() != 0 || xmppPort == 0) {
                throw new IllegalStateException("prosody did not start:\n" + all);
            }
            final String run = prosodyRun;
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ProcessBuilder stop = new ProcessBuilder("bash", "stubs/prosody/prosody.sh", "stop");
                        stop.environment().put("SDK_PROSODY_RUN", run);
                        stop.start().waitFor();
                    } catch (Exception ignored) {
                    }
                }
            }));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Points the example host's SDK at the stand-ins on 127.0.0.1 before its start: tracking hits
     * to http's /collect, the sound list (http.serveSounds) at its /sounds.json, chat uploads and
     * the host's group photos to http, calls to janus (when there is one).
     */
    public static void pointAtStandIns(ExampleApplication app, HttpStub http, JanusStub janus) {
        http.acceptUploads("/upload");
        http.acceptGroupPhotos("/groupphoto");
        app.groupPhotoServerUrl = http.url("/groupphoto");
        AppConfig.getPreferences(app).edit()
                .putString("xmpp.host", "127.0.0.1")
                .putInt("xmpp.port", xmppPort())
                .putString("xmpp.domain", XMPP_DOMAIN)
                .putBoolean("ntp.enabled", false)
                .putString("ntp.host", "127.0.0.1")
                .putString("pw.endpointUrl", http.url("/collect"))
                .putString("sounds.url", http.url("/sounds.json"))
                .putString("chat.upload.url", http.url("/upload"))
                .putString("conference.url", janus != null ? janus.getUrl() : null)
                .commit();
    }

    /** Signs the SDK's user out, if one is signed in, and waits until that is done. */
    public static void logout(Application app) {
        if (UserSession.isLoggedIn()) {
            boolean[] done = {false};
            UserSession.logout(app, () -> done[0] = true);
            await(() -> done[0]);
        }
    }

    /**
     * Points the SDK's settings at the stand-ins and starts its account layer the way
     * TokTv.onApplicationCreate does (a fresh client each time, as each test has a fresh app).
     */
    public static void initSdk(Application app) {
        if (System.getenv("SDK_TEST_LOG") != null) {
            ShadowLog.stream = System.out;
        }
        // a room or chat sync still running for the previous test's client would reopen the old app's stores
        for (Thread sync : Thread.getAllStackTraces().keySet()) {
            if (sync.getName().equals("TOK.tv-RoomSync") || sync.getName().equals("TOK.tv-ChatSync")) {
                try {
                    sync.join(20000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        AppConfig.appContext = app;
        AppConfig.geolocationOptOut = false;
        AppConfig.getPreferences(app).edit()
                .putString("xmpp.host", "127.0.0.1")
                .putInt("xmpp.port", xmppPort())
                .putString("xmpp.domain", XMPP_DOMAIN)
                .commit();
        CustomVariables.init(app);
        UserManager.init(app);
        UserSession.initialize(app);
        FriendCheck.init(app);
        TokTvClient.setInstance(new TokTvClient(app));
        // the chat stores move to this app now, before a sign-in that a previous test's client also hears
        ChatManager.getRooms(app);
    }

    /**
     * Runs the main looper until the condition holds (background answers are posted to it).
     */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached in 20 s");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the receiver registered for this action was registered as not exported. */
    public static boolean registeredNotExported(Application app, String action) {
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(action)) {
                return (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0;
            }
        }
        return false;
    }

    public static String newEmail(String name) {
        return name + "." + Long.toString(System.currentTimeMillis(), 36) + counter.incrementAndGet() + "@example.com";
    }

    /**
     * Registers an e-mail account on the server and signs it in; returns its jid.
     */
    public static String registerAndLogin(Context context, String email) {
        final AtomicReference<Object> outcome = new AtomicReference<>();
        TokTvClient.getInstance().registerEmail(email, null, null,
                new TokTvClient.RequestCallback<EmailRegistrationResult, RegistrationEmailException>() {
                    @Override
                    public void onSuccess(EmailRegistrationResult result) {
                        outcome.set(result);
                    }

                    @Override
                    public void onError(RegistrationEmailException error) {
                        outcome.set(error);
                    }
                });
        await(() -> outcome.get() != null);
        if (!(outcome.get() instanceof EmailRegistrationResult)) {
            throw new AssertionError("registration failed", (Throwable) outcome.get());
        }
        EmailRegistrationResult result = (EmailRegistrationResult) outcome.get();
        UserSession.login(context, new PasswordState(result.getJid(), result.getRegistrationId(), null, true, true), null);
        await(UserSession::isLoggedIn);
        return result.getJid();
    }

    /**
     * What the server stored for a user in one of its stores (prosody's data file, Lua text), or
     * null if nothing.
     */
    public static String serverRecord(String store, String username) throws Exception {
        xmppPort();
        File file = new File(prosodyRun, "data/" + encode(XMPP_DOMAIN) + "/" + store + "/" + encode(username) + ".dat");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static String encode(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (Character.isLetterOrDigit(c) && c < 128) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "%%%02x", (int) c));
            }
        }
        return sb.toString();
    }
}
