package tv.tok.stubs;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the conference signalling server that conference/janus/JanusSocket talks to: a
 * WebSocket server on 127.0.0.1 (AndroidAsync's AsyncHttpServer, protocol
 * "toktv-janus-protocol"). The token in the URL is "room|user jid". Each connection joins its room
 * and is told its own feed and the feeds already published ("fast_auth"). Every request gets a
 * response with the request's id: publish and subscribe answer with SDP, start, trickle, stop,
 * broadcast, logout and ping with "ok". Others in the room hear "feed" when someone publishes,
 * "broadcast" payloads, and "webrtc" events (webrtcup once SDP and candidates are complete,
 * unpublished, leaving); the last one left in a room hears "destroyed". No media flows.
 */
public class JanusStub {

    public static final String PROTOCOL = "toktv-janus-protocol";

    private final AsyncServer server = new AsyncServer("janus-stub");
    private final AsyncHttpServer http = new AsyncHttpServer();
    private final Map<String, Map<String, Participant>> rooms = new HashMap<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private AsyncServerSocket listening;
    private int nextFeed = 1;

    private static class Participant {
        WebSocket socket;
        String room;
        String user;
        String feed;
        final Set<String> published = new HashSet<>();
        final Set<String> negotiated = new HashSet<>();
        final Set<String> trickled = new HashSet<>();
        final Set<String> up = new HashSet<>();
    }

    public static JanusStub start() throws Exception {
        JanusStub stub = new JanusStub();
        stub.listen();
        return stub;
    }

    private void listen() throws Exception {
        http.websocket("/", PROTOCOL, new AsyncHttpServer.WebSocketRequestCallback() {
            @Override
            public void onConnected(WebSocket webSocket, AsyncHttpServerRequest request) {
                join(webSocket, request.getQuery().getString("token"));
            }
        });
        listening = server.listen(InetAddress.getByName("127.0.0.1"), 0, http.getListenCallback());
        if (listening == null) {
            throw new IllegalStateException("janus stub could not listen");
        }
    }

    public String getUrl() {
        return "ws://127.0.0.1:" + listening.getLocalPort();
    }

    public void stop() {
        if (listening != null) {
            listening.stop();
        }
        server.stop();
    }

    /**
     * Requests received so far, each with the sender's jid under "from".
     */
    public synchronized List<JSONObject> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<String> getRequestNames(String user) {
        List<String> names = new ArrayList<>();
        for (JSONObject request : requests) {
            if (user == null || user.equals(request.optString("from"))) {
                names.add(request.optString("request"));
            }
        }
        return names;
    }

    public synchronized Set<String> getUsers(String room) {
        Set<String> users = new HashSet<>();
        Map<String, Participant> members = rooms.get(room);
        if (members != null) {
            for (Participant p : members.values()) {
                users.add(p.user);
            }
        }
        return users;
    }

    private synchronized void join(final WebSocket socket, String token) {
        int bar = token == null ? -1 : token.indexOf('|');
        if (bar <= 0 || bar == token.length() - 1) {
            socket.close();
            return;
        }
        final Participant me = new Participant();
        me.socket = socket;
        me.room = token.substring(0, bar);
        me.user = token.substring(bar + 1);
        me.feed = "feed-" + (nextFeed++);
        Map<String, Participant> members = rooms.get(me.room);
        if (members == null) {
            members = new LinkedHashMap<>();
            rooms.put(me.room, members);
        }
        List<JSONObject> feeds = new ArrayList<>();
        for (Participant other : members.values()) {
            for (String medium : other.published) {
                feeds.add(feed(other, medium));
            }
        }
        members.put(me.feed, me);

        socket.setStringCallback(new WebSocket.StringCallback() {
            @Override
            public void onStringAvailable(String text) {
                handle(me, text);
            }
        });
        socket.setClosedCallback(new com.koushikdutta.async.callback.CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                leave(me);
            }
        });

        JSONObject payload = new JSONObject();
        put(payload, "room", me.room);
        put(payload, "user", me.user);
        put(payload, "feed", me.feed);
        put(payload, "feeds", new org.json.JSONArray(feeds));
        JSONObject auth = new JSONObject();
        put(auth, "response", "auth");
        put(auth, "id", "fast_auth");
        put(auth, "result", "ok");
        put(auth, "payload", payload);
        socket.send(auth.toString());
    }

    private synchronized void handle(Participant me, String text) {
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        String request = json.optString("request");
        String id = json.optString("id");
        JSONObject payload = json.optJSONObject("payload");
        if (payload == null) {
            payload = new JSONObject();
        }
        if (!"ping".equals(request)) {
            JSONObject logged = new JSONObject();
            try {
                logged = new JSONObject(text);
            } catch (JSONException ignored) {
            }
            put(logged, "from", me.user);
            requests.add(logged);
        }
        String medium = payload.optString("medium", "audio");
        String feedId = payload.optString("feed", null);
        Map<String, Participant> members = rooms.get(me.room);
        Participant target = feedId == null || members == null ? null : members.get(feedId);
        JSONObject answer = new JSONObject();
        switch (request) {
            case "ping":
                break;
            case "publish": {
                JSONObject jsep = payload.optJSONObject("jsep");
                if (jsep == null || !"offer".equals(jsep.optString("type"))) {
                    error(me, request, id, "publish needs an offer");
                    return;
                }
                me.published.add(medium);
                put(answer, "feed", me.feed);
                put(answer, "medium", medium);
                // The offer's SDP is never read: the answer is always the same fixed session with
                // a single m-line for the requested medium. Under WebRTC offer/answer, an answer
                // is built from the offer's m-lines, so one real peer could not set up media from
                // this answer.
                put(answer, "jsep", jsep("answer", medium, "recvonly"));
                respond(me, request, id, answer);
                negotiated(me, me.feed + "/" + medium);
                for (Participant other : others(me)) {
                    event(other, "feed", feed(me, medium));
                }
                return;
            }
            case "subscribe":
                if (target == null || !target.published.contains(medium)) {
                    error(me, request, id, "no such feed");
                    return;
                }
                put(answer, "feed", target.feed);
                put(answer, "user", target.user);
                put(answer, "medium", medium);
                put(answer, "jsep", jsep("offer", medium, "sendonly"));
                respond(me, request, id, answer);
                return;
            case "start": {
                JSONObject jsep = payload.optJSONObject("jsep");
                if (target == null || jsep == null || !"answer".equals(jsep.optString("type"))) {
                    error(me, request, id, "start needs a feed and an answer");
                    return;
                }
                respond(me, request, id, answer);
                negotiated(me, target.feed + "/" + medium);
                return;
            }
            case "trickle": {
                // Ordinary candidates are acknowledged and then dropped. Only the completed marker
                // has an effect, and all it does is mark the handle for webrtcup; a WebRTC peer
                // would instead add each trickled candidate to its ICE connectivity checks.
                JSONObject candidate = payload.optJSONObject("candidate");
                respond(me, request, id, answer);
                if (candidate != null && candidate.optBoolean("completed")) {
                    String handle = (feedId == null ? me.feed : feedId) + "/" + medium;
                    me.trickled.add(handle);
                    webrtcUp(me, handle);
                }
                return;
            }
            case "stop":
                if (feedId == null) {
                    me.published.remove(medium);
                    forget(me, me.feed + "/" + medium);
                    for (Participant other : others(me)) {
                        JSONObject gone = feed(me, medium);
                        put(gone, "event", "unpublished");
                        event(other, "webrtc", gone);
                    }
                } else {
                    forget(me, feedId + "/" + medium);
                }
                respond(me, request, id, answer);
                return;
            case "broadcast":
                put(payload, "from", me.user);
                respond(me, request, id, answer);
                for (Participant other : others(me)) {
                    event(other, "broadcast", payload);
                }
                return;
            case "logout":
                respond(me, request, id, answer);
                leave(me);
                return;
            default:
                error(me, request, id, "unknown request");
                return;
        }
        respond(me, request, id, answer);
    }

    private void negotiated(Participant me, String handle) {
        me.negotiated.add(handle);
        webrtcUp(me, handle);
    }

    private void forget(Participant me, String handle) {
        me.negotiated.remove(handle);
        me.trickled.remove(handle);
        me.up.remove(handle);
    }

    private void webrtcUp(Participant me, String handle) {
        if (me.negotiated.contains(handle) && me.trickled.contains(handle) && me.up.add(handle)) {
            int slash = handle.lastIndexOf('/');
            JSONObject payload = new JSONObject();
            put(payload, "event", "webrtcup");
            put(payload, "feed", handle.substring(0, slash));
            put(payload, "medium", handle.substring(slash + 1));
            Map<String, Participant> members = rooms.get(me.room);
            Participant owner = members == null ? null : members.get(handle.substring(0, slash));
            if (owner != null) {
                put(payload, "user", owner.user);
            }
            event(me, "webrtc", payload);
        }
    }

    private synchronized void leave(Participant me) {
        Map<String, Participant> members = rooms.get(me.room);
        if (members == null || members.remove(me.feed) == null) {
            return;
        }
        for (Participant other : members.values()) {
            JSONObject gone = new JSONObject();
            put(gone, "event", "leaving");
            put(gone, "feed", me.feed);
            put(gone, "user", me.user);
            event(other, "webrtc", gone);
        }
        if (members.size() <= 1) {
            rooms.remove(me.room);
            for (Participant last : members.values()) {
                event(last, "destroyed", new JSONObject());
            }
        }
    }

    private List<Participant> others(Participant me) {
        List<Participant> list = new ArrayList<>();
        Map<String, Participant> members = rooms.get(me.room);
        if (members != null) {
            for (Participant p : members.values()) {
                if (p != me) {
                    list.add(p);
                }
            }
        }
        return list;
    }

    private static JSONObject feed(Participant p, String medium) {
        JSONObject json = new JSONObject();
        put(json, "feed", p.feed);
        put(json, "user", p.user);
        put(json, "medium", medium);
        return json;
    }

    private static JSONObject jsep(String type, String medium, String direction) {
        JSONObject json = new JSONObject();
        put(json, "type", type);
        // The SDP carries no ICE credentials, DTLS fingerprint or candidates. That is why the
        // webrtcup events come only from this class's own bookkeeping of negotiated and trickled
        // handles, and never from a real connection.
        put(json, "sdp", "v=0\r\no=janus-stub 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=" + medium
                + " 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 127.0.0.1\r\na=" + direction + "\r\n");
        return json;
    }

    private static void respond(Participant p, String request, String id, JSONObject payload) {
        JSONObject json = new JSONObject();
        put(json, "response", request);
        put(json, "id", id);
        put(json, "result", "ok");
        put(json, "payload", payload);
        send(p, json);
    }

    private static void error(Participant p, String request, String id, String error) {
        JSONObject json = new JSONObject();
        put(json, "response", request);
        put(json, "id", id);
        put(json, "result", "error");
        put(json, "error", error);
        send(p, json);
    }

    private static void event(Participant p, String event, JSONObject payload) {
        JSONObject json = new JSONObject();
        put(json, "event", event);
        put(json, "payload", payload);
        send(p, json);
    }

    private static void send(Participant p, JSONObject json) {
        if (p.socket.isOpen()) {
            p.socket.send(json.toString());
        }
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
