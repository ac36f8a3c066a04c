package tv.tok;

/**
 * Receives the SDK's screen views and events, as sent to its own tracker.
 */
public interface TokTvAnalyticsEventsReceiver {
    void onScreenView(String screenName);

    void onEvent(String category, String action, String label, Long value);
}
