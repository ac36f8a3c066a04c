/*
 * Drives whole calls between the SDK's user (me) and one or more RemoteUser instances played by
 * the test, with ConferenceManager talking to a fresh JanusStub. Each test registers and logs in a
 * new user, points conference.url at the stub, and grants the microphone. A ConferenceManager
 * listener records each callback as a string in heard, so assertions can check the order of
 * started, connected, removed and ended events. An invite signal from the friend starts
 * RingtoneActivity and RingtoneService. tearDown cancels any ringing room, hangs up any conference
 * and destroys every collected host activity, in that order. Floating-view tests pause
 * Robolectric's frames and advance the main looper with tick.
 */
package tv.tok.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.webrtc.AudioTrack;
import org.webrtc.PeerConnection;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.TestServers;
import tv.tok.TokTvOverlayTest;
import tv.tok.conference.janus.TextureViewRenderer;
import tv.tok.example.ExampleActivity;
import tv.tok.media.Downloader;
import tv.tok.permission.PermissionHelper;
import tv.tok.sound.SoundPlayer;
import tv.tok.sound.SoundRegistry;
import tv.tok.stubs.HttpStub;
import tv.tok.stubs.JanusStub;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.conference.FloatingViewLayer;
import tv.tok.ui.conference.RingtoneActivity;
import tv.tok.ui.conference.RingtoneService;
import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * Calls between the SDK's user and a friend played by the test (RemoteUser), through the XMPP
 * stand-in and JanusStub, in the example host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TokTvOverlayTest.HostApplication.class)
public class ConferenceCallTest {

    private Application app;
    private JanusStub janus;
    private RemoteUser friend;
    private String me;
    /**
     * Room the friend last invited the user into through ring; tearDown cancels it unless the test
     * has cleared it.
     */
    private String ringingRoom;
    /**
     * Each listener callback appends one entry; tests compare the whole list as a string to check
     * both content and order.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Host activities a test keeps; tearDown pauses, stops and destroys each one.
     */
    private final List<ActivityController<?>> hosts = new ArrayList<>();
    /**
     * Entries read "started N" with N the number of other members, or an event name followed by
     * the user's jid.
     */
    private final ConferenceManager.ConferenceListener listener = new ConferenceManager.ConferenceListener() {
        @Override
        public void onStarted(boolean group, User[] members) {
            heard.add("started " + members.length);
        }

        @Override
        public void onEnded() {
            heard.add("ended");
        }

        @Override
        public void onRemoved(User user) {
            heard.add("removed " + user.getJid());
        }

        @Override
        public void onAudioConnected(User user) {
            heard.add("connected " + user.getJid());
        }

        @Override
        public void onAudioDisconnected(User user) {
            heard.add("disconnected " + user.getJid());
        }
    };

    @BeforeClass
    public static void startHttp() throws Exception {
        // The HTTP services are started once for the whole class and shared by every test in it.
        TokTvOverlayTest.startStandIns();
    }

    @AfterClass
    public static void stopHttp() {
        TokTvOverlayTest.stopStandIns();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new JanusStub for each test, saved under conference.url before login so the conference
        // code reaches this stub.
        janus = JanusStub.start();
        // commit() writes synchronously, so the URL is stored before login runs.
        AppConfig.getPreferences(app).edit().putString("conference.url", janus.getUrl()).commit();
        // Every test starts with the microphone granted; the permission test denies it again
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        me = TestServers.registerAndLogin(app, TestServers.newEmail("me"));
        // The nanoTime suffix in base 36 gives each test's friend a distinct name.
        friend = new RemoteUser("friend" + Long.toString(System.nanoTime(), 36));
        ConferenceManager.addListener(listener, false);
    }

    @After
    public void tearDown() throws Exception {
        ConferenceManager.removeListener(listener);
        // A ring still going is cancelled by the friend, and the test then waits a fixed second of
        // wall-clock time for the cancel to be handled.
        if (ringingRoom != null) {
            friend.signal(me, ConferenceManager.SIGNAL_CANCEL, ringingRoom);
            long settled = System.currentTimeMillis() + 1000;
            TestServers.await(() -> System.currentTimeMillis() > settled);
        }
        // A conference still running is hung up, ticking the looper while waiting so that
        // main-thread work can run.
        if (ConferenceManager.isInConference()) {
            ConferenceManager.endConference(app, ConferenceManager.EndConferenceReason.HANGUP, null);
            TestServers.await(() -> tick() && !ConferenceManager.isInConference());
        }
        // Hosts are destroyed only after the call has ended.
        for (ActivityController<?> host : hosts) {
            host.pause().stop().destroy();
        }
        // The friend and the JanusStub close last, after the SDK has left the call.
        friend.close();
        janus.stop();
        // the next test's host app attaches its base context before HostApplication.onCreate
        // resets these
        AppConfig.preferredLanguage = null;
        AppConfig.appContext = null;
    }

    /**
     * Moves the main looper's clock on by 20 ms. The floating views drift for as long as they are
     * shown, so tests that show them pause Robolectric's frames, which then run only on the clock.
     */
    private static boolean tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Always true, so it can sit first in an await condition and advance the clock on every
        // poll.
        return true;
    }

    private User friendUser() throws Exception {
        return UserManager.getUser(app, friend.jid);
    }

    /** The friend invites the SDK's user; returns the ringing screen, started and shown. */
    private ActivityController<RingtoneActivity> ring(String room) throws Exception {
        friend.signal(me, ConferenceManager.SIGNAL_INVITE, room);
        ringingRoom = room;
        final Intent[] screen = new Intent[1];
        // Polls until the invite has started an activity; the one-element array lets the lambda
        // hand that intent out.
        TestServers.await(() -> (screen[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(RingtoneActivity.class.getName(), screen[0].getComponent().getClassName());
        // Ringing also starts RingtoneService, which is checked right after the screen.
        assertEquals(RingtoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The started intent is only recorded, so the screen is built from it here to get real
        // views.
        ActivityController<RingtoneActivity> ringing = Robolectric.buildActivity(RingtoneActivity.class, screen[0]).setup();
        // Once the screen is set up, its dismiss receiver must be registered and not exported.
        assertTrue(TestServers.registeredNotExported(app, RingtoneActivity.DISMISS_ACTION));
        return ringing;
    }

    /**
     * A plain resumed Activity used as the context a call starts from; it is not added to hosts,
     * so tearDown does not destroy it.
     */
    private Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void friendCallsAndUserAnswersThenFriendHangsUp() throws Exception {
        // The friend is already in room-a on Janus before inviting, so its first event is its own
        // webrtcup.
        friend.join(janus.getUrl(), "room-a");
        assertEquals("webrtc:webrtcup:self", friend.nextEvent());
        RingtoneActivity ringing = ring("room-a").get();
        assertEquals(friendUser().getDisplayName(), ((TextView) ringing.findViewById(R.id.toktv_ringtone_name)).getText().toString());

        // Accepting finishes the ringing screen and joins the call; the await ends once the
        // friend's audio is connected.
        ringing.findViewById(R.id.toktv_ringtone_accept).performClick();
        TestServers.await(() -> heard.contains("connected " + friend.jid));
        assertTrue(ringing.isFinishing());
        // "started 1" counts the single other member, and it comes before the audio connection.
        assertEquals("[started 1, connected " + friend.jid + "]", heard.toString());
        assertTrue(ConferenceManager.isInConference());
        assertEquals(friend.jid, ConferenceManager.getConnectedUsers()[0].getJid());
        assertEquals("feed", friend.nextEvent());
        assertEquals("webrtc:webrtcup", friend.nextEvent());

        // The track taken from the peer connection publishing the user's audio: muting must
        // disable it, and unmuting must enable it again.
        AudioTrack sent = publishedAudio().getTrack();
        ConferenceManager.setMicMuted(true);
        assertTrue(ConferenceManager.isMicMuted());
        assertFalse(sent.enabled());
        ConferenceManager.setMicMuted(false);
        assertTrue(sent.enabled());

        // When the friend leaves a two-person call, the call ends for the user as well.
        friend.leave();
        TestServers.await(() -> heard.contains("ended"));
        assertFalse(ConferenceManager.isInConference());
        // containsAll accepts these four request names in any order, alongside any others the user
        // sent.
        assertTrue(janus.getRequestNames(me).containsAll(Arrays.asList("publish", "subscribe", "start", "trickle")));
    }

    @Test
    public void userCallsFriendWhoAnswersThenUserHangsUp() throws Exception {
        final List<String> outcome = new ArrayList<>();
        ConferenceManager.startConference(host(), new User[]{friendUser()}, new ConferenceManager.CallCallback() {
            @Override
            public void onConferenceJoined() {
                outcome.add("joined");
            }

            @Override
            public void onConferenceError(Exception error) {
                outcome.add("error " + error.getMessage());
            }
        });
        String invite = friend.nextSignal();
        // onConferenceJoined has already been called by the time the friend has the invite, before
        // the friend has joined.
        assertEquals("[joined]", outcome.toString());
        // The invite signal reads "invite " followed by the room name, which the friend then
        // joins.
        assertTrue(invite.startsWith("invite "));
        // The friend counts as invited before answering.
        assertEquals(friend.jid, ConferenceManager.getInvitedUsers()[0].getJid());

        friend.join(janus.getUrl(), invite.substring("invite ".length()));
        TestServers.await(() -> heard.contains("connected " + friend.jid));

        ConferenceManager.endConference(app, ConferenceManager.EndConferenceReason.HANGUP, new ConferenceManager.EndCallback() {
            @Override
            public void onConferenceEnded() {
                outcome.add("ended");
            }

            @Override
            public void onConferenceEndError(Exception e) {
                outcome.add("end error");
            }
        });
        TestServers.await(() -> outcome.contains("ended"));
        assertEquals("[started 1, connected " + friend.jid + ", ended]", heard.toString());
        String event;
        // Reads the friend's events until the room is destroyed, failing on any error event along
        // the way.
        while (!"destroyed".equals(event = friend.nextEvent())) {
            assertFalse(event, event.equals("error"));
        }
    }

    /**
     * Reads ConferenceManager's private static conference field by reflection, then returns the
     * entry in its peers map whose key is the myFeed value followed by "/audio" (a feed of 12
     * gives "12/audio"). Returns null if there is no such entry, and throws if no conference is
     * set.
     */
    @SuppressWarnings("unchecked")
    private static PeerConnection publishedAudio() throws Exception {
        Field current = ConferenceManager.class.getDeclaredField("conference");
        current.setAccessible(true);
        Object conference = current.get(null);
        Field peers = conference.getClass().getDeclaredField("peers");
        Field feed = conference.getClass().getDeclaredField("myFeed");
        peers.setAccessible(true);
        feed.setAccessible(true);
        return ((Map<String, PeerConnection>) peers.get(conference)).get(feed.get(conference) + "/audio");
    }

    /** A group call (audio) from the host, answered by the friend. */
    private void callFrom(Activity host) throws Exception {
        // Null callback: this helper waits on the listener's connected entry instead.
        ConferenceManager.startConference(host, new User[]{friendUser()}, null);
        // The friend answers by joining the room named in its invite signal.
        friend.join(janus.getUrl(), friend.nextSignal().substring("invite ".length()));
        TestServers.await(() -> heard.contains("connected " + friend.jid));
    }

    /**
     * Hosts built here are destroyed in tearDown; those built directly are left to the test.
     */
    private ActivityController<ExampleActivity> exampleHost(Intent intent) {
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        hosts.add(host);
        return host;
    }

    @Test
    public void videoButtonTurnsVideoOnThenOffAndTheViewsFollowARecreatedHost() throws Exception {
        // The friend publishes video too, so the user has a remote video to subscribe to.
        friend.sendVideo = true;
        // Built directly rather than through exampleHost, because the test stops and destroys this
        // host itself.
        ActivityController<ExampleActivity> old = Robolectric.buildActivity(ExampleActivity.class).setup();
        callFrom(old.get());
        ViewGroup first = old.get().findViewById(android.R.id.content);
        // Frames are paused before video turns on, so the floating views move only when tick
        // advances the clock.
        ShadowChoreographer.setPaused(true);
        old.get().findViewById(R.id.toktv_video).performClick();
        TestServers.await(() -> tick() && find(first, TextureViewRenderer.class) != null);
        // Video counts as on only when the manager says so and the user has asked Janus for a
        // remote video feed.
        assertTrue(ConferenceManager.isVideoOn() && subscribedToVideo());

        // re-created as the add-to-call path's FLAG_ACTIVITY_CLEAR_TOP does it
        old.pause();
        ExampleActivity host = exampleHost(null).get();
        old.stop().destroy();
        // One tick lets the video view move into the new host's content.
        tick();
        ViewGroup second = host.findViewById(android.R.id.content);
        assertTrue(find(second, TextureViewRenderer.class) != null);
        assertEquals(null, find(first, TextureViewRenderer.class));
        // Turning video off removes the renderer at once, but the stop request reaches Janus
        // later, so it is awaited.
        host.findViewById(R.id.toktv_video).performClick();
        assertEquals(null, find(second, TextureViewRenderer.class));
        assertFalse(ConferenceManager.isVideoOn());
        TestServers.await(() -> janus.getRequestNames(me).contains("stop"));
    }

    @Test
    public void eachFloatingVideoOfAGroupCallWithThreeOthersLiesOnScreen() throws Exception {
        // The friend plus two more users; only the two extra ones are closed in finally, because
        // tearDown closes the friend.
        List<RemoteUser> others = Arrays.asList(friend,
                new RemoteUser("second" + Long.toString(System.nanoTime(), 36)), new RemoteUser("third" + Long.toString(System.nanoTime(), 36)));
        try {
            ExampleActivity host = exampleHost(null).get();
            User[] users = new User[others.size()];
            for (int i = 0; i < users.length; i++) {
                others.get(i).sendVideo = true;
                users[i] = UserManager.getUser(app, others.get(i).jid);
            }
            ConferenceManager.startConference(host, users, null);
            for (RemoteUser other : others) {
                other.join(janus.getUrl(), other.nextSignal().substring("invite ".length()));
            }
            // Waits for all three to connect before video is turned on.
            TestServers.await(() -> ConferenceManager.getConnectedUsers().length == 3);
            ShadowChoreographer.setPaused(true);
            host.findViewById(R.id.toktv_video).performClick();
            // The FloatingViewLayer found in the host's content holds the floating videos.
            ViewGroup layer = (ViewGroup) find(host.findViewById(android.R.id.content), FloatingViewLayer.class);
            TestServers.await(() -> tick() && layer.getChildCount() == 3);
            // One more tick after the third child appears, so its position is settled before the
            // bounds are read.
            tick();
            for (int i = 0; i < 3; i++) {
                View video = layer.getChildAt(i);
                // Each child's rectangle must lie inside the layer's; the message gives both
                // rectangles if it does not.
                assertTrue("video " + i + " at " + video.getLeft() + "," + video.getTop() + " in " + layer.getWidth() + "x" + layer.getHeight(),
                        video.getLeft() >= 0 && video.getTop() >= 0 && video.getRight() <= layer.getWidth() && video.getBottom() <= layer.getHeight());
            }
        } finally {
            others.get(1).close();
            others.get(2).close();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFriendsSoundFloatsInAnAudioCall() throws Exception {
        try (HttpStub server = new HttpStub()) {
            // The catalogue lists one sound, "goal", with its image and sound URLs on the same
            // local server.
            server.serve("/sounds.json", ("[{\"id\":\"goal\",\"image\":\"" + server.url("/goal.png") + "\",\"sound\":\""
                    + server.url("/goal.mp3") + "\"}]").getBytes(StandardCharsets.UTF_8), "application/json");
            server.serve("/goal.png", new byte[]{1}, "image/png");
            server.serve("/goal.mp3", new byte[]{2}, "audio/mpeg");
            AppConfig.getPreferences(app).edit().putString("sounds.url", server.url("/sounds.json")).commit();
            // sounds.url is set before SoundRegistry.initialize reads the catalogue; the await
            // polls until goal is registered.
            SoundRegistry.initialize(app);
            TestServers.await(() -> SoundRegistry.getSound("goal") != null);
            // The sound plays from Downloader's cached copy of the mp3, so that file is the source
            // given a 1000 ms length.
            String played = Downloader.getCachedFile(server.url("/goal.mp3")).getAbsolutePath();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played), new ShadowMediaPlayer.MediaInfo(1000, 0));
            try {
                Activity activity = exampleHost(null).get();
                callFrom(activity);
                ShadowChoreographer.setPaused(true);
                // The friend broadcasts the goal sound id in the call, and its icon floats in the
                // host while it plays.
                friend.broadcast("goal");
                TestServers.await(() -> tick() && activity.findViewById(R.id.toktv_sound_icon) != null);
                // 2000 ms is twice the 1000 ms length set above, so playback has ended and the
                // icon must be gone.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
                assertEquals("gone once played", null, activity.findViewById(R.id.toktv_sound_icon));
            } finally {
                // The catalogue is reset to empty and reloaded so that no sound carries over into
                // the next test.
                server.serve("/sounds.json", "[]".getBytes(StandardCharsets.UTF_8), "application/json");
                SoundRegistry.initialize(app);
                TestServers.await(() -> tick() && SoundRegistry.getSounds().length == 0);
            }
        }
    }

    /**
     * True when any Janus request from the user is a trickle whose payload names a feed with
     * medium "video", that is, a request for a remote video.
     */
    private boolean subscribedToVideo() {
        for (JSONObject request : janus.getRequests()) {
            JSONObject payload = request.optJSONObject("payload");
            if (me.equals(request.optString("from")) && "trickle".equals(request.optString("request"))
                    && payload.has("feed") && "video".equals(payload.optString("medium"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * type, visiting children in index order; null if none is.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void ringingPlaysTheInviteUntilDeclinedWithAMessageWhichOpensTheChat() throws Exception {
        // Gives the invite sound a 3000 ms length, so ringing for 10 s outlasts a single play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, SoundPlayer.getSoundUri("tok_invite")), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<Boolean> playing = new ArrayList<>();
        // The registered listener appends each play-state change of the invite on RING_CHANNEL to
        // playing.
        SoundPlayer.register(ConferenceManager.RING_CHANNEL, "tok_invite", playing::add);
        RingtoneActivity ringing = ring("room-d").get();
        TestServers.await(() -> playing.contains(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // One false, then a single true, and no false after 10 s: playback did not stop when the 3
        // s sound ended.
        assertEquals("the 3 s sound rings on for 10 s", "[false, true]", playing.toString());

        // Reject-and-chat sends a reject for the room, stops the ring (the third entry, false) and
        // starts ChatActivity.
        ringing.findViewById(R.id.toktv_ringtone_rejectandchat).performClick();
        assertEquals("reject room-d", friend.nextSignal());
        assertEquals("[false, true, false]", playing.toString());
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // destroyed in tearDown, so that its loader does not query the next test's stores
        ActivityController<ChatActivity> opened = Robolectric.buildActivity(ChatActivity.class, chat).setup();
        hosts.add(opened);
        assertFalse(opened.get().isFinishing());
    }

    @Test
    public void rejectedCallEndsForTheCaller() throws Exception {
        ConferenceManager.startConference(host(), new User[]{friendUser()}, null);
        String room = friend.nextSignal().substring("invite ".length());
        // The friend rejects without ever joining; the user's call removes the friend and, with
        // nobody left, ends with reason REJECTED.
        friend.signal(me, ConferenceManager.SIGNAL_REJECT, room);
        TestServers.await(() -> heard.contains("ended"));
        assertEquals("[started 1, removed " + friend.jid + ", ended]", heard.toString());
        assertEquals(ConferenceManager.EndConferenceReason.REJECTED, ConferenceManager.getLastEndReason());
    }

    @Test
    public void unansweredCallLeavesAMissedCallNotificationThatCallsBackInTheHost() throws Exception {
        // An example host is built first and kept in hosts for tearDown.
        exampleHost(null);
        ActivityController<RingtoneActivity> ringing = ring("room-b");
        // The friend cancels before the user answers.
        friend.signal(me, ConferenceManager.SIGNAL_CANCEL, "room-b");
        // The cancel finishes the ringing screen and stops RingtoneService. It posts exactly one
        // notification, whose text is the friend's name. heard stays empty because no call
        // started.
        TestServers.await(() -> ringing.get().isFinishing());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(friendUser().getDisplayName(), shadowOf(posted.get(0)).getContentText().toString());
        assertEquals(RingtoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(heard.isEmpty());

        // Cleared so tearDown does not cancel a ring that has already ended.
        ringingRoom = null;
        // The notification's content intent starts ExampleActivity; a host built from that intent
        // places a new call, seen by the friend as a fresh invite.
        posted.get(0).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(ExampleActivity.class.getName(), tap.getComponent().getClassName());
        exampleHost(tap);
        assertTrue(friend.nextSignal().startsWith("invite "));
    }

    @Test
    public void answeringWithoutMicrophonePermissionRejectsAndSaysWhy() throws Exception {
        // The microphone is denied for this test only; setUp grants it again for the next one.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ConferenceManager.startConference(host(), new User[]{friendUser()}, new ConferenceManager.CallCallback() {
            @Override
            public void onConferenceJoined() {
                heard.add("joined");
            }

            @Override
            public void onConferenceError(Exception error) {
                heard.add(error.getClass().getSimpleName());
            }
        });
        // The SecurityException is reported at once, since heard is read without waiting, and no
        // conference starts.
        assertEquals("[SecurityException]", heard.toString());
        assertFalse(ConferenceManager.isInConference());

        RingtoneActivity ringing = ring("room-c").get();
        // Accepting asks for the permission. The denied result is handed to the screen directly,
        // and the screen then rejects the room and shows the missing-microphone toast.
        ringing.findViewById(R.id.toktv_ringtone_accept).performClick();
        ringing.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("reject room-c", friend.nextSignal());
        assertEquals(app.getString(R.string.toktv_permission_recordaudio_missing), ShadowToast.getTextOfLatestToast());
        // Neither attempt sent any request to Janus.
        assertTrue(janus.getRequests().isEmpty());
        assertFalse(ConferenceManager.isInConference());
    }
}
