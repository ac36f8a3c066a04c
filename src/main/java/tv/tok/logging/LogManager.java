package tv.tok.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The SDK's log level, read from the "toktv_logging" preferences ("level", an android.util.Log
 * priority; INFO when unset).
 */
public class LogManager {
    private static volatile int level = Log.INFO;

    private LogManager() {
    }

    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("toktv_logging", Context.MODE_PRIVATE);
        level = prefs.getInt("level", Log.INFO);
    }

    public static boolean isLoggable(int priority) {
        return priority >= level;
    }
}
