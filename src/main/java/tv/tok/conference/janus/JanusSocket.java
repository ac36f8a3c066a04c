/*
 * A client for a request/response protocol carried over a websocket. Each request method builds a
 * map with "request", an optional "payload" and a random UUID "id", and send records that map and
 * the callback under the id. handleMessage routes "event" messages to the Listener by event name.
 * It routes "response" messages to ping bookkeeping, to onFastAuth, or to the callback stored for
 * that id. Request methods do nothing while socket is null, so connect must have completed first.
 * A timer-driven sendPing counts unanswered or slow pings and disconnects after more than three.
 */
package tv.tok.conference.janus;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.AppConfig;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

public class JanusSocket {

    static final String TAG = AppConfig.logTag + ".JanusWebsocket";

    /**
     * Both maps are keyed by the request UUID, and handleMessage removes both entries when a
     * response with that id arrives. A request sent without a callback gets only a pendingCalls
     * entry.
     */
    private final HashMap<String, Object> pendingCalls = new HashMap<>();
    private final HashMap<String, Object> pendingCallbacks = new HashMap<>();

    /**
     * Package-visible so ConnectCallback can notify it; when null, every notification is skipped.
     */
    Listener listener;

    /**
     * Set by ConnectCallback on a successful connect and cleared by disconnect; a null value turns
     * every request method into a no-op.
     */
    WebSocket socket;


    private String url = "wss://webrtc.conference.example:9031";
    private String token = "";

    /**
     * Created anew on each successful connect, then cancelled and nulled in disconnect.
     */
    Timer pingTimer;



    public interface Listener {

        void onConnected();

        void onError();

        void onDisconnected();

        void onAlive();

        void onFastAuth(JSONObject message);

        void onEvent(JSONObject message);

        void onFeed(JSONObject message);

        void onBroadcast(JSONObject message);

        void onDestroyed();
    }


    public interface ResponseCallback {
        void onResponse(JanusResponse response);
    }


    /**
     * token must be non-null, because connect calls token.length() on it.
     */
    public JanusSocket(Listener listener, String url, String token) {
        this.listener = listener;
        this.url = url;
        this.token = token;
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The token is appended unencoded, so token "abc" gives url + "?token=abc", while an empty
     * token leaves url as is. The result arrives asynchronously in ConnectCallback under the
     * "toktv-janus-protocol" subprotocol.
     */
    public void connect() {

        String fullUrl = url;
        if (token.length() > 0) {
            fullUrl = fullUrl + "?token=" + token;
        }

        AsyncHttpClient.getDefaultInstance().websocket(fullUrl, "toktv-janus-protocol", new ConnectCallback(this));
    }

    /**
     * The timer is cancelled first so no ping fires on a closing socket. The listener hears
     * onDisconnected before the close, and only if a socket existed, so a second call notifies
     * nothing.
     */
    public void disconnect() {
        if (pingTimer != null) {
            // Terminate ping/pong keepalive thread.
            pingTimer.cancel();
            pingTimer = null;
        }
        if (socket != null) {
            if (listener != null) {
                listener.onDisconnected();
            }
            socket.close();
            socket = null;
        }
    }



    public void attach(final ResponseCallback callback) {
        if (socket != null) {

        }
    }

    /**
     * Sends only {"request":"logout","id":...}, with no payload.
     */
    public void logout(final ResponseCallback callback) {
        if (socket != null) {
            HashMap<String,Object> json = new HashMap<>();
            json.put("request", "logout");
            send(json, callback);
        }
    }

    /**
     * The jsep map is nested unchanged and is converted to JSON only when send serialises the
     * message.
     */
    public void publish(String medium, HashMap<String,Object> jsep, final ResponseCallback callback) {

        if (socket != null) {
            HashMap<String,Object> payload = new HashMap<>();
            payload.put("medium", medium);
            payload.put("jsep", jsep);
            HashMap<String,Object> json = new HashMap<>();
            json.put("request", "publish");
            json.put("payload", payload);

            send(json, callback);
        }
    }

    public void subscribe(String feed, String medium, final ResponseCallback callback) {

        if (socket != null) {
            HashMap<String,Object> payload = new HashMap<>();
            payload.put("medium", medium);
            payload.put("feed", feed);
            HashMap<String,Object> json = new HashMap<>();
            json.put("request", "subscribe");
            json.put("payload", payload);

            send(json, callback);
        }
    }

    /**
     * Unlike subscribe, a null feed is left out of the payload entirely rather than put as a null
     * value.
     */
    public void stop(String feed, String medium, final ResponseCallback callback) {

        if (socket != null) {
            HashMap<String,Object> payload = new HashMap<>();
            payload.put("medium", medium);
            if (feed != null) {
                payload.put("feed", feed);
            }

            HashMap<String,Object> json = new HashMap<>();
            json.put("request", "stop");
            json.put("payload", payload);

            send(json, callback);
        }
    }

    public void start(String feed, String medium, HashMap<String,Object> jsep, final ResponseCallback callback) {

        if (socket != null) {
            HashMap<String,Object> payload = new HashMap<>();
            payload.put("medium", medium);
            payload.put("jsep", jsep);
            if (feed != null) {
                payload.put("feed", feed);
            }

            HashMap<String,Object> json = new HashMap<>();
            json.put("request", "start");
            json.put("payload", payload);

            send(json, callback);
        }
    }

    public void trickle(String feed, String medium, HashMap<String,Object> candidate, final ResponseCallback callback) {

        if (socket != null) {
            HashMap<String,Object> payload = new HashMap<>();
            payload.put("medium", medium);
            payload.put("candidate", candidate);
            if (feed != null) {
                payload.put("feed", feed);
            }

            HashMap<String,Object> json = new HashMap<>();
            json.put("request", "trickle");
            json.put("payload", payload);

            send(json, callback);
        }
    }


    /**
     * Fire-and-forget: there is no callback, so a response carrying this id only clears its
     * pendingCalls entry.
     */
    public void broadcast(HashMap<String,Object> payload) {

        if (socket != null) {

            HashMap<String,Object> json = new HashMap<>();
            json.put("request", "broadcast");
            json.put("payload", payload);

            send(json, null);
        }
    }



    /**
     * The id is written into the caller's own map, so the object stored in pendingCalls is the
     * exact request later echoed back as originating_call.
     */
    private void send(HashMap<String, Object> payload, ResponseCallback callback) {

        String uuid = UUID.randomUUID().toString();
        payload.put("id", uuid);

        // remember the request under its id
        pendingCalls.put(uuid, payload);

        // remember the callback for the response to this id
        if (callback != null) {
            pendingCallbacks.put(uuid, callback);
        }

        // send full message
        if (socket != null) {
            // JSONObject's map constructor turns nested HashMaps such as payload and jsep into
            // nested JSON objects.
            JSONObject json = new JSONObject(payload);
            socket.send(json.toString());
        }
    }



    /**
     * Unparseable text is dropped after its stack trace is printed. When a message has both keys,
     * "event" wins over "response", and a message with neither key is ignored.
     */
    void handleMessage(String message) {

        JSONObject json = null;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String event = null;
        // getString throws when the key is absent, so a missing key leaves the variable null.
        try {
            event = json.getString("event");
        } catch (JSONException e) {
        }

        String response = null;
        try {
            response = json.getString("response");
        } catch (JSONException e) {
        }


        if (event != null) {
            // events

            JSONObject payload = null;
            try {
                // If the event has no object "payload", listeners such as onFeed and onBroadcast
                // receive null.
                payload = json.getJSONObject("payload");
            } catch (JSONException e) {
            }

            // Event names other than the four cases match nothing and are silently ignored.
            switch (event) {
                case "feed":
                    // Just a new feed was broadcasted
                    if (listener != null) {
                        listener.onFeed(payload);
                    }
                    break;
                case "broadcast":
                    // Just broadcast was updated
                    if (listener != null) {
                        listener.onBroadcast(payload);
                    }
                    break;
                case "destroyed":
                    // Destroyed
                    if (listener != null) {
                        listener.onDestroyed();
                    }
                    break;
                // A webrtc event reaches onEvent only if its payload carries its own "event"
                // string; otherwise it is dropped.
                case "webrtc":

                    // Webrtc messages
                    String subevent = null;
                    if (payload != null) {
                        try {
                            subevent = payload.getString("event");
                        } catch (JSONException e) {
                        }
                    }

                    if (subevent == null) return;

                    if (listener != null) {
                        listener.onEvent(payload);
                    }
                    break;
            }
        } else if (response != null) {
            // responses

            try {
                // Ping replies go only to keepalive bookkeeping and never touch pendingCalls.
                if (response.equals("ping")) {
                    handlePong(json);
                    return;
                }

                // A response without "id" throws here and is dropped by the catch below.
                String id = json.getString("id");

                // "fast_auth" is a reserved id not created by send, and the whole message is
                // passed to onFastAuth.
                if (id.equals("fast_auth")) {
                    if (listener != null) {
                        listener.onFastAuth(json);
                    }
                    return;
                }

                // Both entries are removed before the callback runs, so each id is answered once,
                // and a repeated response with the same id finds nothing.
                Map messagePending = (Map) pendingCalls.get(id);
                pendingCalls.remove(id);
                ResponseCallback callback = (ResponseCallback) pendingCallbacks.get(id);
                pendingCallbacks.remove(id);

                if (messagePending != null) {
                    // For example, {"response":"ok","id":"u1"} answering a publish gains
                    // "originating_call":{"request":"publish","payload":{...},"id":"u1"} before
                    // being turned into a JanusResponse.
                    json.put("originating_call", new JSONObject(messagePending));
                }
                if (callback != null) {
                    callback.onResponse(JanusResponse.fromJson(json));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }




    /**
     * Does nothing unless the socket is open. With no pongs at all, the count goes 0, 1, 2, 3, 4
     * over five ticks, and the sixth tick sees 4 > 3 and disconnects.
     */
    final void sendPing() {
        if (socket != null && socket.isOpen()) {
            if (missedPings > 3) {
                disconnect();
                return;
            }

            if (pingRequests.size() > 0) {
                missedPings++;
            } else {
                missedPings = 0;
            }

            HashMap<String, Object> ping = new HashMap();
            ping.put("request", "ping");
            String uuid = UUID.randomUUID().toString();
            ping.put("id", uuid);
            long now = System.currentTimeMillis();
            // The send time travels in the ping and also stays in pingRequests, where handlePong
            // reads it back to measure the round trip.
            ping.put("age", Long.valueOf(now));
            this.pingRequests.put(uuid, ping);
            socket.send((new JSONObject(ping)).toString());
        }
    }

    // Written by the ping timer and by the socket's thread on each pong.
    private final Map<String, Object> pingRequests = new ConcurrentHashMap<>();
    /**
     * ConnectCallback resets it on connect; both unanswered ticks here and slow pongs in
     * handlePong raise it.
     */
    int missedPings = 0;
    /**
     * A round trip over 1000 ms counts as a miss, and anything faster resets the count. For
     * example, a ping sent at 10000 ms and answered at 10400 ms takes 400 ms and gives 0.
     */
    private void handlePong(JSONObject message) {
        try {

            String uuid = message.getString("id");
            Map pingRequest = (Map) pingRequests.get(uuid);
            pingRequests.remove(uuid);
            // the request may already have been dropped when an earlier pong cleared the list
            if (pingRequest == null) {
                return;
            }

            long pongms = System.currentTimeMillis() - ((Long) pingRequest.get("age")).longValue();
            if (pongms > 1000) {
                missedPings++;
            } else {
                missedPings = 0;
            }
            // Clearing drops every older outstanding ping, so the next sendPing tick sees an empty
            // map and resets missedPings to 0, even after a slow pong.
            pingRequests.clear();
        } catch (JSONException e) {
        }
    }


}
