/*
 * Keeps each variable's value under "value." plus its name in private SharedPreferences, and marks
 * it with a "pending." key. flush sends every pending pair through TokTvClient while a user is
 * logged in. On success it clears a mark only when the stored value still equals the value sent,
 * so a change made during the request stays pending. init registers, once, a UserSession listener
 * that flushes on each user change. Every method that reads or writes the preferences holds the
 * class lock.
 */
package tv.tok.variables;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import tv.tok.session.UserSession;
import tv.tok.user.User;
import tv.tok.xmpp.TokTvClient;

/**
 * Name/value pairs the host app attaches to its user. They are kept on the device and sent to the
 * server; changes made while signed out go out at the next sign-in.
 */
public class CustomVariables {
    private static final String PREFS = "toktv_custom_variables";
    private static final String PENDING_PREFIX = "pending.";
    private static final String VALUE_PREFIX = "value.";

    private static Context appContext;
    /**
     * Keeps repeated init calls from registering a second session listener.
     */
    private static boolean listening;

    private CustomVariables() {
    }

    public static synchronized void init(Context context) {
        // The application context outlives activities; the given context is used if it has none.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!listening) {
            listening = true;
            UserSession.addListener(new UserSession.UserListener() {
                @Override
                public void onUserChanged(User user) {
                    flush();
                }

                @Override
                public void onUserCleared() {
                }
            }, false);
        }
    }

    public static synchronized void set(Context context, String name, String value) {
        // Null and empty names are ignored.
        if (name == null || name.isEmpty()) {
            return;
        }
        // set works without an earlier init by initialising from the given context.
        if (appContext == null) {
            init(context);
        }
        SharedPreferences.Editor editor = prefs().edit();
        // A null value removes the stored value but still marks the name pending, so flush sends
        // the name with a null value.
        if (value == null) {
            editor.remove(VALUE_PREFIX + name);
        } else {
            editor.putString(VALUE_PREFIX + name, value);
        }
        editor.putBoolean(PENDING_PREFIX + name, true);
        editor.apply();
        flush();
    }

    public static synchronized String get(String name) {
        // Returns null before init, since there are no preferences to read yet.
        return appContext == null ? null : prefs().getString(VALUE_PREFIX + name, null);
    }

    private static synchronized void flush() {
        TokTvClient client = TokTvClient.getInstance();
        // Returns early without touching the marks, so pending changes wait for the next login or
        // set.
        if (appContext == null || client == null || !UserSession.isLoggedIn()) {
            return;
        }
        SharedPreferences prefs = prefs();
        final Map<String, String> pending = new HashMap<>();
        // A missing value (a removed variable) is put in the map as null.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(PENDING_PREFIX)) {
                String name = key.substring(PENDING_PREFIX.length());
                pending.put(name, prefs.getString(VALUE_PREFIX + name, null));
            }
        }
        if (pending.isEmpty()) {
            return;
        }
        // The callback may come on another thread, so the success handler takes the class lock
        // before editing.
        client.setCustomVariables(pending, new TokTvClient.RequestCallback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                synchronized (CustomVariables.class) {
                    SharedPreferences current = prefs();
                    SharedPreferences.Editor editor = current.edit();
                    for (Map.Entry<String, String> sent : pending.entrySet()) {
                        String now = current.getString(VALUE_PREFIX + sent.getKey(), null);
                        // Null-safe comparison. If "b" was sent but the user set "c" meanwhile,
                        // the mark stays and "c" goes out at the next flush.
                        if (now == null ? sent.getValue() == null : now.equals(sent.getValue())) {
                            editor.remove(PENDING_PREFIX + sent.getKey());
                        }
                    }
                    editor.apply();
                }
            }

            @Override
            public void onError(Exception error) {
            }
        });
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
