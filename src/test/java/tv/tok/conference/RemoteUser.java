/*
 * Plays the far side of a call inside a test: a Smack connection sends and receives call signals,
 * and a JanusSocket joined to a room publishes audio and subscribes to feeds. Incoming signals and
 * room callbacks become short strings on two queues, which the test reads in order through
 * nextSignal and nextEvent. join must come before broadcast or leave, since both use the socket it
 * creates. sendVideo has to be set before the socket's fast-auth callback runs.
 */
package tv.tok.conference;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.tok.TestServers;
import tv.tok.conference.janus.JanusSocket;

/**
 * The other end of a call, played by the test: its own XMPP account (plain Smack) for the call
 * signals and its own JanusSocket in the room, publishing audio and subscribing to every feed.
 */
class RemoteUser implements JanusSocket.Listener {

    final String jid;
    /**
     * Filled from Smack's listener thread with one "action room" string per received call
     * extension; for example, action a and room r1 give "a r1".
     */
    final BlockingQueue<String> signals = new LinkedBlockingQueue<>();
    /**
     * Filled from the JanusSocket listener callbacks, and drained by the test in arrival order.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final XMPPTCPConnection xmpp;
    private JanusSocket socket;
    /**
     * Read only in onFastAuth, so it must be set before join for a video publish to be added.
     */
    boolean sendVideo;

    RemoteUser(String username) throws Exception {
        XMPPTCPConnection connection = TestServers.plainAccount(username, null);
        connection.login(username, "secret");
        // The filter passes only stanzas that carry the call extension, so the cast and attribute
        // reads below always find it present.
        connection.addAsyncStanzaListener(stanza -> {
            StandardExtensionElement call = (StandardExtensionElement) stanza.getExtensionElement("call", "urn:xmpp:toktv:call");
            signals.add(call.getAttributeValue("action") + " " + call.getAttributeValue("room"));
        }, new StanzaExtensionFilter("call", "urn:xmpp:toktv:call"));
        xmpp = connection;
        // Built from the username and domain, and compared in onEvent against each event's user
        // field to tag this user's own events.
        jid = username + "@" + TestServers.XMPP_DOMAIN;
    }

    void signal(String to, String action, String room) throws Exception {
        // Sends a one-to-one, audio-only signal: group and video are fixed to false, so only the
        // action and the room vary.
        StandardExtensionElement call = StandardExtensionElement.builder("call", "urn:xmpp:toktv:call")
                .addAttribute("action", action)
                .addAttribute("room", room)
                .addAttribute("group", "false")
                .addAttribute("video", "false")
                .build();
        xmpp.sendStanza(xmpp.getStanzaFactory().buildMessageStanza()
                .to(JidCreate.entityBareFrom(to))
                .ofType(Message.Type.normal)
                .addExtension(call)
                .build());
    }

    /** The next call signal received, as "action room". */
    String nextSignal() throws InterruptedException {
        return poll(signals);
    }

    /** The next room event, as "name" or "name:subevent". */
    String nextEvent() throws InterruptedException {
        return poll(events);
    }

    private static String poll(BlockingQueue<String> queue) throws InterruptedException {
        // The deadline is wall-clock time, separate from the Robolectric clock moved below, so a
        // quiet queue fails after about 15 real seconds.
        long end = System.currentTimeMillis() + 15000;
        String next;
        while ((next = queue.poll(20, TimeUnit.MILLISECONDS)) == null) {
            // moves the clock, so the SDK's invite repeat (a main-looper timer) can fire
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("nothing arrived in 15 s");
            }
        }
        return next;
    }

    void join(String url, String room) {
        // The room and this user's JID are joined by a percent-encoded vertical bar to form the
        // socket's token; for example, room r1 and jid u@d give r1%7Cu@d.
        socket = new JanusSocket(this, url, room + "%7C" + jid);
        socket.connect();
    }

    void broadcast(String sound) {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("sound", sound);
        // Needs join first, because socket is null until then.
        socket.broadcast(payload);
    }

    void leave() {
        // No callback is passed, so the test sees the leave only through the events it causes.
        socket.logout(null);
    }

    void close() {
        // socket stays null when join was never called, and then only the XMPP connection is
        // closed.
        if (socket != null) {
            socket.disconnect();
        }
        xmpp.disconnect();
    }

    private static HashMap<String, Object> jsep(String type) {
        HashMap<String, Object> jsep = new HashMap<>();
        jsep.put("type", type);
        // Only the SDP version line, which is enough for a request that must carry a session
        // description.
        jsep.put("sdp", "v=0\r\n");
        return jsep;
    }

    private static HashMap<String, Object> completed() {
        HashMap<String, Object> candidate = new HashMap<>();
        // A trickle candidate marked completed, signalling that no further ICE candidates follow.
        candidate.put("completed", true);
        return candidate;
    }

    private void subscribe(final String feed) {
        // Each step is sent from the previous step's callback, so the order is always subscribe,
        // then start with an answer, then a completed trickle on the same feed.
        socket.subscribe(feed, "audio", offer -> socket.start(feed, "audio", jsep("answer"),
                started -> socket.trickle(feed, "audio", completed(), null)));
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onError() {
        events.add("error");
    }

    @Override
    public void onDisconnected() {
        events.add("disconnected");
    }

    @Override
    public void onAlive() {
    }

    @Override
    public void onFastAuth(JSONObject message) {
        // Publishes audio and ends its trickle once the publish answer arrives; then it subscribes
        // to each feed already in the room, as listed in the fast-auth payload.
        socket.publish("audio", jsep("offer"), published -> socket.trickle(null, "audio", completed(), null));
        if (sendVideo) {
            socket.publish("video", jsep("offer"), published -> socket.trickle(null, "video", completed(), null));
        }
        // Assumes the payload and its feeds array are present; if either is missing, this line
        // throws.
        JSONArray feeds = message.optJSONObject("payload").optJSONArray("feeds");
        for (int i = 0; i < feeds.length(); i++) {
            subscribe(feeds.optJSONObject(i).optString("feed"));
        }
    }

    @Override
    public void onEvent(JSONObject message) {
        String user = message.optString("user", "");
        // Marks events about this user itself; for example, event webrtcup with user equal to jid
        // becomes "webrtc:webrtcup:self".
        events.add("webrtc:" + message.optString("event") + (user.equals(jid) ? ":self" : ""));
    }

    @Override
    public void onFeed(JSONObject message) {
        events.add("feed");
        // A newly announced feed is subscribed to at once, so the remote user also hears
        // publishers who join after it.
        subscribe(message.optString("feed"));
    }

    @Override
    public void onBroadcast(JSONObject message) {
        events.add("broadcast:" + message.optString("sound"));
    }

    @Override
    public void onDestroyed() {
        events.add("destroyed");
    }
}
