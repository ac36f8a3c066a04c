/*
 * Stores the set of announced friend JIDs in private shared preferences so FriendCheck can reload
 * it after a restart; clear also empties FriendCheck's in-memory copy.
 */
package tv.tok.friends;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The friends already announced on screen, kept across restarts.
 */
public class FriendCache {
    private static final String PREFS = "toktv_friend_cache";
    private static final String KEY = "announced";

    private FriendCache() {
    }

    static Set<String> load(Context context) {
        // The result is copied into a new HashSet so the caller can change it without altering the
        // set the preferences returned; a missing key yields an empty set.
        return new HashSet<>(prefs(context).getStringSet(KEY, new HashSet<String>()));
    }

    static void save(Context context, Set<String> jids) {
        prefs(context).edit().putStringSet(KEY, new HashSet<>(jids)).apply();
    }

    public static void clear(Context context) {
        prefs(context).edit().remove(KEY).apply();
        // Without this call, FriendCheck would keep answering false for users whose stored record
        // was just removed, until the next init.
        FriendCheck.forget();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
