/*
 * Delivers one tracking hit to an HTTP endpoint as a form-encoded POST. send picks the screen view
 * or event path, and each builds a string map from fillParams plus its own keys. post encodes the
 * map, sends it and throws on any status but 200, so the caller can retry. With logging enabled in
 * the app settings, the sent parameters are logged after a successful post.
 */
package tv.tok.tracking;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.AppConfig;
import tv.tok.AppSettings;

class HitSender {
  private static final String tag = AppConfig.logTag + ".PWSender";

  /**
   * Sends a hit (event or screen view) to the given endpoint.
   *
   * @param hit
   *            Must be a {@link ScreenView} or an {@link Event}, otherwise it
   *            is not sent.
   */
  public static void send(Hit hit, String endpointUrl) throws Exception {
    if (hit instanceof ScreenView) {
      ScreenView screenView = (ScreenView) hit;
      sendScreenView(screenView, endpointUrl);
    } else if (hit instanceof Event) {
      Event event = (Event) hit;
      sendEvent(event, endpointUrl);
    }
  }

  private static void sendScreenView(ScreenView screenView, String endpointUrl) throws Exception {
    Map<String, String> p = new HashMap<String, String>();

		/* Globals */
    fillParams(p, screenView);

		/* Specific */
    p.put("action_name",  "screenview/" + screenView.getScreenName());


    // send POST
    post(endpointUrl, p);
    // Reached only when post returned without throwing, so the log lists requests answered with
    // status 200.
    if (AppSettings.get(AppConfig.appContext).isLoggingEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("PW screenview successfully sent:\n");
      for (Map.Entry<String, String> entry : p.entrySet()) {
        sb.append("   ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
      }
      Log.v(tag, sb.toString());
    }
  }

  private static void sendEvent(Event event, String endpointUrl) throws Exception {
    Map<String, String> p = new HashMap<String, String>();

		/* Globals */
    fillParams(p, event);

		/* Event specific */
    p.put("action_name",  "event");
    // Each event field is sent only when present; a null label or value leaves its key out of the
    // request.
    if (event.getCategory() != null) {
      p.put("e_c",  event.getCategory());
    }
    if (event.getAction() != null) {
      p.put("e_a",  event.getAction());
    }
    if (event.getLabel() != null) {
      p.put("e_n",  event.getLabel());
    }
    if (event.getValue() != null) {
      p.put("e_v",  String.valueOf(event.getValue()));
    }

    // send POST
    post(endpointUrl, p);
    if (AppSettings.get(AppConfig.appContext).isLoggingEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("PW event successfully sent:\n");
      for (Map.Entry<String, String> entry : p.entrySet()) {
        sb.append("   ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
      }
      Log.v(tag, sb.toString());
    }
  }

  private static void fillParams(Map<String, String> p, Hit hit) {
    // Three custom variables keyed 1 to 3, each a two-element array of name and value, e.g.
    // "1":["app_id", appId], all sent together as one JSON string in _cvar.
    JSONObject customVars = new JSONObject();
    try {
      customVars.put("1",
        new JSONArray()
          .put("app_id")
          .put(hit.getAppId()));
      customVars.put("2",
        new JSONArray()
          .put("app_bundle")
          .put(hit.getAppPackage()));
      customVars.put("3",
        new JSONArray()
          .put("app_version")
          .put(hit.getAppVersion()));
    } catch (JSONException error) {
      // ignore
    }

    p.put("idsite",  "1");
    p.put("rec",  "1");
    p.put("apiv",  "1");
    // A random integer from 0 to 999999999, drawn anew for each request.
    p.put("rand", String.valueOf((int) Math.floor(Math.random() * 1000000000)));
    p.put("url", "http://sdk.acme.example/");
    p.put("lang", hit.getUserLanguage());
    p.put("res", hit.getScreenResolution());
    // The client id is sent twice, as cid and _id; uid follows only for a logged-in user.
    p.put("cid", hit.getClientId());
    String uid = hit.getUserId();
    if (uid != null) {
      p.put("uid", uid);
    }
    p.put("_id", hit.getClientId());
    p.put("_idvc",  String.valueOf(hit.getVisitCounter()));
    p.put("_cvar",  customVars.toString());
  }

  /**
   * Builds key=value pairs joined by &, both sides URL-encoded as UTF-8, in the HashMap's
   * iteration order. For example, lang=en and res=480x800 may come out in either order. An empty
   * or null map sends a POST with no body and no Content-Type.
   */
  private static void post(String endpointUrl, Map<String, String> params) throws IOException {
    String query = null;
    if ((params != null) && (params.size() > 0)) {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, String> entry : params.entrySet()) {
        if (sb.length() > 0) {
          sb.append('&');
        }
        if (entry.getValue() == null) {
          android.util.Log.i("PWSender", "request param " + entry.getKey() + " " + entry.getValue());
        }
        sb.append(encode(entry.getKey()));
        sb.append('=');
        sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
      }
      query = sb.toString();
    }

    String userAgent = System.getProperty("http.agent");
    // This static switch applies to every HttpURLConnection in the process, not only this one.
    HttpURLConnection.setFollowRedirects(true);
    HttpURLConnection conn = (HttpURLConnection) new URL(endpointUrl).openConnection();
    // Connect and read each wait up to 60 seconds.
    conn.setConnectTimeout(60000);
    conn.setReadTimeout(60000);
    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("User-Agent", userAgent);
    conn.setRequestProperty("Cache-Control", "max-age=0");
    if (query != null) {
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      BufferedWriter writer = null;
      try {
        // After URL encoding the query is plain ASCII, so the writer's default charset does not
        // change it.
        writer = new BufferedWriter( new OutputStreamWriter(conn.getOutputStream()));
        writer.write(query);
        writer.flush();
      } finally {
        try {
          // writer is still null if getOutputStream failed. The catch absorbs that as well as
          // close errors, and the original exception still propagates.
          writer.close();
        } catch (Throwable e) {
          // ignore
        }
      }
    }
    int responseCode = conn.getResponseCode();
    conn.disconnect();
    // Any other status, including other 2xx codes, becomes an IOException that reaches the retry
    // logic in TrackingReceiver.
    if (responseCode != HttpURLConnection.HTTP_OK) {
      throw new IOException("response code " + responseCode);
    }
  }

  /**
   * Returns null for null input or if encoding fails.
   */
  private static String encode(String data) {
    try {
      return (data != null) ? URLEncoder.encode(data, "UTF-8") : null;
    } catch (Throwable ignored) {
      return null;
    }
  }
}
