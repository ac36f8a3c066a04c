/*
 * Keeps one XMPP link to the SDK's server and offers asynchronous requests over it. Most public
 * methods wrap their work in an Op, and submit queues it on the single-thread executor; the result
 * or exception is then posted to the main-thread Handler. login builds a connection and wires
 * roster and connection listeners in setupSession, then authenticates. afterLogin copies the
 * roster into UserManager and sends the push token and location. Components keep the link up
 * through register and unregister, status changes reach listeners through setStatus, and a static
 * connection hook passes incoming call and group-photo stanzas from the live connection to
 * ConferenceManager and BitmapLoader.
 */
package tv.tok.xmpp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.SubscribeListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.util.XmppStringUtils;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.tok.AppConfig;
import tv.tok.session.UserSession;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;
import tv.tok.xmpp.model.NotificationSettings;
import tv.tok.xmpp.model.UserSearchResult;
import tv.tok.xmpp.registrationemail.EmailRegistrationResult;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;
import tv.tok.xmpp.registrationfacebook.FacebookRegistrationResult;

/**
 * The SDK's link to its server over XMPP (Smack). Accounts, friends (roster), presence and the
 * server's own requests (namespaces in SdkIq). Every request runs on one background thread; every
 * callback runs on the main thread.
 *
 * Settings (AppConfig.getPreferences): "xmpp.host", "xmpp.port", "xmpp.domain", and "xmpp.muc" for
 * the group chat service (default "conference." + domain).
 */
public class TokTvClient {

    /**
     * Result and error handler for one request: T is the result type (null for Void) and E the
     * error type. submit always uses Exception as E; only registerEmail uses the narrower
     * RegistrationEmailException.
     */
    public interface RequestCallback<T, E extends Exception> {
        void onSuccess(T result);

        void onError(E error);
    }

    /**
     * Only setStatus changes the value. CONNECTING is set while login runs, CONNECTED after
     * authentication (including the automatic reconnect), and DISCONNECTED whenever
     * closeConnection runs or the current connection closes.
     */
    public enum ConnectionStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Called through mainHandler, once for each actual change of status, and once more at
     * registration when notifyNow is true.
     */
    public interface ConnectionStatusListener {
        void onConnectionStatusChanged(ConnectionStatus connectionStatus);
    }

    /**
     * Resource part passed at login, so the full address is localpart@domain/sdk.
     */
    private static final String RESOURCE = "sdk";
    /**
     * Delay between the last holder leaving and the idle disconnect: 60 * 1000 = 60 000 ms.
     */
    private static final long IDLE_DISCONNECT_MS = 60 * 1000L;
    private static final String TAG = "TokTvClient";

    /**
     * Volatile because the static stanza listeners read it on Smack's threads to find the client
     * whose connection is live.
     */
    private static volatile TokTvClient instance;

    static {
        // Registers SdkIq.Provider for the element "query" in each SdkIq namespace, so that server
        // answers parse as SdkIq; answerOf falls back to an empty SdkIq when an answer parses as
        // some other IQ.
        for (String ns : SdkIq.NAMESPACES) {
            ProviderManager.addIQProvider("query", ns, new SdkIq.Provider());
        }
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so login, closeConnection and every request run one at a time in FIFO
     * order. A request that waits for its 15 s reply timeout delays everything queued behind it,
     * and fetchProfilesThenSync depends on this ordering.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final SecureRandom random = new SecureRandom();
    /**
     * Components that want the link up. As a set, a component registered twice is removed by one
     * unregister call; all access is synchronized on the set itself.
     */
    private final Set<Object> holders = new LinkedHashSet<>();
    private final List<ConnectionStatusListener> statusListeners = new ArrayList<>();
    /**
     * Assigned only after a successful login and nulled first by closeConnection. The listeners
     * compare against it so that events from an older or half-open connection are ignored.
     */
    private volatile XMPPTCPConnection connection;
    private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    /**
     * Once true, submit refuses new work and reports IllegalStateException to the callback.
     */
    private volatile boolean shutdown;
    /**
     * Runs on the main thread after the idle delay. It checks holders again because a component
     * may have registered in the meantime; register also removes this callback.
     */
    private final Runnable idleDisconnect = new Runnable() {
        @Override
        public void run() {
            synchronized (holders) {
                if (!holders.isEmpty()) {
                    return;
                }
            }
            disconnect();
        }
    };

    public TokTvClient(Context context) {
        // Keeps the application context where one exists, because the client outlives the
        // component that creates it; it falls back to the given context when getApplicationContext
        // returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static TokTvClient getInstance() {
        return instance;
    }

    /**
     * Swaps the singleton and shuts down the previous client unless it is the same object. Passing
     * null therefore shuts the current client down and leaves none.
     */
    public static void setInstance(TokTvClient client) {
        TokTvClient previous = instance;
        instance = client;
        if (previous != null && previous != client) {
            previous.shutdown();
        }
    }

    /* --- settings --- */

    public static String getDomain(Context context) {
        return AppConfig.getXmppDomain(context);
    }

    public static String getMucDomain(Context context) {
        // The group chat service domain. Unless "xmpp.muc" is set, a domain d gives "conference."
        // + d.
        return AppConfig.getPreferences(context).getString("xmpp.muc", "conference." + getDomain(context));
    }

    /**
     * The live Smack connection, or null while signed out; for the chat and call layers.
     */
    public XMPPTCPConnection getConnection() {
        return connection;
    }

    public ConnectionStatus getConnectionStatus() {
        return status;
    }

    public boolean isAuthenticated() {
        // Reads the volatile field once, so a concurrent closeConnection cannot null it between
        // the null check and the call.
        XMPPTCPConnection c = connection;
        return c != null && c.isAuthenticated();
    }

    /* --- components that keep the link up --- */

    public void register(Object component) {
        // Whether to reconnect is decided under the holders lock. The pending idle disconnect is
        // cancelled in every case, and the stored session is resumed only when the link is down,
        // an account exists and no sign-in is already running. The null callback means a failure
        // there is not reported here.
        boolean reconnect;
        synchronized (holders) {
            holders.add(component);
            reconnect = status == ConnectionStatus.DISCONNECTED;
        }
        mainHandler.removeCallbacks(idleDisconnect);
        if (reconnect && UserSession.isRegistered() && !UserSession.isLoggingIn()) {
            UserSession.resume(context, null);
        }
    }

    public void unregister(Object component) {
        boolean empty;
        synchronized (holders) {
            // True only when this call really removed the component and left the set empty.
            // Unregistering an unknown component, or one that has already left, schedules nothing.
            empty = holders.remove(component) && holders.isEmpty();
        }
        if (empty) {
            // Removing the callback before posting keeps a single pending timer, so the 60 s
            // countdown restarts from the most recent departure.
            mainHandler.removeCallbacks(idleDisconnect);
            mainHandler.postDelayed(idleDisconnect, IDLE_DISCONNECT_MS);
        }
    }

    /**
     * Called by ConnectivityReceiver: with the network back and a component waiting, the stored
     * session signs in again.
     */
    public void onNetworkAvailable(boolean available) {
        boolean wanted;
        synchronized (holders) {
            wanted = !holders.isEmpty();
        }
        // A false argument does nothing; the link is not closed when the network is lost. The
        // Smack connection listener reports that loss.
        if (available && wanted && status == ConnectionStatus.DISCONNECTED && UserSession.isRegistered()
                && !UserSession.isLoggingIn()) {
            UserSession.resume(context, null);
        }
    }

    /**
     * A listener already present is not added twice. With notifyNow, the status read at this
     * moment is posted, which can differ from the status current when the post runs.
     */
    public void addConnectionStatusListener(final ConnectionStatusListener listener, boolean notifyNow) {
        synchronized (statusListeners) {
            if (!statusListeners.contains(listener)) {
                statusListeners.add(listener);
            }
        }
        if (notifyNow) {
            final ConnectionStatus current = status;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectionStatusChanged(current);
                }
            });
        }
    }

    public void removeConnectionStatusListener(ConnectionStatusListener listener) {
        synchronized (statusListeners) {
            statusListeners.remove(listener);
        }
    }

    /**
     * An unchanged status returns early, so listeners never see the same value twice in a row.
     * CONNECTING reports progress 0.5; CONNECTED reports 1 and then notifyConnected.
     */
    private void setStatus(final ConnectionStatus newStatus) {
        if (status == newStatus) {
            return;
        }
        status = newStatus;
        if (newStatus == ConnectionStatus.CONNECTING) {
            XmppConnection.notifyProgress(0.5f);
        } else if (newStatus == ConnectionStatus.CONNECTED) {
            XmppConnection.notifyProgress(1f);
            XmppConnection.notifyConnected();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ConnectionStatusListener> copy;
                synchronized (statusListeners) {
                    // Listeners run on a copy taken under the lock, so a listener may add or
                    // remove listeners during its own callback.
                    copy = new ArrayList<>(statusListeners);
                }
                for (ConnectionStatusListener l : copy) {
                    l.onConnectionStatusChanged(newStatus);
                }
            }
        });
    }

    /* --- sign-in --- */

    /**
     * Opens the link and authenticates. A wrong password ends in onError with a
     * SASLErrorException.
     */
    public void login(final String jid, final String password, final RequestCallback<Void, Exception> callback) {
        // Replaces any existing link, because closeConnection runs first. The new connection
        // reaches the field only after connect and login both succeed, so authenticated() refuses
        // requests until then and listener events from a failed attempt are ignored. afterLogin
        // runs before the Op returns, so by the time onSuccess runs the roster is already copied
        // into UserManager.
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                closeConnection();
                setStatus(ConnectionStatus.CONNECTING);
                XMPPTCPConnection c = newConnection();
                setupSession(c);
                try {
                    c.connect();
                    // Only the localpart of jid is used; the domain comes from the settings. For
                    // example, "user@host" signs in as "user" on getDomain.
                    c.login(XmppStringUtils.parseLocalpart(jid), password, Resourcepart.from(RESOURCE));
                } catch (Exception e) {
                    // The failed connection is closed here because the field never held it. Its
                    // connectionClosed event is ignored, so the status is set explicitly before
                    // the exception goes to onError.
                    c.disconnect();
                    setStatus(ConnectionStatus.DISCONNECTED);
                    throw e;
                }
                connection = c;
                setStatus(ConnectionStatus.CONNECTED);
                afterLogin();
                return null;
            }
        }, callback);
    }

    public void disconnect() {
        // Queued behind pending operations and does not cancel them; it does not go through
        // submit, so it has no callback.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeConnection();
            }
        });
    }

    /**
     * Closes the link and runs the callback on the main thread once it is closed.
     */
    public void logout(final Runnable done) {
        // done is posted only after closeConnection has run on the executor, so the status is
        // already DISCONNECTED when it runs.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeConnection();
                if (done != null) {
                    mainHandler.post(done);
                }
            }
        });
    }

    /**
     * Cancels the idle timer and queues a last close. executor.shutdown lets tasks already queued,
     * including that close, finish, while the flag makes submit refuse new work.
     */
    private void shutdown() {
        shutdown = true;
        mainHandler.removeCallbacks(idleDisconnect);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeConnection();
            }
        });
        executor.shutdown();
    }

    /**
     * Clears the field before disconnecting, so the connectionClosed listener sees connection != c
     * and stays silent; the status is set here instead. It always ends DISCONNECTED, even when no
     * connection existed, and a failed disconnect is only logged.
     */
    private void closeConnection() {
        XMPPTCPConnection c = connection;
        connection = null;
        if (c != null) {
            try {
                c.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "disconnect failed", e);
            }
        }
        setStatus(ConnectionStatus.DISCONNECTED);
    }

    private XMPPTCPConnection newConnection() throws Exception {
        // Host, port and domain come from AppConfig on every call, so changed settings apply to
        // the next connection. InetAddress.getByName may do a DNS lookup, which is why this only
        // runs on the executor.
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(getDomain(context))
                .setHostAddress(InetAddress.getByName(AppConfig.getXmppHost(context)))
                .setPort(AppConfig.getXmppPort(context))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setConnectTimeout(15000)
                .build();
        XMPPTCPConnection c = new XMPPTCPConnection(config);
        // Requests wait at most 15 s for a reply before Smack throws.
        c.setReplyTimeout(15000);
        return c;
    }

    private void setupSession(final XMPPTCPConnection c) {
        final Roster roster = Roster.getInstanceFor(c);
        // Manual mode hands each incoming subscription request to the listener below, which
        // approves it and subscribes back when not already subscribed, so a friend request from
        // another user becomes mutual without user action.
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        roster.addSubscribeListener(new SubscribeListener() {
            @Override
            public SubscribeAnswer processSubscribe(Jid from, Presence subscribeRequest) {
                return SubscribeAnswer.ApproveAndAlsoRequestIfRequired;
            }
        });
        roster.addRosterListener(new RosterListener() {
            @Override
            public void entriesAdded(Collection<Jid> addresses) {
                // New and changed entries go through fetchProfilesThenSync, so UserManager gets
                // name and picture before the friend status. Smack calls this on its own thread,
                // and the work moves to the executor.
                fetchProfilesThenSync(roster, addresses);
            }

            @Override
            public void entriesUpdated(Collection<Jid> addresses) {
                fetchProfilesThenSync(roster, addresses);
            }

            @Override
            public void entriesDeleted(Collection<Jid> addresses) {
                for (Jid jid : addresses) {
                    // Each removed address becomes a bare JID string, the key UserManager uses
                    // elsewhere in this class.
                    UserManager.removeFriend(context, jid.asBareJid().toString());
                }
            }

            @Override
            public void presenceChanged(Presence presence) {
                BareJid bare = presence.getFrom().asBareJid();
                // Only roster members update the online flag. roster.getPresence gives the
                // presence combined across the contact's resources, so one resource leaving does
                // not mark a contact offline while another is still available.
                if (roster.getEntry(bare) != null) {
                    UserManager.setOnline(context, bare.toString(), roster.getPresence(bare).isAvailable());
                }
            }
        });
        c.addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionClosed() {
                // Fires both for a requested close and a lost link, but only the current
                // connection changes the status; closeConnection has already nulled the field for
                // requested closes.
                if (connection == c) {
                    setStatus(ConnectionStatus.DISCONNECTED);
                }
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                if (connection == c) {
                    setStatus(ConnectionStatus.DISCONNECTED);
                }
            }

            @Override
            public void authenticated(XMPPConnection authenticated, boolean resumed) {
                // Also fires after ReconnectionManager signs back in, which moves the status from
                // DISCONNECTED back to CONNECTED.
                if (connection == c) {
                    setStatus(ConnectionStatus.CONNECTED);
                }
            }
        });
        ReconnectionManager.getInstanceFor(c).enableAutomaticReconnection();
    }

    /**
     * Writes roster entries into UserManager. both maps to BOTH; remove maps to NONE; a pending
     * subscription, from or to maps to TO; anything else maps to NONE. For example, type from in
     * group "bot" gives TO with bot true, and type none with nothing pending gives NONE. Addresses
     * no longer in the roster are skipped.
     */
    private void syncEntries(Roster roster, Collection<Jid> addresses) {
        for (Jid jid : addresses) {
            RosterEntry entry = roster.getEntry(jid.asBareJid());
            if (entry == null) {
                continue;
            }
            boolean bot = false;
            boolean permanent = false;
            for (RosterGroup group : entry.getGroups()) {
                // |= sets each flag if any of the entry's groups has that exact name; group order
                // does not matter.
                bot |= "bot".equals(group.getName());
                permanent |= "permanent".equals(group.getName());
            }
            RosterPacket.ItemType type = entry.getType();
            User.FriendStatus friendStatus;
            if (type == RosterPacket.ItemType.both) {
                friendStatus = User.FriendStatus.BOTH;
            } else if (type == RosterPacket.ItemType.remove) {
                friendStatus = User.FriendStatus.NONE;
            } else if (entry.isSubscriptionPending() || type == RosterPacket.ItemType.from
                    || type == RosterPacket.ItemType.to) {
                friendStatus = User.FriendStatus.TO;
            } else {
                friendStatus = User.FriendStatus.NONE;
            }
            String bare = entry.getJid().toString();
            UserManager.updateFriend(context, bare, entry.getName(), friendStatus, bot, permanent);
            UserManager.setOnline(context, bare, roster.getPresence(entry.getJid()).isAvailable());
        }
    }

    /**
     * Fetches the profiles, then syncs the entries, so that a new friend is announced with a name
     * and picture.
     */
    private void fetchProfilesThenSync(final Roster roster, final Collection<Jid> addresses) {
        // Each profile fetch is queued first and the sync after them. The executor is FIFO on one
        // thread, so the sync runs only after every fetch for these addresses has finished or
        // failed.
        for (Jid jid : addresses) {
            fetchProfile(jid.asBareJid().toString());
        }
        submit(new Op<Void>() {
            @Override
            public Void run() {
                syncEntries(roster, addresses);
                return null;
            }
        }, null);
    }

    /**
     * Runs on the executor right after connection is set. A roster that fails to load is only
     * logged, and whatever entries are present are still synced. The push token stored under
     * "toktv.gcm.device_token" and the location go out on every sign-in, and their failures are
     * logged without failing the login.
     */
    private void afterLogin() throws Exception {
        Roster roster = Roster.getInstanceFor(connection);
        try {
            roster.reloadAndWait();
        } catch (Exception e) {
            Log.w(TAG, "roster not loaded", e);
        }
        List<Jid> all = new ArrayList<>();
        for (RosterEntry entry : roster.getEntries()) {
            all.add(entry.getJid());
        }
        syncEntries(roster, all);
        String deviceToken = AppConfig.getDefaultPreferences(context).getString("toktv.gcm.device_token", null);
        if (deviceToken != null && !deviceToken.isEmpty()) {
            try {
                sendDeviceToken(deviceToken);
            } catch (Exception e) {
                Log.w(TAG, "device token not sent", e);
            }
        }
        try {
            sendLocation();
        } catch (Exception e) {
            Log.w(TAG, "location not sent", e);
        }
    }

    /* --- accounts --- */

    public void registerEmail(final String email, final String firstName, final String lastName,
                              final RequestCallback<EmailRegistrationResult, RegistrationEmailException> callback) {
        // Uses the executor directly instead of submit, so the error can be a
        // RegistrationEmailException and the shutdown flag is not checked. The account is created
        // over a separate unauthenticated connection, which finally always closes.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                XMPPTCPConnection c = null;
                try {
                    String address = email.trim().toLowerCase(Locale.US);
                    Localpart localpart = Localpart.fromUnescaped(address);
                    // The server-side password is 32 random hex characters from newSecret,
                    // returned in the result together with the JID.
                    String password = newSecret();
                    Map<String, String> attributes = new HashMap<>();
                    attributes.put("email", address);
                    attributes.put("name", displayName(firstName, lastName, address));
                    c = newConnection();
                    c.connect();
                    AccountManager accounts = AccountManager.getInstance(c);
                    accounts.sensitiveOperationOverInsecureConnection(true);
                    accounts.createAccount(localpart, password, attributes);
                    final EmailRegistrationResult result =
                            new EmailRegistrationResult(localpart + "@" + getDomain(context), password);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (Exception e) {
                    // conflict is true only for an XMPP error with condition conflict, which the
                    // server returns when the account already exists; any other failure, including
                    // connect errors, gives false.
                    boolean conflict = e instanceof XMPPException.XMPPErrorException
                            && ((XMPPException.XMPPErrorException) e).getStanzaError().getCondition()
                            == StanzaError.Condition.conflict;
                    final RegistrationEmailException error =
                            new RegistrationEmailException("e-mail registration failed", e, conflict);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                } finally {
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }
        });
    }

    public void registerFacebook(String accessToken, String privacy,
                                 final RequestCallback<FacebookRegistrationResult, Exception> callback) {
        // Facebook sign-up passes privacy and no name; registerIdentity passes a name and no
        // privacy.
        registerExternal("facebook", accessToken, privacy, null, callback);
    }

    /**
     * Signs up or in the user of an identity the host app hands over ("access_token" or "email"
     * provider): a known token or address signs back into its account.
     */
    public void registerIdentity(String provider, String token, String name,
                                 final RequestCallback<FacebookRegistrationResult, Exception> callback) {
        registerExternal(provider, token, null, name, callback);
    }

    /**
     * Sends an NS_EXTERNAL_LOGIN request over a fresh unauthenticated connection. The answer must
     * carry both a "jid" and a "registration-id" item, whose texts become the result; if either is
     * missing, IllegalStateException goes to onError.
     */
    private void registerExternal(final String provider, final String token, final String privacy, final String name,
                                  RequestCallback<FacebookRegistrationResult, Exception> callback) {
        submit(new Op<FacebookRegistrationResult>() {
            @Override
            public FacebookRegistrationResult run() throws Exception {
                SdkIq iq = new SdkIq(SdkIq.NS_EXTERNAL_LOGIN).attr("provider", provider).attr("token", token)
                        .attr("privacy", privacy).attr("name", name);
                SdkIq answer = anonymousRequest(iq);
                SdkIq.Item jid = answer.first("jid");
                SdkIq.Item secret = answer.first("registration-id");
                if (jid == null || secret == null) {
                    throw new IllegalStateException("incomplete answer");
                }
                return new FacebookRegistrationResult(jid.text, secret.text);
            }
        }, callback);
    }

    public void requestPasswordReset(final User user, RequestCallback<Void, Exception> callback) {
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                // Sent anonymously, so it works while signed out; an empty answer still counts as
                // success.
                anonymousRequest(new SdkIq(SdkIq.NS_PASSWORD_RESET).attr("username", user.getUsername()));
                return null;
            }
        }, callback);
    }

    /**
     * Records the privacy choices the user made at sign-up.
     */
    public void logEmailRegistration(final String privacyChoices, RequestCallback<Void, Exception> callback) {
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                // Unlike the external login, this needs a signed-in connection: request throws
                // NotLoggedInException otherwise.
                SdkIq iq = new SdkIq(SdkIq.NS_PRIVACY).attr("choices", privacyChoices);
                iq.setType(IQ.Type.set);
                request(iq);
                return null;
            }
        }, callback);
    }

    public void changePassword(final String password, RequestCallback<Void, Exception> callback) {
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                // Needs a signed-in connection. The password changes on the server only, and the
                // session stored on the device is not updated here.
                AccountManager accounts = AccountManager.getInstance(authenticated());
                accounts.sensitiveOperationOverInsecureConnection(true);
                accounts.changePassword(password);
                return null;
            }
        }, callback);
    }

    /* --- friends --- */

    public void findUser(final String email, RequestCallback<UserSearchResult, Exception> callback) {
        submit(new Op<UserSearchResult>() {
            @Override
            public UserSearchResult run() throws Exception {
                // The address is normalized as in registerEmail. No match gives an item_not_found
                // XMPPErrorException from search.
                return search("email", email.trim().toLowerCase(Locale.US));
            }
        }, callback);
    }

    /**
     * Looks the address up and, if it belongs to a user, sends that user a friend request.
     */
    public void addEmail(final String email, RequestCallback<Void, Exception> callback) {
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                // A failed search ends the Op before any roster change, so an unknown address
                // reaches onError and no friend request is sent.
                UserSearchResult found = search("email", email.trim().toLowerCase(Locale.US));
                requestFriendship(UserManager.getUser(context, found.getUsername()));
                return null;
            }
        }, callback);
    }

    public void sendFriendRequest(final User user, RequestCallback<Void, Exception> callback) {
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                requestFriendship(user);
                return null;
            }
        }, callback);
    }

    public void deleteFriend(final User user, RequestCallback<Void, Exception> callback) {
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                // A missing roster entry is not an error. The local friend is removed in every
                // case, and removing an entry also triggers entriesDeleted, which removes the
                // friend again.
                Roster roster = Roster.getInstanceFor(authenticated());
                RosterEntry entry = roster.getEntry(JidCreate.bareFrom(user.getJid()));
                if (entry != null) {
                    roster.removeEntry(entry);
                }
                UserManager.removeFriend(context, user.getJid());
                return null;
            }
        }, callback);
    }

    /**
     * Sends the e-mail addresses of the phone's contacts; the server answers with the ones that
     * belong to users, which are stored locally.
     */
    public void syncContacts() {
        // Runs without a callback, so failures are only logged by submit. A contact list that is
        // empty or unreadable still sends a request with no email items. Each returned user gets
        // name and email but no picture.
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                SdkIq iq = new SdkIq(SdkIq.NS_CONTACTS);
                iq.setType(IQ.Type.set);
                for (String email : readContactEmails()) {
                    iq.add("email").text = email;
                }
                SdkIq answer = request(iq);
                for (SdkIq.Item item : answer.all("user")) {
                    User user = UserManager.getUser(context, item.get("username"));
                    UserManager.updateProfile(context, user.getJid(), item.get("name"), item.get("email"), null);
                }
                return null;
            }
        }, null);
    }

    public void fetchProfile(final String jid) {
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                // The profile lookup uses the localpart only; a username with no match throws and
                // leaves UserManager unchanged.
                String username = XmppStringUtils.parseLocalpart(jid);
                UserSearchResult found = search("username", username);
                byte[] picture = null;
                try {
                    VCard vCard = VCardManager.getInstanceFor(authenticated()).loadVCard(JidCreate.entityBareFrom(jid));
                    // A server error on the vCard, such as a user without one, is swallowed and
                    // the profile is stored with a null picture. Other failures end the Op and are
                    // logged.
                    picture = vCard.getAvatar();
                } catch (XMPPException.XMPPErrorException ignored) {
                }
                UserManager.updateProfile(context, jid, found.getName(), found.getEmail(), picture);
                return null;
            }
        }, null);
    }

    public void setAvatar(final byte[] picture, RequestCallback<Void, Exception> callback) {
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                VCardManager vCards = VCardManager.getInstanceFor(authenticated());
                VCard vCard;
                try {
                    // An error on loading the own vCard starts a new empty one, so the first
                    // avatar can be saved even when none exists. The bytes are declared as
                    // image/jpeg whatever they contain.
                    vCard = vCards.loadVCard();
                } catch (XMPPException.XMPPErrorException e) {
                    vCard = new VCard();
                }
                vCard.setAvatar(picture, "image/jpeg");
                vCards.saveVCard(vCard);
                return null;
            }
        }, callback);
    }

    /* --- group chats --- */

    /**
     * Creates (or joins) the room of the given id and answers with its occupants.
     */
    public void createGroupChat(final String uid, RequestCallback<Collection<MUCUser>, Exception> callback) {
        submit(new Op<Collection<MUCUser>>() {
            @Override
            public Collection<MUCUser> run() throws Exception {
                XMPPTCPConnection c = authenticated();
                EntityBareJid room = JidCreate.entityBareFrom(uid.contains("@") ? uid : uid + "@" + getMucDomain(context));
                MultiUserChat muc = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(room);
                if (!muc.isJoined()) {
                    MultiUserChat.MucCreateConfigFormHandle handle =
                            muc.createOrJoin(Resourcepart.from(c.getUser().getLocalpart().toString()));
                    if (handle != null) {
                        handle.makeInstant();
                    }
                }
                List<MUCUser> members = new ArrayList<>();
                for (EntityFullJid occupantJid : muc.getOccupants()) {
                    // An occupant can be missing from the occupant map by the time it is read, so
                    // it is skipped. The real JID is null when the room hides it.
                    Occupant occupant = muc.getOccupant(occupantJid);
                    if (occupant == null) {
                        continue;
                    }
                    Jid real = occupant.getJid();
                    members.add(new MUCUser(real != null ? real.asBareJid().toString() : null,
                            occupant.getNick() != null ? occupant.getNick().toString() : null,
                            occupant.getAffiliation() != null ? occupant.getAffiliation().name() : null,
                            occupant.getRole() != null ? occupant.getRole().name() : null));
                }
                return members;
            }
        }, callback);
    }

    /* --- settings on the server --- */

    public void getNotificationSettings(RequestCallback<NotificationSettings, Exception> callback) {
        submit(new Op<NotificationSettings>() {
            @Override
            public NotificationSettings run() throws Exception {
                SdkIq answer = request(new SdkIq(SdkIq.NS_NOTIFICATIONS));
                List<NotificationSettings.Entry> entries = new ArrayList<>();
                for (SdkIq.Item item : answer.all("setting")) {
                    // Only the exact text "true" counts as enabled; a missing or differently
                    // written attribute gives false.
                    entries.add(new NotificationSettings.Entry(item.get("key"), item.get("label"),
                            "true".equals(item.get("enabled"))));
                }
                return new NotificationSettings(entries.toArray(new NotificationSettings.Entry[0]));
            }
        }, callback);
    }

    public void setNotificationSettings(final Map<String, Boolean> settings, RequestCallback<Void, Exception> callback) {
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                SdkIq iq = new SdkIq(SdkIq.NS_NOTIFICATIONS);
                iq.setType(IQ.Type.set);
                for (Map.Entry<String, Boolean> e : settings.entrySet()) {
                    // A null value is sent as false, because only Boolean.TRUE passes the equals
                    // test.
                    iq.add("setting").attr("key", e.getKey()).attr("enabled", Boolean.TRUE.equals(e.getValue()));
                }
                request(iq);
                return null;
            }
        }, callback);
    }

    /**
     * Sends the push token now if signed in; otherwise it goes out at the next sign-in.
     */
    public void registerDeviceToken(final String deviceToken, RequestCallback<Void, Exception> callback) {
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                // When signed out this throws NotLoggedInException, which goes to onError. This
                // method does not store the token; afterLogin sends only the token found under
                // "toktv.gcm.device_token".
                authenticated();
                sendDeviceToken(deviceToken);
                return null;
            }
        }, callback);
    }

    private void sendDeviceToken(String deviceToken) throws Exception {
        SdkIq iq = new SdkIq(SdkIq.NS_DEVICE_TOKEN);
        iq.setType(IQ.Type.set);
        iq.add("token").attr("platform", "android").text = deviceToken;
        request(iq);
    }

    /**
     * Sends the last known position, unless the user opted out or no position is known. It is also
     * sent at each sign-in.
     */
    public void updateLocation() {
        // The opt-out is checked before queueing, and sendLocation checks it again in case it
        // changed while the Op waited.
        if (AppConfig.geolocationOptOut) {
            return;
        }
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                sendLocation();
                return null;
            }
        }, null);
    }

    private void sendLocation() throws Exception {
        Location location = lastKnownLocation();
        // No permission, no provider or no fix means nothing is sent, and this is not an error.
        if (location == null || AppConfig.geolocationOptOut) {
            return;
        }
        // Latitude, longitude, accuracy in metres and fix time in epoch milliseconds, as Location
        // reports them.
        SdkIq iq = new SdkIq(SdkIq.NS_LOCATION).attr("lat", location.getLatitude())
                .attr("lon", location.getLongitude()).attr("accuracy", location.getAccuracy())
                .attr("time", location.getTime());
        iq.setType(IQ.Type.set);
        request(iq);
    }

    public void requestServiceToken(final String serviceId, final boolean refresh, RequestCallback<String, Exception> callback) {
        submit(new Op<String>() {
            @Override
            public String run() throws Exception {
                SdkIq answer = request(new SdkIq(SdkIq.NS_SERVICE_TOKEN).attr("service", serviceId)
                        .attr("refresh", refresh ? "true" : null));
                SdkIq.Item token = answer.first("token");
                // An answer without a token item, or with an empty one, becomes an
                // IllegalStateException.
                if (token == null || token.text == null) {
                    throw new IllegalStateException("no token in answer");
                }
                return token.text;
            }
        }, callback);
    }

    public void revokeServiceToken(final String serviceId, RequestCallback<Void, Exception> callback) {
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                // The same namespace as the token request; the action attribute and set type mark
                // it as a revocation.
                SdkIq iq = new SdkIq(SdkIq.NS_SERVICE_TOKEN).attr("service", serviceId).attr("action", "revoke");
                iq.setType(IQ.Type.set);
                request(iq);
                return null;
            }
        }, callback);
    }

    /**
     * Sends name/value pairs; a null value removes the variable on the server.
     */
    public void setCustomVariables(final Map<String, String> variables, RequestCallback<Void, Exception> callback) {
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                SdkIq iq = new SdkIq(SdkIq.NS_VARIABLES);
                iq.setType(IQ.Type.set);
                for (Map.Entry<String, String> e : variables.entrySet()) {
                    // Every map entry becomes one variable element; a null value is passed through
                    // as null.
                    iq.add("variable").attr("name", e.getKey()).attr("value", e.getValue());
                }
                request(iq);
                return null;
            }
        }, callback);
    }

    public void logAdvertisingEvent(final LogAdvertisingEvent event, final String data, RequestCallback<Void, Exception> callback) {
        submit(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                SdkIq iq = new SdkIq(SdkIq.NS_AD_LOG).attr("event", event.getId());
                iq.setType(IQ.Type.set);
                // data is optional; without it the request has only the event attribute.
                if (data != null) {
                    iq.add("data").text = data;
                }
                request(iq);
                return null;
            }
        }, callback);
    }

    /* --- internals --- */

    private interface Op<T> {
        /**
         * Runs on the executor thread; any exception it throws is logged and passed to onError.
         */
        T run() throws Exception;
    }

    /**
     * The only entry point that checks shutdown. A null callback makes the request
     * fire-and-forget, with failures only logged. A successful Op posts onSuccess with its result
     * (null for Void); an exception posts onError with that same exception.
     */
    private <T> void submit(final Op<T> op, final RequestCallback<T, Exception> callback) {
        if (shutdown) {
            if (callback != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(new IllegalStateException("client shut down"));
                    }
                });
            }
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = op.run();
                    if (callback != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(result);
                            }
                        });
                    }
                } catch (final Exception e) {
                    Log.w(TAG, "request failed", e);
                    if (callback != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e);
                            }
                        });
                    }
                }
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private XMPPTCPConnection authenticated() throws SmackException.NotLoggedInException {
        XMPPTCPConnection c = connection;
        // Throws when signed out or while login is still running, because connection is set only
        // after authentication.
        if (c == null || !c.isAuthenticated()) {
            throw new SmackException.NotLoggedInException();
        }
        return c;
    }

    private SdkIq request(SdkIq iq) throws Exception {
        XMPPTCPConnection c = authenticated();
        // Every SDK request goes to the server's own domain. sendIqRequestAndWaitForResponse
        // blocks up to the 15 s reply timeout and throws on an error answer or on timeout.
        iq.setTo(JidCreate.domainBareFrom(getDomain(context)));
        return answerOf(iq, c.sendIqRequestAndWaitForResponse(iq));
    }

    private static SdkIq answerOf(SdkIq request, IQ answer) {
        // An answer that did not parse as SdkIq, such as a result without a query child, is
        // replaced by a new SdkIq in the request's namespace, so callers never get null.
        return answer instanceof SdkIq ? (SdkIq) answer : new SdkIq(request.getChildElementNamespace());
    }

    /**
     * Always a set, sent over a new connection that connects but never logs in, for requests made
     * before there is an account. The collector matches the reply by stanza id; nextResultOrThrow
     * throws on an error answer or timeout, and the connection closes in every case.
     */
    private SdkIq anonymousRequest(SdkIq iq) throws Exception {
        iq.setType(IQ.Type.set);
        iq.setTo(JidCreate.domainBareFrom(getDomain(context)));
        XMPPTCPConnection c = newConnection();
        try {
            c.connect();
            IQ answer = c.createStanzaCollectorAndSend(new StanzaIdFilter(iq.getStanzaId()), iq).nextResultOrThrow();
            return answerOf(iq, answer);
        } finally {
            c.disconnect();
        }
    }

    private UserSearchResult search(String key, String value) throws Exception {
        SdkIq answer = request(new SdkIq(SdkIq.NS_USER_SEARCH).attr(key, value));
        SdkIq.Item user = answer.first("user");
        if (user == null || user.get("username") == null) {
            // The item_not_found error is built locally, so callers handle "no such user" the same
            // way as a server error.
            throw new XMPPException.XMPPErrorException(null,
                    StanzaError.getBuilder(StanzaError.Condition.item_not_found).build());
        }
        return new UserSearchResult(user.get("username"), user.get("name"), user.get("email"));
    }

    private void requestFriendship(User user) throws Exception {
        Roster roster = Roster.getInstanceFor(authenticated());
        BareJid jid = JidCreate.bareFrom(user.getJid());
        // Adds the roster item and sends a subscription request. The local status becomes TO at
        // once so that a pending request shows, but BOTH is kept when the user is already a mutual
        // friend.
        roster.createItemAndRequestSubscription(jid, user.getName(), null);
        if (user.getFriendStatus() != User.FriendStatus.BOTH) {
            UserManager.updateFriend(context, user.getJid(), user.getName(), User.FriendStatus.TO, user.isBot(),
                    user.hasCapability(User.Capability.PERMANENT));
        }
    }

    /**
     * 16 bytes from SecureRandom, each formatted as two lowercase hex digits, give a 32-character
     * string. %02x on a byte prints its unsigned value, so a negative byte still yields two
     * digits.
     */
    private String newSecret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    private static String displayName(String firstName, String lastName, String email) {
        StringBuilder sb = new StringBuilder();
        if (firstName != null && !firstName.trim().isEmpty()) {
            sb.append(firstName.trim());
        }
        if (lastName != null && !lastName.trim().isEmpty()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(lastName.trim());
        }
        if (sb.length() == 0) {
            int at = email.indexOf('@');
            sb.append(at > 0 ? email.substring(0, at) : email);
        }
        return sb.toString();
    }

    private List<String> readContactEmails() {
        List<String> emails = new ArrayList<>();
        // Without READ_CONTACTS the list is empty and syncContacts still sends its request.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return emails;
        }
        Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
        if (c == null) {
            return emails;
        }
        try {
            while (c.moveToNext()) {
                String address = c.getString(0);
                if (address != null && !address.trim().isEmpty()) {
                    // Addresses are trimmed and lower-cased like typed ones; duplicates across
                    // contacts are kept.
                    emails.add(address.trim().toLowerCase(Locale.US));
                }
            }
        } finally {
            c.close();
        }
        return emails;
    }

    private Location lastKnownLocation() {
        // Either fine or coarse permission is enough; with neither, no location is read.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            // Of the enabled providers, the fix with the latest getTime wins, whatever its
            // accuracy. A SecurityException, raised if permission is withdrawn meanwhile, gives
            // null.
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    /* --- call signals (conference.ConferenceManager) --- */

    /**
     * Invite, cancel, reject and busy travel as a call element in a normal message. Every connection
     * gets the listener; it only passes on what arrives on the signed-in SDK connection.
     */
    static final String CALL_ELEMENT = "call";
    static final String CALL_NAMESPACE = "urn:xmpp:toktv:call";
    /**
     * The server announces a new group photo (from its own domain) as a groupphoto element: the
     * picture's url, hasSound, sound and hasVibration. The picture is fetched into BitmapLoader.
     */
    static final String GROUP_PHOTO_ELEMENT = "groupphoto";
    static final String GROUP_PHOTO_NAMESPACE = "urn:xmpp:toktv:groupphoto";

    static {
        // Adds two listeners to every connection created in the process, including the short-lived
        // registration and anonymous ones. Each listener acts only when the stanza arrives on the
        // connection the current instance holds, so stanzas on other connections are dropped.
        org.jivesoftware.smack.XMPPConnectionRegistry.addConnectionCreationListener(new org.jivesoftware.smack.ConnectionCreationListener() {
            @Override
            public void connectionCreated(final XMPPConnection created) {
                created.addAsyncStanzaListener(new org.jivesoftware.smack.StanzaListener() {
                    @Override
                    public void processStanza(org.jivesoftware.smack.packet.Stanza stanza) {
                        TokTvClient client = instance;
                        // The extension filter already guarantees the call element. A sender is
                        // needed because ConferenceManager receives the sender's bare JID, and
                        // missing group or video attributes parse as false.
                        if (client == null || client.connection != created || stanza.getFrom() == null) {
                            return;
                        }
                        org.jivesoftware.smack.packet.StandardExtensionElement call =
                                (org.jivesoftware.smack.packet.StandardExtensionElement) stanza.getExtensionElement(CALL_ELEMENT, CALL_NAMESPACE);
                        tv.tok.conference.ConferenceManager.onSignal(client.context, stanza.getFrom().asBareJid().toString(),
                                call.getAttributeValue("action"), call.getAttributeValue("room"),
                                Boolean.parseBoolean(call.getAttributeValue("group")), Boolean.parseBoolean(call.getAttributeValue("video")));
                    }
                }, new org.jivesoftware.smack.filter.StanzaExtensionFilter(CALL_ELEMENT, CALL_NAMESPACE));
                created.addAsyncStanzaListener(new org.jivesoftware.smack.StanzaListener() {
                    @Override
                    public void processStanza(org.jivesoftware.smack.packet.Stanza stanza) {
                        TokTvClient client = instance;
                        // The sender must equal the server's domain exactly, so the same element
                        // sent by a user is ignored.
                        if (client == null || client.connection != created || !created.getXMPPServiceDomain().equals(stanza.getFrom())) {
                            return;
                        }
                        org.jivesoftware.smack.packet.StandardExtensionElement photo =
                                (org.jivesoftware.smack.packet.StandardExtensionElement) stanza.getExtensionElement(GROUP_PHOTO_ELEMENT, GROUP_PHOTO_NAMESPACE);
                        // The picture is downloaded on the listener thread, and try-with-resources
                        // closes the stream. An IOException is logged with the URL and nothing is
                        // stored.
                        try (java.io.InputStream picture = new java.net.URL(photo.getAttributeValue("url")).openStream()) {
                            tv.tok.util.BitmapLoader.setGroupPhoto(client.context, picture, Boolean.parseBoolean(photo.getAttributeValue("hasSound")),
                                    photo.getAttributeValue("sound"), Boolean.parseBoolean(photo.getAttributeValue("hasVibration")));
                        } catch (java.io.IOException e) {
                            Log.w(TAG, "group photo " + photo.getAttributeValue("url") + " not fetched", e);
                        }
                    }
                }, new org.jivesoftware.smack.filter.StanzaExtensionFilter(GROUP_PHOTO_ELEMENT, GROUP_PHOTO_NAMESPACE));
            }
        });
    }

    /**
     * Fire-and-forget on the executor, so it is ordered after pending requests. When signed out or
     * on failure it only logs, since there is no callback. group and video are sent as "true" or
     * "false", which the receiving listener reads back with parseBoolean.
     */
    public void sendConferenceSignal(final String to, final String action, final String room, final boolean group, final boolean video) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                XMPPTCPConnection c = connection;
                if (c == null || !c.isAuthenticated()) {
                    Log.w(TAG, "call signal " + action + " to " + to + " not sent: signed out");
                    return;
                }
                try {
                    org.jivesoftware.smack.packet.StandardExtensionElement call =
                            org.jivesoftware.smack.packet.StandardExtensionElement.builder(CALL_ELEMENT, CALL_NAMESPACE)
                                    .addAttribute("action", action)
                                    .addAttribute("room", room)
                                    .addAttribute("group", String.valueOf(group))
                                    .addAttribute("video", String.valueOf(video))
                                    .build();
                    // A normal-type message to the bare JID; an address that does not parse as an
                    // entity bare JID throws and is logged.
                    c.sendStanza(c.getStanzaFactory().buildMessageStanza()
                            .to(JidCreate.entityBareFrom(to))
                            .ofType(org.jivesoftware.smack.packet.Message.Type.normal)
                            .addExtension(call)
                            .build());
                } catch (Exception e) {
                    Log.w(TAG, "call signal " + action + " to " + to + " not sent", e);
                }
            }
        });
    }

    /* --- user search by part of a name or e-mail (Add Friends) --- */

    public void searchUsers(final String text, RequestCallback<List<UserSearchResult>, Exception> callback) {
        submit(new Op<List<UserSearchResult>>() {
            @Override
            public List<UserSearchResult> run() throws Exception {
                // Uses the same namespace as search, but with a "text" attribute. No match gives
                // an empty list rather than an error, and entries are returned as the server sends
                // them, even without a username.
                SdkIq answer = request(new SdkIq(SdkIq.NS_USER_SEARCH).attr("text", text));
                List<UserSearchResult> results = new ArrayList<>();
                for (SdkIq.Item user : answer.all("user")) {
                    results.add(new UserSearchResult(user.get("username"), user.get("name"), user.get("email")));
                }
                return results;
            }
        }, callback);
    }
}
