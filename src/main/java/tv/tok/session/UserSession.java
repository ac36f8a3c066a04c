/*
 * Keeps the session state in static volatile fields mirrored to shared preferences under session.*
 * keys. initialize reloads the stored credentials and picks the matching user without marking it
 * logged in. login or resume then authenticates through TokTvClient; on success it stores the
 * credentials, sets the current user, flips loggedIn and tells the UserListeners. logout clears
 * preferences and fields at once but tells listeners only after the client has logged out, and
 * updatePassword changes the password on the server before rewriting the stored credentials.
 */
package tv.tok.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.jivesoftware.smack.sasl.SASLErrorException;

import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;

/**
 * The signed-in user: stored credentials, login and logout, password change. Listeners run on the
 * main thread.
 */
public class UserSession {

    public interface LoginListener {
        void onLoginSuccess();

        void onLoginRejected();

        void onLoginError(Exception error);
    }

    public interface LogoutCallback {
        void callback();
    }

    public interface ResultListener {
        void onSuccess();

        void onError(Exception e);
    }

    public interface UserListener {
        void onUserChanged(User user);

        void onUserCleared();
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own lock; notifications iterate over a copy, so listeners may add or remove
     * themselves meanwhile.
     */
    private static final List<UserListener> listeners = new ArrayList<>();

    /**
     * Set by initialize; the methods that take a context work with their own application context
     * instead.
     */
    private static Context appContext;
    private static volatile PasswordState passwordState;
    private static volatile String provider;
    private static volatile User currentUser;
    private static volatile boolean loggedIn;
    /**
     * True from the start of login until its callback runs, whatever the outcome.
     */
    private static volatile boolean loggingIn;

    private UserSession() {
    }

    /**
     * Loads the stored credentials; the link itself is opened later (LoginStateManager.attach).
     */
    public static void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Every initialize starts signed out, even with stored credentials: currentUser may be set
        // below while isLoggedIn stays false until a login succeeds.
        loggedIn = false;
        loggingIn = false;
        currentUser = null;
        SharedPreferences prefs = AppConfig.getPreferences(appContext);
        String jid = prefs.getString("session.jid", null);
        String password = prefs.getString("session.password", null);
        if (jid != null && password != null) {
            passwordState = new PasswordState(jid, password, prefs.getString("session.secret", null),
                    prefs.getBoolean("session.justRegistered", false), prefs.getBoolean("session.emailAccount", true));
            provider = prefs.getString("session.provider", null);
            currentUser = UserManager.getUser(appContext, jid);
            UserManager.setSessionCredentials(currentUser, password, passwordState.getSecret());
        } else {
            passwordState = null;
            provider = null;
        }
    }

    public static boolean isRegistered() {
        return passwordState != null;
    }

    public static boolean isLoggedIn() {
        return loggedIn && currentUser != null;
    }

    public static boolean isLoggingIn() {
        return loggingIn;
    }

    /**
     * VFC rooms are open to signed-in users.
     */
    public static boolean isVfcEnabled() {
        return isLoggedIn();
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static PasswordState getPasswordState() {
        return passwordState;
    }

    /**
     * The identity provider the stored credentials came from ("email", "facebook", "access_token").
     */
    public static String getProvider() {
        return provider;
    }

    public static void storeCredentials(Context context, PasswordState state, String identityProvider) {
        // Memory is updated at once; the preferences are written asynchronously by apply.
        passwordState = state;
        provider = identityProvider;
        SharedPreferences.Editor editor = AppConfig.getPreferences(context).edit();
        editor.putString("session.jid", state.getJid());
        editor.putString("session.password", state.getPassword());
        editor.putString("session.secret", state.getSecret());
        editor.putBoolean("session.justRegistered", state.isJustRegistered());
        editor.putBoolean("session.emailAccount", state.isEmailAccount());
        editor.putString("session.provider", identityProvider);
        editor.apply();
    }

    private static void clearCredentials(Context context) {
        passwordState = null;
        provider = null;
        SharedPreferences.Editor editor = AppConfig.getPreferences(context).edit();
        editor.remove("session.jid");
        editor.remove("session.password");
        editor.remove("session.secret");
        editor.remove("session.justRegistered");
        editor.remove("session.emailAccount");
        editor.remove("session.provider");
        editor.apply();
    }

    /**
     * Signs in with the given credentials; on success they become the stored ones.
     */
    public static void login(Context context, final PasswordState state, final LoginListener listener) {
        // Picks the provider from the account kind: an email account gives email, and any other
        // gives facebook.
        login(context, state, state.isEmailAccount() ? "email" : "facebook", listener);
    }

    public static void login(Context context, final PasswordState state, final String identityProvider,
                             final LoginListener listener) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Set before the network call, so isLoggingIn is true while the call is in flight.
        loggingIn = true;
        TokTvClient.getInstance().login(state.getJid(), state.getPassword(), new TokTvClient.RequestCallback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                loggingIn = false;
                // Order matters: credentials are stored and loggedIn is set before listeners are
                // told, so a listener that checks isLoggedIn or getPasswordState sees the new
                // session.
                storeCredentials(app, state, identityProvider);
                User user = UserManager.getUser(app, state.getJid());
                UserManager.setSessionCredentials(user, state.getPassword(), state.getSecret());
                currentUser = user;
                loggedIn = true;
                notifyChanged(user);
                TokTvClient.getInstance().fetchProfile(user.getJid());
                if (listener != null) {
                    listener.onLoginSuccess();
                }
            }

            @Override
            public void onError(Exception error) {
                loggingIn = false;
                loggedIn = false;
                if (listener == null) {
                    return;
                }
                // A SASL failure means the server refused these credentials and is reported as a
                // rejection; transport and other errors go to onLoginError. The stored credentials
                // are left as they were in both cases.
                if (error instanceof SASLErrorException) {
                    listener.onLoginRejected();
                } else {
                    listener.onLoginError(error);
                }
            }
        });
    }

    /**
     * Signs in again with the stored credentials, if any.
     */
    public static void resume(Context context, LoginListener listener) {
        PasswordState state = passwordState;
        // With nothing stored or no client, this returns without calling the listener at all.
        if (state == null || TokTvClient.getInstance() == null) {
            return;
        }
        // Uses the stored provider, which may differ from what the three-argument login would
        // derive from the account kind.
        login(context, state, provider, listener);
    }

    public static void logout(Context context, final LogoutCallback callback) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Credentials and fields are cleared before the client logout, so isRegistered and
        // isLoggedIn turn false at once, while listeners hear onUserCleared only after done runs.
        clearCredentials(app);
        loggedIn = false;
        final User user = currentUser;
        currentUser = null;
        if (user != null) {
            UserManager.setSessionCredentials(user, null, null);
        }
        UserManager.clearFriends(app);
        Runnable done = new Runnable() {
            @Override
            public void run() {
                notifyCleared();
                if (callback != null) {
                    callback.callback();
                }
            }
        };
        TokTvClient client = TokTvClient.getInstance();
        if (client != null) {
            // Without a client, done is posted to the main thread instead of running inline.
            client.logout(done);
        } else {
            mainHandler.post(done);
        }
    }

    /**
     * Changes the password on the server, then stores it with the given flags.
     */
    public static void updatePassword(Context context, final String password, final boolean justRegistered,
                                      final boolean emailAccount, final ResultListener listener) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final PasswordState old = passwordState;
        // Needs both stored credentials and a live session; otherwise the listener gets an
        // IllegalStateException on the main thread.
        if (old == null || !isLoggedIn()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new IllegalStateException("not logged in"));
                }
            });
            return;
        }
        TokTvClient.getInstance().changePassword(password, new TokTvClient.RequestCallback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                // Keeps the jid and secret of the credentials seen at call time and takes the new
                // password and both flags; for example, passing justRegistered false makes
                // needsPasswordSetup false from then on.
                PasswordState state = new PasswordState(old.getJid(), password, old.getSecret(), justRegistered, emailAccount);
                // provider is read when the reply arrives, so the stored provider is kept.
                storeCredentials(app, state, provider);
                if (currentUser != null) {
                    UserManager.setSessionCredentials(currentUser, password, old.getSecret());
                }
                listener.onSuccess();
            }

            @Override
            public void onError(Exception error) {
                listener.onError(error);
            }
        });
    }

    public static void addListener(final UserListener listener, boolean notifyNow) {
        synchronized (listeners) {
            // Adding the same listener twice keeps only one entry.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        // The immediate call runs on the caller's thread, outside the lock, and gives
        // onUserCleared whenever isLoggedIn is false.
        if (notifyNow) {
            final User user = isLoggedIn() ? currentUser : null;
            if (user != null) {
                listener.onUserChanged(user);
            } else {
                listener.onUserCleared();
            }
        }
    }

    public static void removeListener(UserListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private static List<UserListener> snapshot() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    private static void notifyChanged(User user) {
        for (UserListener l : snapshot()) {
            l.onUserChanged(user);
        }
    }

    private static void notifyCleared() {
        for (UserListener l : snapshot()) {
            l.onUserCleared();
        }
    }
}
