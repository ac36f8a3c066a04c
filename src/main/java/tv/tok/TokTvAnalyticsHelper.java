package tv.tok;

import android.content.Context;

import tv.tok.tracking.Event;
import tv.tok.tracking.ScreenView;
import tv.tok.tracking.Tracker;

/**
 * Sends screen views and events to the SDK's tracker; nothing is sent before Tracker.initialize.
 */
public class TokTvAnalyticsHelper {

    public static void trackSDKInit(Context context) {
        trackEvent(context, "SDK", "Init", AppConfig.sdkVersion, null);
    }

    public static void trackScreenView(Context context, String screenName) {
        Tracker tracker = Tracker.getInstance();
        if (tracker != null) {
            tracker.track(new ScreenView(screenName));
        }
        TokTvAnalyticsEventsReceiver receiver = TokTv.getAnalyticsEventsReceiver();
        if (receiver != null) {
            receiver.onScreenView(screenName);
        }
    }

    public static void trackEvent(Context context, String category, String action, String label, Long value) {
        trackEvent(context, category, action, label, value, true);
    }

    /**
     * An event without a value (ad display, click and close); the host app hears it only when
     * notifyApp is set.
     */
    public static void trackEvent(Context context, String category, String action, String label, boolean notifyApp) {
        trackEvent(context, category, action, label, null, notifyApp);
    }

    private static void trackEvent(Context context, String category, String action, String label, Long value, boolean notifyApp) {
        Tracker tracker = Tracker.getInstance();
        if (tracker != null) {
            tracker.track(new Event(category, action, label, value));
        }
        TokTvAnalyticsEventsReceiver receiver = TokTv.getAnalyticsEventsReceiver();
        if (notifyApp && receiver != null) {
            receiver.onEvent(category, action, label, value);
        }
    }
}
