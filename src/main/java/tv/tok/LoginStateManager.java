package tv.tok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.tok.session.PasswordState;
import tv.tok.session.UserSession;
import tv.tok.user.User;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.registrationfacebook.FacebookRegistrationResult;

/**
 * Sign-in state for the host app: identities handed in through TokTv.setUserIdentity, the stored
 * session resumed when a host activity attaches, and logout. Listeners run on the main thread.
 */
public class LoginStateManager {

    public static class LoginStateListener {
        public void onLoggedIn() {
        }

        public void onLoggedOut() {
        }

        public void onLoginStateChecked() {
        }
    }

    private static final String PROVIDER_EMAIL = "email";
    private static final String PROVIDER_FACEBOOK = "facebook";

    private static LoginStateManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<LoginStateListener> listeners = new ArrayList<>();
    private WeakReference<Activity> attached = new WeakReference<>(null);
    private Class<? extends Activity> lastActivityClass;
    private volatile boolean registering;

    private LoginStateManager() {
        UserSession.addListener(new UserSession.UserListener() {
            @Override
            public void onUserChanged(User user) {
                fireLoggedIn();
            }

            @Override
            public void onUserCleared() {
                fireLoggedOut();
            }
        }, false);
    }

    public static synchronized LoginStateManager getInstance() {
        if (instance == null) {
            instance = new LoginStateManager();
        }
        return instance;
    }

    public void addListener(LoginStateListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(LoginStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public boolean isRegistering() {
        return registering || UserSession.isLoggingIn();
    }

    public boolean isLoginComplete() {
        return UserSession.isLoggedIn();
    }

    /**
     * Remembers the host activity (for getCallIntent) and, when asked, resumes the stored session.
     */
    public void attach(Activity activity, boolean resumeSession) {
        attached = new WeakReference<>(activity);
        lastActivityClass = activity.getClass();
        if (resumeSession && UserSession.isRegistered() && !UserSession.isLoggedIn() && !isRegistering()
                && TokTvClient.getInstance() != null) {
            UserSession.resume(activity, new CheckedListener());
        }
    }

    public void detach(Activity activity) {
        if (attached.get() == activity) {
            attached = new WeakReference<>(null);
        }
    }

    /**
     * An intent that brings back the host activity last attached, where the overlay handles the
     * "toktv.action" extras; null when no host activity is known.
     */
    public Intent getCallIntent() {
        Context context = AppConfig.appContext;
        Activity activity = attached.get();
        if (context == null && activity != null) {
            context = activity.getApplicationContext();
        }
        if (context == null) {
            return null;
        }
        if (lastActivityClass != null) {
            return new Intent(context, lastActivityClass);
        }
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public void logout(final Runnable callback) {
        Context context = AppConfig.appContext;
        UserSession.logout(context, new UserSession.LogoutCallback() {
            @Override
            public void callback() {
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Signs in the user the host app names. The same identity twice is a no-op; another identity
     * replaces the current session.
     */
    public void setIdentity(final String provider, final String token, final String firstName, final String lastName) {
        final Context context = AppConfig.appContext;
        final SharedPreferences prefs = AppConfig.getPreferences(context);
        if (UserSession.isRegistered() && provider.equals(UserSession.getProvider())
                && token.equals(prefs.getString("identity." + provider, null))) {
            if (!UserSession.isLoggedIn() && !isRegistering()) {
                UserSession.resume(context, new CheckedListener());
            } else {
                fireChecked();
            }
            return;
        }
        registering = true;
        final Runnable register = new Runnable() {
            @Override
            public void run() {
                prefs.edit().putString("identity." + provider, token).apply();
                TokTvClient.RequestCallback<FacebookRegistrationResult, Exception> callback =
                        new TokTvClient.RequestCallback<FacebookRegistrationResult, Exception>() {
                            @Override
                            public void onSuccess(FacebookRegistrationResult result) {
                                login(context, new PasswordState(result.getJid(), result.getRegistrationId(), null,
                                        true, PROVIDER_EMAIL.equals(provider)), provider);
                            }

                            @Override
                            public void onError(Exception error) {
                                failed();
                            }
                        };
                if (PROVIDER_FACEBOOK.equals(provider)) {
                    TokTvClient.getInstance().registerFacebook(token, null, callback);
                } else {
                    TokTvClient.getInstance().registerIdentity(provider, token, join(firstName, lastName), callback);
                }
            }
        };
        if (UserSession.isRegistered() || UserSession.isLoggedIn()) {
            UserSession.logout(context, new UserSession.LogoutCallback() {
                @Override
                public void callback() {
                    register.run();
                }
            });
        } else {
            register.run();
        }
    }

    public void clearIdentity(String provider) {
        Context context = AppConfig.appContext;
        AppConfig.getPreferences(context).edit().remove("identity." + provider).apply();
        if (provider.equals(UserSession.getProvider())) {
            logout(null);
        }
    }

    private void login(Context context, PasswordState state, String provider) {
        UserSession.login(context, state, provider, new CheckedListener());
        registering = false;
    }

    private void failed() {
        registering = false;
        fireChecked();
    }

    private static String join(String firstName, String lastName) {
        String name = ((firstName == null ? "" : firstName.trim()) + " " + (lastName == null ? "" : lastName.trim())).trim();
        return name.isEmpty() ? null : name;
    }

    private final class CheckedListener implements UserSession.LoginListener {
        @Override
        public void onLoginSuccess() {
            done();
        }

        @Override
        public void onLoginRejected() {
            done();
        }

        @Override
        public void onLoginError(Exception error) {
            done();
        }

        private void done() {
            registering = false;
            fireChecked();
        }
    }

    private List<LoginStateListener> snapshot() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    private void fireLoggedIn() {
        for (LoginStateListener l : snapshot()) {
            l.onLoggedIn();
        }
    }

    private void fireLoggedOut() {
        for (LoginStateListener l : snapshot()) {
            l.onLoggedOut();
        }
    }

    private void fireChecked() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateListener l : snapshot()) {
                    l.onLoginStateChecked();
                }
            }
        });
    }
}
