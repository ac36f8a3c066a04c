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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.TestServers;
import tv.tok.conference.janus.TextureViewRenderer;
import tv.tok.permission.PermissionHelper;
import tv.tok.stubs.JanusStub;
import tv.tok.ui.conference.RingtoneActivity;
import tv.tok.ui.conference.RingtoneService;
import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * Calls between the SDK's user and a friend played by the test (RemoteUser), through the XMPP
 * stand-in and JanusStub.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCallTest {

    private Application app;
    private JanusStub janus;
    private RemoteUser friend;
    private String me;
    private String ringingRoom;
    private final List<String> heard = new ArrayList<>();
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

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServers.initSdk(app);
        janus = JanusStub.start();
        AppConfig.getPreferences(app).edit().putString("conference.url", janus.getUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        me = TestServers.registerAndLogin(app, TestServers.newEmail("me"));
        friend = new RemoteUser("friend" + Long.toString(System.nanoTime(), 36));
        ConferenceManager.addListener(listener, false);
    }

    @After
    public void tearDown() throws Exception {
        ConferenceManager.removeListener(listener);
        if (ringingRoom != null) {
            friend.signal(me, ConferenceManager.SIGNAL_CANCEL, ringingRoom);
            long settled = System.currentTimeMillis() + 1000;
            TestServers.await(() -> System.currentTimeMillis() > settled);
        }
        if (ConferenceManager.isInConference()) {
            ConferenceManager.endConference(app, ConferenceManager.EndConferenceReason.HANGUP, null);
            TestServers.await(() -> !ConferenceManager.isInConference());
        }
        friend.close();
        janus.stop();
    }

    private User friendUser() throws Exception {
        return UserManager.getUser(app, friend.jid);
    }

    /** The friend invites the SDK's user; returns the ringing screen, started and shown. */
    private ActivityController<RingtoneActivity> ring(String room) throws Exception {
        friend.signal(me, ConferenceManager.SIGNAL_INVITE, room);
        ringingRoom = room;
        final Intent[] screen = new Intent[1];
        TestServers.await(() -> (screen[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(RingtoneActivity.class.getName(), screen[0].getComponent().getClassName());
        assertEquals(RingtoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ActivityController<RingtoneActivity> ringing = Robolectric.buildActivity(RingtoneActivity.class, screen[0]).setup();
        assertTrue(TestServers.registeredNotExported(app, RingtoneActivity.DISMISS_ACTION));
        return ringing;
    }

    private Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void friendCallsAndUserAnswersThenFriendHangsUp() throws Exception {
        friend.join(janus.getUrl(), "room-a");
        assertEquals("webrtc:webrtcup:self", friend.nextEvent());
        RingtoneActivity ringing = ring("room-a").get();
        assertEquals(friendUser().getDisplayName(), ((TextView) ringing.findViewById(R.id.toktv_ringtone_name)).getText().toString());

        ringing.findViewById(R.id.toktv_ringtone_accept).performClick();
        TestServers.await(() -> heard.contains("connected " + friend.jid));
        assertTrue(ringing.isFinishing());
        assertEquals("[started 1, connected " + friend.jid + "]", heard.toString());
        assertTrue(ConferenceManager.isInConference());
        assertEquals(friend.jid, ConferenceManager.getConnectedUsers()[0].getJid());
        assertEquals("feed", friend.nextEvent());
        assertEquals("webrtc:webrtcup", friend.nextEvent());

        ConferenceManager.setMicMuted(true);
        assertTrue(ConferenceManager.isMicMuted());
        ConferenceManager.setMicMuted(false);
        assertFalse(ConferenceManager.isMicMuted());

        friend.leave();
        TestServers.await(() -> heard.contains("ended"));
        assertFalse(ConferenceManager.isInConference());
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
        assertEquals("[joined]", outcome.toString());
        assertTrue(invite.startsWith("invite "));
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
        while (!"destroyed".equals(event = friend.nextEvent())) {
            assertFalse(event, event.equals("error"));
        }
    }

    @Test
    public void videoCallShowsTheFriendsVideoFloatingOverTheActivity() throws Exception {
        Activity activity = host();
        ConferenceManager.callUser(activity, friendUser(), null);
        friend.sendVideo = true;
        friend.join(janus.getUrl(), friend.nextSignal().substring("invite ".length()));
        TestServers.await(() -> heard.contains("connected " + friend.jid) && subscribedToVideo());
        long settled = System.currentTimeMillis() + 500;
        TestServers.await(() -> System.currentTimeMillis() > settled);
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();

        // checked without running the looper: the floating views drift for as long as they are shown
        ConferenceManager.showVideo(activity, false);
        assertTrue(find(content, TextureViewRenderer.class) != null);
        ConferenceManager.showVideo(activity, true);
        assertEquals(before, content.getChildCount());
    }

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
    public void rejectedCallEndsForTheCaller() throws Exception {
        ConferenceManager.startConference(host(), new User[]{friendUser()}, null);
        String room = friend.nextSignal().substring("invite ".length());
        friend.signal(me, ConferenceManager.SIGNAL_REJECT, room);
        TestServers.await(() -> heard.contains("ended"));
        assertEquals("[started 1, removed " + friend.jid + ", ended]", heard.toString());
        assertEquals(ConferenceManager.EndConferenceReason.REJECTED, ConferenceManager.getLastEndReason());
    }

    @Test
    public void unansweredCallLeavesAMissedCallNotification() throws Exception {
        ActivityController<RingtoneActivity> ringing = ring("room-b");
        friend.signal(me, ConferenceManager.SIGNAL_CANCEL, "room-b");
        TestServers.await(() -> ringing.get().isFinishing());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(friendUser().getDisplayName(), shadowOf(posted.get(0)).getContentText().toString());
        assertEquals(RingtoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void answeringWithoutMicrophonePermissionRejectsAndSaysWhy() throws Exception {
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
        assertEquals("[SecurityException]", heard.toString());
        assertFalse(ConferenceManager.isInConference());

        RingtoneActivity ringing = ring("room-c").get();
        ringing.findViewById(R.id.toktv_ringtone_accept).performClick();
        ringing.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("reject room-c", friend.nextSignal());
        assertEquals(app.getString(R.string.toktv_permission_recordaudio_missing), ShadowToast.getTextOfLatestToast());
        assertTrue(janus.getRequests().isEmpty());
        assertFalse(ConferenceManager.isInConference());
    }
}
