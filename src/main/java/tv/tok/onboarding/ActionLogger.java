/*
 * Keeps one counter per Type in private shared preferences, keyed by the enum name; log increments
 * and stores it, and getCount reads it, returning zero when the type was never logged.
 */
package tv.tok.onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Counts the user's first-use actions, per action type, across restarts.
 */
public class ActionLogger {
    private static final String PREFS = "toktv_actions";

    public enum Type {
        CAROUSEL_SOUND_PLAY
    }

    public static void log(Context context, Type type) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The key is the constant's name, so renaming an enum constant starts its count again from
        // zero.
        int count = prefs.getInt(type.name(), 0) + 1;
        prefs.edit().putInt(type.name(), count).apply();
        Log.d("TokTv.ActionLogger", type.name() + " #" + count);
    }

    public static int getCount(Context context, Type type) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(type.name(), 0);
    }
}
