/*
 * Tests JanusSocket against a local JanusStub that is started fresh for each test and stopped
 * afterwards. Peer implements the socket's listener: it turns each callback into a tag on one
 * queue and puts any JSON it carries on another. Its call method turns a callback-taking request
 * into a blocking one with a five-second limit. The tests walk a two-user room from connect to
 * logout, check failed requests and a lost server, and check that connecting to a stopped stub
 * reports an error.
 */
package tv.tok.conference.janus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.tok.stubs.JanusStub;

@RunWith(RobolectricTestRunner.class)
public class JanusSocketTest {

    private JanusStub stub;

    @Before
    public void setUp() throws Exception {
        stub = JanusStub.start();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** Records what the socket hands its listener and callbacks, in arrival order. */
    static class Peer implements JanusSocket.Listener {
        /**
         * One tag per callback, such as "connected", "feed" or "webrtc:" followed by the event
         * name.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Only callbacks that carry JSON add here, so entries line up with those tags, not with
         * every event.
         */
        final BlockingQueue<JSONObject> payloads = new LinkedBlockingQueue<>();
        final JanusSocket socket;

        Peer(String url, String room, String user) {
            socket = new JanusSocket(this, url, room + "%7C" + user);
        }

        String next() throws InterruptedException {
            String event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("timed out waiting for the socket", event);
            return event;
        }

        JSONObject payload() throws InterruptedException {
            // Unlike next, this returns null on timeout instead of failing the test.
            return payloads.poll(5, TimeUnit.SECONDS);
        }

        JanusResponse call(Request request) throws InterruptedException {
            // A fresh queue for each call, so the response read here belongs to this request's
            // callback.
            final BlockingQueue<JanusResponse> answer = new LinkedBlockingQueue<>();
            request.send(new JanusSocket.ResponseCallback() {
                @Override
                public void onResponse(JanusResponse response) {
                    answer.add(response);
                }
            });
            JanusResponse response = answer.poll(5, TimeUnit.SECONDS);
            assertNotNull("no response", response);
            return response;
        }

        private void add(String event, JSONObject payload) {
            // The payload is queued before the tag, so a test that has just seen the tag from next
            // can take its payload right away.
            if (payload != null) {
                payloads.add(payload);
            }
            events.add(event);
        }

        @Override public void onConnected() { add("connected", null); }
        @Override public void onError() { add("error", null); }
        @Override public void onDisconnected() { add("disconnected", null); }
        @Override public void onAlive() { add("alive", null); }
        /**
         * Only the inner payload is kept here; it holds this user's own feed and the room's
         * existing feeds. The other callbacks keep the whole message.
         */
        @Override public void onFastAuth(JSONObject message) { add("fast_auth", message.optJSONObject("payload")); }
        @Override public void onEvent(JSONObject message) { add("webrtc:" + message.optString("event"), message); }
        @Override public void onFeed(JSONObject message) { add("feed", message); }
        @Override public void onBroadcast(JSONObject message) { add("broadcast", message); }
        @Override public void onDestroyed() { add("destroyed", null); }
    }

    interface Request {
        void send(JanusSocket.ResponseCallback callback);
    }

    private static HashMap<String, Object> jsep(String type) {
        HashMap<String, Object> jsep = new HashMap<>();
        jsep.put("type", type);
        jsep.put("sdp", "v=0\r\n");
        return jsep;
    }

    private static HashMap<String, Object> completed() {
        HashMap<String, Object> candidate = new HashMap<>();
        candidate.put("completed", true);
        return candidate;
    }

    @Test
    public void publishSubscribeTrickleRoundTripReachesBothListeners() throws Exception {
        final Peer alice = new Peer(stub.getUrl(), "room1", "alice@tok");
        alice.socket.connect();
        assertEquals("connected", alice.next());
        assertEquals("fast_auth", alice.next());
        // The fast-auth payload names the feed this user will publish, and it is later matched
        // against the webrtcup event.
        final String aliceFeed = alice.payload().getString("feed");

        JanusResponse published = alice.call(cb -> alice.socket.publish("audio", jsep("offer"), cb));
        assertTrue(published.isSuccess());
        assertEquals("answer", published.getPayload().getJSONObject("jsep").getString("type"));
        assertEquals("publish", published.getOriginatingCall().getString("request"));
        // Ending the trickle completes the publish, which arrives as webrtcup carrying the same
        // feed.
        assertTrue(alice.call(cb -> alice.socket.trickle(null, "audio", completed(), cb)).isSuccess());
        assertEquals("webrtc:webrtcup", alice.next());
        assertEquals(aliceFeed, alice.payload().getString("feed"));

        final Peer bob = new Peer(stub.getUrl(), "room1", "bob@tok");
        bob.socket.connect();
        assertEquals("connected", bob.next());
        assertEquals("fast_auth", bob.next());
        JSONObject feeds = bob.payload();
        // Bob joins after Alice has published, so his fast-auth list already holds her feed as its
        // first entry.
        assertEquals(aliceFeed, feeds.getJSONArray("feeds").getJSONObject(0).getString("feed"));

        JanusResponse offer = bob.call(cb -> bob.socket.subscribe(aliceFeed, "audio", cb));
        assertEquals("offer", offer.getPayload().getJSONObject("jsep").getString("type"));
        // Subscribing runs in three steps: subscribe yields an offer, start sends the answer, and
        // a completed trickle ends it.
        assertTrue(bob.call(cb -> bob.socket.start(aliceFeed, "audio", jsep("answer"), cb)).isSuccess());
        assertTrue(bob.call(cb -> bob.socket.trickle(aliceFeed, "audio", completed(), cb)).isSuccess());
        assertEquals("webrtc:webrtcup", bob.next());
        assertEquals("alice@tok", bob.payload().getString("user"));

        assertTrue(bob.call(cb -> bob.socket.publish("audio", jsep("offer"), cb)).isSuccess());
        // Bob's publish is announced to Alice as a feed event naming him as the user.
        assertEquals("feed", alice.next());
        assertEquals("bob@tok", alice.payload().getString("user"));

        HashMap<String, Object> sound = new HashMap<>();
        sound.put("sound", "applause");
        alice.socket.broadcast(sound);
        assertEquals("broadcast", bob.next());
        JSONObject heard = bob.payload();
        assertEquals("applause", heard.getString("sound"));
        // The receiver sees the sender under from, a field the broadcast payload did not include.
        assertEquals("alice@tok", heard.getString("from"));

        assertTrue(bob.call(cb -> bob.socket.logout(cb)).isSuccess());
        // Bob's logout reaches Alice as a leaving event naming him, followed by destroyed.
        assertEquals("webrtc:leaving", alice.next());
        assertEquals("bob@tok", alice.payload().getString("user"));
        assertEquals("destroyed", alice.next());
        // Alice's log holds exactly the three requests she sent, in sending order; the subscribe
        // was sent by Bob, not by her.
        assertEquals("[publish, trickle, broadcast]", stub.getRequestNames("alice@tok").toString());

        alice.socket.disconnect();
        assertEquals("disconnected", alice.next());
        bob.socket.disconnect();
        assertEquals("disconnected", bob.next());
        // Gives a duplicate disconnected callback time to arrive before the check that none did.
        Thread.sleep(200);
        assertNull("a local disconnect is reported once", alice.events.poll());
    }

    @Test
    public void failedRequestsAndLostServerAreReported() throws Exception {
        final Peer alice = new Peer(stub.getUrl(), "room2", "alice@tok");
        alice.socket.connect();
        assertEquals("connected", alice.next());
        assertEquals("fast_auth", alice.next());

        JanusResponse missing = alice.call(cb -> alice.socket.subscribe("feed-404", "audio", cb));
        assertFalse(missing.isSuccess());
        // The stub's error text is handed through unchanged.
        assertEquals("no such feed", missing.getError());
        // A publish without a session description does not succeed.
        assertFalse(alice.call(cb -> alice.socket.publish("audio", null, cb)).isSuccess());

        stub.stop();
        // Stopping the server while connected is reported as disconnected, not as error.
        assertEquals("disconnected", alice.next());
        alice.socket.publish("audio", jsep("offer"), null);
        // The publish sent after the loss is absent from the log, so only the two earlier requests
        // reached the stub.
        assertEquals("[subscribe, publish]", stub.getRequestNames(null).toString());
    }

    @Test
    public void unreachableServerReportsError() throws Exception {
        String url = stub.getUrl();
        // The URL is read before stopping, so the peer points at an address where nothing listens.
        stub.stop();
        Peer alice = new Peer(url, "room3", "alice@tok");
        alice.socket.connect();
        // A first connect that fails reports error rather than disconnected.
        assertEquals("error", alice.next());
    }
}
