/*
 * Both logging calls funnel into send, which hands the event and a string payload to the
 * TokTvClient singleton. Success is ignored and failures are only logged. While no client exists,
 * events are dropped with a warning.
 */
package tv.tok.analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

import tv.tok.AppConfig;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

/**
 * Sends advertising events (sponsored sounds, banners, video ads, bot links and images) to the
 * server's ad log: the ad's id, or the event's properties as a JSON object.
 */
public class Analytics {

    public static void log(Context context, LogAdvertisingEvent event, String id) {
        send(event, id);
    }

    public static void logEvent(Context context, LogAdvertisingEvent event, Map<String, ?> params) {
        // Entries with a null key or value are skipped, and every value is stored as its
        // String.valueOf text. For example, {count=3} is sent as {"count":"3"}.
        JSONObject data = new JSONObject();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                try {
                    if (entry.getKey() != null && entry.getValue() != null)
                        data.put(entry.getKey(), String.valueOf(entry.getValue()));
                } catch (org.json.JSONException ignored) {
                }
            }
        }
        // A null or empty params map sends "{}".
        send(event, data.toString());
    }

    private static void send(final LogAdvertisingEvent event, String data) {
        TokTvClient client = TokTvClient.getInstance();
        if (client == null) {
            Log.w(AppConfig.logTag, "ad log: SDK not started, dropped " + event.getId());
            return;
        }
        // The caller never learns the outcome. The request runs on the client's terms and this
        // callback only logs errors.
        client.logAdvertisingEvent(event, data, new TokTvClient.RequestCallback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError(Exception error) {
                Log.w(AppConfig.logTag, "ad log: unable to send " + event.getId(), error);
            }
        });
    }
}
