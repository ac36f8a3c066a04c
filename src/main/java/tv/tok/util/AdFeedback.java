package tv.tok.util;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

/**
 * The short vibration that goes with an ad or a new group photo appearing.
 */
public final class AdFeedback {

    private static final long[] PATTERN = {0, 150, 100, 150};

    private AdFeedback() {
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator())
            return;
        try {
            vibrator.vibrate(PATTERN, -1);
        } catch (SecurityException e) {
            Log.w("TokTv.AdFeedback", "no permission to vibrate", e);
        }
    }
}
