/*
 * Keeps the announced JIDs in a static set guarded by the class lock. init should run first
 * because it loads the stored set through FriendCache; without init, check still works but nothing
 * is saved.
 */
package tv.tok.friends;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import tv.tok.user.User;

/**
 * Lets a new friend be announced once: check answers true the first time for a user, false after.
 */
public class FriendCheck {
    private static final Set<String> announced = new HashSet<>();
    private static Context appContext;

    private FriendCheck() {
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        announced.clear();
        announced.addAll(FriendCache.load(appContext));
    }

    public static synchronized boolean check(User user) {
        // Set.add returns false for a JID already present, so a repeat user gets false, as does a
        // null user.
        if (user == null || !announced.add(user.getJid())) {
            return false;
        }
        if (appContext != null) {
            // The whole set is written on each new entry, so the stored copy matches memory after
            // every true answer.
            FriendCache.save(appContext, announced);
        }
        return true;
    }

    static synchronized void forget() {
        announced.clear();
    }
}
