/*
 * All state changes run on one main-thread handler. Socket callbacks are dropped once their
 * Conference has ended or been replaced, so the static conference and invitation fields are only
 * touched there. A call goes through these steps: connect, fast-auth (own feed id, publish audio
 * and optionally video, subscribe to existing feeds), then the server's webrtcup for the own
 * audio. That webrtcup marks the Conference started, sends invitations for an outgoing call, and
 * fires onStarted and the CallCallback. Each Conference tracks users by jid and peer connections
 * by "feed/medium" keys. Every ending (hangup, failure, remote leave, lost socket) goes through
 * finish, which runs once, closes everything, clears the static field, and reports to listeners or
 * callbacks.
 */
package tv.tok.conference;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.tok.AppConfig;
import tv.tok.LoginStateManager;
import tv.tok.R;
import tv.tok.conference.janus.JanusResponse;
import tv.tok.conference.janus.JanusSocket;
import tv.tok.conference.janus.TextureViewRenderer;
import tv.tok.permission.PermissionHelper;
import tv.tok.session.UserSession;
import tv.tok.sound.SoundPlayer;
import tv.tok.sound.SoundRegistry;
import tv.tok.sysnotification.SystemNotification;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.conference.FloatingViewLayer;
import tv.tok.ui.conference.RingtoneActivity;
import tv.tok.ui.conference.RingtoneService;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.IntentLauncher;
import tv.tok.xmpp.TokTvClient;

/**
 * Calls between users. The caller joins a room on the conference signalling server (JanusSocket),
 * publishes its audio and invites the others over XMPP; an invitee rings (RingtoneService and
 * RingtoneActivity) until it answers through ConferenceActions.EVENT_ACTION, the caller gives up
 * or the invitation stops being repeated. Everyone in the room subscribes to the others' feeds.
 * All state lives on the main thread.
 */
public class ConferenceManager {

    /**
     * These action strings are both sent and matched in handleSignal, so both ends of a call must
     * use the same values.
     */
    public static final String SIGNAL_INVITE = "invite";
    public static final String SIGNAL_CANCEL = "cancel";
    public static final String SIGNAL_REJECT = "reject";
    public static final String SIGNAL_BUSY = "busy";

    /**
     * The caller resends invitations every RING_INTERVAL and gives up after RING_TIMEOUT, which is
     * six rounds. The callee counts an invitation as missed when no repeat arrives within
     * INVITE_TIMEOUT, so that value must stay above RING_INTERVAL or the ringing would stop
     * between repeats. LOGOUT_TIMEOUT caps the wait for the server's logout reply.
     */
    static final long RING_INTERVAL = 5000L;
    static final long RING_TIMEOUT = 30000L;
    static final long INVITE_TIMEOUT = 15000L;
    static final long LOGOUT_TIMEOUT = 3000L;
    /**
     * These are SoundPlayer channels: RING_CHANNEL carries the looping ringtone of an incoming
     * invitation, and SOUND_CHANNEL carries sounds played during a call.
     */
    static final int SOUND_CHANNEL = 3;
    static final int RING_CHANNEL = 1;

    public enum EndConferenceReason {
        HANGUP,
        REJECTED,
        NO_ANSWER,
        REMOTE_HANGUP,
        ERROR
    }

    public interface CallCallback {
        void onConferenceJoined();

        void onConferenceError(Exception error);
    }

    public interface AddCallback {
        void onConferenceJoinedAfterStart();

        void onConferenceJoinError(Exception error);
    }

    public interface EndCallback {
        void onConferenceEnded();

        void onConferenceEndError(Exception e);
    }

    public interface ConferenceListener {
        void onStarted(boolean group, User[] members);

        void onEnded();

        /**
         * The defaults are empty, so listeners override only the events they need.
         * ConferenceListenerAdapter also stubs the two required methods.
         */
        default void onAdded(User user) {
        }

        default void onRemoved(User user) {
        }

        default void onAudioConnected(User user) {
        }

        default void onAudioDisconnected(User user) {
        }
    }

    public static class ConferenceListenerAdapter implements ConferenceListener {
        @Override
        public void onStarted(boolean group, User[] members) {
        }

        @Override
        public void onEnded() {
        }
    }

    /**
     * Every post and timer in this class goes through this main-looper handler, which keeps all
     * state on one thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets a listener add or remove listeners while it is being notified,
     * without a ConcurrentModificationException.
     */
    private static final List<ConferenceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * At most one call and one incoming invitation exist at a time. conference is set before
     * connecting and cleared in finish. lastEndReason outlives the conference it describes.
     */
    private static Conference conference;
    private static Invitation invitation;
    private static EndConferenceReason lastEndReason;

    private static String tag() {
        return AppConfig.logTag + ".ConferenceManager";
    }

    public static void addListener(ConferenceListener listener, boolean notifyCurrent) {
        // Adding the same listener twice is ignored. With notifyCurrent, a late listener gets
        // onStarted replayed, but only for a call that has already started, not one still
        // connecting.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (notifyCurrent && isInConference()) {
            listener.onStarted(conference.group, conference.members());
        }
    }

    public static void removeListener(ConferenceListener listener) {
        listeners.remove(listener);
    }

    /**
     * A group call: more users can be added while it runs.
     */
    public static void startConference(Activity activity, User[] users, CallCallback callback) {
        start(activity, users, true, false, callback);
    }

    /**
     * A one-to-one call that sends video as well as audio.
     */
    public static void callUser(Activity activity, User user, CallCallback callback) {
        start(activity, user == null ? null : new User[]{user}, false, true, callback);
    }

    private static void start(Activity activity, User[] users, boolean group, boolean video, CallCallback callback) {
        Exception error = null;
        User me = UserSession.getCurrentUser();
        // Checks run in this order, and the first failure is reported synchronously through the
        // callback with nothing created. For example, an empty user list while already in a call
        // reports "nobody to call".
        if (users == null || users.length == 0) {
            error = new IllegalArgumentException("nobody to call");
        } else if (conference != null) {
            error = new IllegalStateException("already in a conference");
        } else if (!PermissionHelper.hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            error = new SecurityException("the microphone permission is missing");
        } else if (me == null) {
            error = new IllegalStateException("not logged in");
        }
        if (error != null) {
            if (callback != null) {
                callback.onConferenceError(error);
            }
            return;
        }
        // An outgoing call gets a fresh random room name. The application context is kept rather
        // than the Activity.
        Conference c = new Conference(activity.getApplicationContext(), UUID.randomUUID().toString(), me.getJid(), group, video, true);
        // invited is keyed by jid, so the same user passed twice collapses into one entry.
        for (User user : users) {
            c.invited.put(user.getJid(), user);
        }
        c.callCallback = callback;
        // The field is set before connect, so a second start or an incoming invite already sees a
        // call in progress while the socket is still joining.
        conference = c;
        c.connect();
    }

    public static void addUsers(Activity activity, User[] users, AddCallback callback) {
        Conference c = conference;
        // Users can be added only to a started group call. Jids already invited are skipped, so
        // each new jid gets one invite and one onAdded. The callback fires immediately and does
        // not wait for anyone to answer.
        if (c == null || !c.started || !c.group) {
            if (callback != null) {
                callback.onConferenceJoinError(new IllegalStateException("no group call to add to"));
            }
            return;
        }
        for (User user : users) {
            if (!c.invited.containsKey(user.getJid())) {
                c.invited.put(user.getJid(), user);
                c.invite(user.getJid());
                for (ConferenceListener listener : listeners) {
                    listener.onAdded(user);
                }
            }
        }
        if (callback != null) {
            callback.onConferenceJoinedAfterStart();
        }
    }

    /**
     * The EndCallback is answered from finish, which may come later, after the server's logout
     * reply or LOGOUT_TIMEOUT.
     */
    public static void endConference(Context context, EndConferenceReason reason, EndCallback callback) {
        Conference c = conference;
        if (c == null) {
            if (callback != null) {
                callback.onConferenceEndError(new IllegalStateException("not in a conference"));
            }
            return;
        }
        c.endCallback = callback;
        c.hangup(reason);
    }

    public static boolean isInConference() {
        // While the socket is still joining, conference is non-null but started is false, so this
        // returns false; isGroupCall and isVideoOn already answer from the first moment.
        return conference != null && conference.started;
    }

    public static boolean isGroupCall() {
        return conference != null && conference.group;
    }

    public static boolean canAddToConference() {
        return isInConference() && conference.group;
    }

    public static User[] getInvitedUsers() {
        // Members are the invited users in insertion order, including those still ringing and not
        // yet connected.
        return conference == null ? new User[0] : conference.members();
    }

    public static User[] getConnectedUsers() {
        return conference == null ? new User[0] : conference.connected.values().toArray(new User[0]);
    }

    public static EndConferenceReason getLastEndReason() {
        return lastEndReason;
    }

    public static boolean isVideoOn() {
        return conference != null && conference.video;
    }

    public static boolean isMicMuted() {
        // Muting toggles the microphone track's enabled flag. The audio stream stays published.
        return conference != null && !conference.microphone.enabled();
    }

    public static void setMicMuted(boolean muted) {
        if (conference != null) {
            conference.microphone.setEnabled(!muted);
        }
    }

    /**
     * Starts sending video into the running call and shows the others' video floating over the
     * activity, or stops both when hide is true. Either way the floating views move onto the
     * activity.
     */
    public static void showVideo(Activity activity, boolean hide) {
        Conference c = conference;
        if (c == null || !c.started) {
            return;
        }
        // The floating layer belongs to one Activity. When the caller is a different one, the old
        // layer is detached before a new one is attached.
        if (c.layer == null || c.layer.getContext() != activity) {
            if (c.layer != null) {
                c.layer.detach();
            }
            c.layer = FloatingViewLayer.attach(activity);
        }
        // Only remote video peers that have reached webrtcup (listed in up) are shown or removed.
        // The own feed never reaches up.
        for (String key : c.peers.keySet()) {
            if (key.endsWith("/video") && c.up.contains(key)) {
                // Strips the suffix, so "f1/video" gives feed "f1".
                String feed = key.substring(0, key.length() - "/video".length());
                if (hide) {
                    c.layer.removeVideo(feed);
                } else {
                    c.showFeed(feed);
                }
            }
        }
        // The early return leaves the sending state alone when it already matches. For example,
        // video true with hide false gives true != false, so it returns; video false with hide
        // true also returns.
        if (c.video != hide) {
            return;
        }
        c.video = !hide;
        if (hide) {
            // Hiding closes the own video publisher and asks the server to stop own video (null
            // feed).
            c.closePeer(c.myFeed + "/video");
            c.socket.stop(null, "video", null);
        } else {
            // Showing publishes own video and subscribes to every remote feed known to offer
            // video. subscribe skips feeds already subscribed.
            c.publish("video");
            for (Map.Entry<String, Set<String>> feed : c.feedMedia.entrySet()) {
                if (feed.getValue().contains("video")) {
                    c.subscribe(feed.getKey(), "video");
                }
            }
        }
    }

    /**
     * Plays a sound to the others in the call: to one user, or to everyone when to is null.
     */
    public static void playSound(String soundId, User to) {
        Conference c = conference;
        if (c == null || !c.started || soundId == null) {
            return;
        }
        // The broadcast carries "sound" and, for a single recipient, "to". onBroadcast plays it
        // only when "to" is absent or equals the receiver's jid.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("sound", soundId);
        if (to != null) {
            payload.put("to", to.getJid());
        }
        c.socket.broadcast(payload);
    }

    /**
     * Entry for call signals arriving over XMPP (any thread): invite, cancel, reject, busy.
     */
    public static void onSignal(final Context context, final String from, final String action, final String room, final boolean group, final boolean video) {
        // Signals are moved onto the main handler so handleSignal never races the call state. Only
        // the application context is passed on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleSignal(context.getApplicationContext(), from, action, room, group, video);
            }
        });
    }

    private static void handleSignal(Context context, String from, String action, String room, boolean group, boolean video) {
        if (from == null || room == null || action == null) {
            return;
        }
        switch (action) {
            case SIGNAL_INVITE:
                // The invitee replies BUSY when it is in a call for another room or ringing for
                // another room. A repeat invite for the room it is already in is dropped silently.
                // For example, in room A, an invite for B gets BUSY, while an invite for A is
                // ignored.
                if (conference != null || (invitation != null && !invitation.room.equals(room))) {
                    if (conference == null || !conference.room.equals(room)) {
                        send(from, SIGNAL_BUSY, room, group, video);
                    }
                    return;
                }
                // The first invite for a room starts ringing. Every invite, including repeats,
                // pushes the missed-call timeout forward.
                if (invitation == null) {
                    invitation = new Invitation(context, from, room, group, video);
                    invitation.ring();
                }
                invitation.refresh();
                break;
            case SIGNAL_CANCEL:
                // A cancel counts only when it comes from the inviter of the room that is
                // currently ringing.
                if (invitation != null && invitation.room.equals(room) && invitation.inviter.equals(from)) {
                    invitation.missed();
                }
                break;
            case SIGNAL_REJECT:
            case SIGNAL_BUSY:
                // Reject and busy are handled alike: the sender stops ringing and may end the
                // call.
                if (conference != null && conference.room.equals(room)) {
                    conference.declined(from);
                }
                break;
        }
    }

    static void send(String to, String action, String room, boolean group, boolean video) {
        TokTvClient.getInstance().sendConferenceSignal(to, action, room, group, video);
    }

    /**
     * An invalid jid is logged and mapped to null. Callers skip users that are not found.
     */
    private static User findUser(Context context, String jid) {
        try {
            return UserManager.getUser(context, jid);
        } catch (InvalidJidException e) {
            Log.e(tag(), "invalid jid in conference: " + jid);
            return null;
        }
    }

    /**
     * The same object is the receiver for the ringtone screen's events and the missed-call timer
     * posted on the handler. close must run only once, since a second unregisterReceiver throws.
     * It is reached once because close removes the timer, unregisters the receiver, and clears the
     * static field that cancel signals go through.
     */
    private static final class Invitation extends BroadcastReceiver implements Runnable {
        final Context context;
        final String inviter;
        final String room;
        final boolean group;
        final boolean video;

        Invitation(Context context, String inviter, String room, boolean group, boolean video) {
            this.context = context;
            this.inviter = inviter;
            this.room = room;
            this.group = group;
            this.video = video;
        }

        void ring() {
            IntentFilter filter = new IntentFilter(ConferenceActions.EVENT_ACTION);
            // On Android 13 and later the receiver is registered as not exported, so only
            // broadcasts from inside the app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
            Intent screen = new Intent(context, RingtoneActivity.class);
            screen.putExtra("inviter", inviter);
            // NEW_TASK is required because the activity is started from an application context,
            // not from an Activity.
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(screen);
        }

        /**
         * Each invite restarts the ringtone service and moves the missed-call timeout to
         * INVITE_TIMEOUT after the latest invite. With repeats every 5 s, ringing lasts until the
         * caller stops sending.
         */
        void refresh() {
            context.startService(new Intent(context, RingtoneService.class));
            handler.removeCallbacks(this);
            handler.postDelayed(this, INVITE_TIMEOUT);
        }

        @Override
        public void run() {
            missed();
        }

        void close() {
            SoundPlayer.stop(RING_CHANNEL);
            handler.removeCallbacks(this);
            context.unregisterReceiver(this);
            context.stopService(new Intent(context, RingtoneService.class));
            // The static field is cleared only if it still points at this invitation.
            if (invitation == this) {
                invitation = null;
            }
        }

        void missed() {
            close();
            // A package-scoped broadcast closes the ringtone screen.
            Intent dismiss = new Intent(RingtoneActivity.DISMISS_ACTION);
            dismiss.setPackage(context.getPackageName());
            context.sendBroadcast(dismiss);
            User user = findUser(context, inviter);
            String name = user != null ? user.getDisplayName() : inviter;
            // The call-back intent from LoginStateManager may be null. When present, its extras
            // ask the app to call the inviter back. The notification shows the display name or,
            // failing that, the raw jid.
            Intent callBack = LoginStateManager.getInstance().getCallIntent();
            if (callBack != null) {
                callBack.putExtra("toktv.action", "call");
                callBack.putExtra("toktv.user", inviter);
            }
            SystemNotification.post(context, SystemNotification.Type.MISSED_INVITE, 0, context.getString(R.string.toktv_app_name), name, null, null, callBack);
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String event = intent.getStringExtra("event");
            if (ConferenceActions.EVENT_STARTED.equals(event)) {
                // The looping ring sound follows the screen: it starts when the screen reports
                // started and stops when it reports stopped.
                SoundPlayer.play(context, RING_CHANNEL, "tok_invite", true);
            } else if (ConferenceActions.EVENT_STOPPED.equals(event)) {
                SoundPlayer.stop(RING_CHANNEL);
            } else if (ConferenceActions.EVENT_ACCEPT.equals(event)) {
                // close runs first, so ringing stops and the invitation slot is freed. Acceptance
                // turns into BUSY for the inviter when nobody is logged in or another call already
                // exists.
                close();
                User me = UserSession.getCurrentUser();
                if (me == null || conference != null) {
                    send(inviter, SIGNAL_BUSY, room, group, video);
                    return;
                }
                // The invitee joins the inviter's room with outgoing false, so joined sends no
                // invites and starts no ring loop. Only the inviter is listed in advance; the
                // others arrive through feeds.
                Conference c = new Conference(context, room, me.getJid(), group, video, false);
                User user = findUser(context, inviter);
                if (user != null) {
                    c.invited.put(inviter, user);
                }
                conference = c;
                c.connect();
            } else if (ConferenceActions.EVENT_REJECT.equals(event) || ConferenceActions.EVENT_REJECT_MESSAGE.equals(event)) {
                close();
                // Both reject events send REJECT, and the message variant also opens a chat with
                // the inviter.
                send(inviter, SIGNAL_REJECT, room, group, video);
                if (ConferenceActions.EVENT_REJECT_MESSAGE.equals(event)) {
                    IntentLauncher.launch(context, new Intent(context, ChatActivity.class).putExtra("userJid", inviter));
                }
            }
        }
    }

    /**
     * Holds one call's state. JanusSocket.Listener callbacks are re-posted through onMain, and run
     * is the ring loop.
     */
    private static final class Conference implements JanusSocket.Listener, Runnable {
        final Context context;
        final String room;
        final String me;
        final boolean group;
        final boolean outgoing;
        boolean video;
        /**
         * invited holds everyone in or asked into the call, by jid. connected is the subset whose
         * audio reached webrtcup. ringing holds invited jids that have not answered. feedUsers
         * maps feed id to jid, feedMedia maps feed id to the media it publishes, peers is keyed
         * "feed/medium" (own feed included), up lists keys whose connection is up, and renderers
         * holds remote video views by feed.
         */
        final LinkedHashMap<String, User> invited = new LinkedHashMap<>();
        final LinkedHashMap<String, User> connected = new LinkedHashMap<>();
        final Set<String> ringing = new LinkedHashSet<>();
        final Map<String, String> feedUsers = new HashMap<>();
        final Map<String, Set<String>> feedMedia = new HashMap<>();
        final Map<String, PeerConnection> peers = new HashMap<>();
        final Set<String> up = new LinkedHashSet<>();
        final Map<String, TextureViewRenderer> renderers = new HashMap<>();
        FloatingViewLayer layer;
        final AudioTrack microphone = new AudioTrack();
        JanusSocket socket;
        String myFeed;
        /**
         * open tracks whether the socket is connected and decides how hangup ends the call.
         * started becomes true at own audio webrtcup. ended blocks every later callback.
         */
        boolean open;
        boolean started;
        boolean ended;
        /**
         * Counts ring-loop rounds from the first joined. It is never reset, so a user added later
         * times out with the original schedule.
         */
        int ringTicks;
        CallCallback callCallback;
        EndCallback endCallback;

        Conference(Context context, String room, String me, boolean group, boolean video, boolean outgoing) {
            this.context = context;
            this.room = room;
            this.me = me;
            this.group = group;
            this.video = video;
            this.outgoing = outgoing;
        }

        User[] members() {
            return invited.values().toArray(new User[0]);
        }

        void connect() {
            String url = AppConfig.getConferenceUrl(context);
            String token;
            try {
                // The token is "room|me" URL-encoded; for room "r1" and jid "u@h" it is
                // "r1%7Cu%40h". UTF-8 is always supported, so the catch cannot be reached in
                // practice.
                token = URLEncoder.encode(room + "|" + me, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            socket = new JanusSocket(this, url, token);
            socket.connect();
        }

        private void onMain(Runnable runnable) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Work is dropped once this Conference has ended or is no longer the current
                    // one, so late socket events from an old call cannot touch a newer call.
                    if (conference == Conference.this && !ended) {
                        runnable.run();
                    }
                }
            });
        }

        /**
         * A successful response runs next on the main thread with the payload, or an empty object
         * when there is none. Any failed request ends the whole call through fail.
         */
        private JanusSocket.ResponseCallback onMain(final ResponseHandler next) {
            return new JanusSocket.ResponseCallback() {
                @Override
                public void onResponse(final JanusResponse response) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            if (response.isSuccess()) {
                                next.onSuccess(response.getPayload() != null ? response.getPayload() : new JSONObject());
                            } else {
                                fail(new Exception(response.getResponse() + ": " + response.getError()));
                            }
                        }
                    });
                }
            };
        }

        void publish(final String medium) {
            final PeerConnection peer = new PeerConnection(medium);
            // Only the audio publisher carries the microphone track.
            if ("audio".equals(medium)) {
                peer.addTrack(microphone);
            }
            SessionDescription offer = peer.createOffer();
            peer.setLocalDescription(offer);
            // The peer is stored under the own feed key before the request, so closePeer can find
            // it even if the call ends while waiting. On the answer, a single "completed" trickle
            // is sent instead of individual candidates.
            peers.put(myFeed + "/" + medium, peer);
            socket.publish(medium, jsep(offer), onMain(new ResponseHandler() {
                @Override
                public void onSuccess(JSONObject payload) {
                    peer.setRemoteDescription(description(payload));
                    socket.trickle(null, medium, completed(), null);
                }
            }));
        }

        void subscribe(final String feed, final String medium) {
            // One subscription per feed and medium. The key is reserved before the request, so
            // repeated feed notices do not open a second peer.
            if (peers.containsKey(feed + "/" + medium)) {
                return;
            }
            final PeerConnection peer = new PeerConnection(medium);
            peers.put(feed + "/" + medium, peer);
            // The server returns an offer, which is answered locally, sent back with start, and
            // followed by a "completed" trickle.
            socket.subscribe(feed, medium, onMain(new ResponseHandler() {
                @Override
                public void onSuccess(JSONObject payload) {
                    peer.setRemoteDescription(description(payload));
                    SessionDescription answer = peer.createAnswer();
                    peer.setLocalDescription(answer);
                    socket.start(feed, medium, jsep(answer), onMain(new ResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject ignored) {
                            socket.trickle(feed, medium, completed(), null);
                        }
                    }));
                }
            }));
        }

        /**
         * A missing key is tolerated. Video keys also release the renderer and remove the floating
         * view.
         */
        void closePeer(String key) {
            PeerConnection peer = peers.remove(key);
            if (peer != null) {
                peer.close();
            }
            up.remove(key);
            if (key.endsWith("/video")) {
                String feed = key.substring(0, key.length() - "/video".length());
                TextureViewRenderer renderer = renderers.remove(feed);
                if (renderer != null) {
                    renderer.release();
                }
                if (layer != null) {
                    layer.removeVideo(feed);
                }
            }
        }

        void showFeed(final String feed) {
            // Without a layer (video never shown in an activity) no renderer is made. A feed
            // already on screen is skipped.
            if (layer == null || layer.hasVideo(feed)) {
                return;
            }
            TextureViewRenderer renderer = new TextureViewRenderer(layer.getContext(), feed);
            renderer.init(null, new RendererCommon.RendererEvents() {
                @Override
                public void onFirstFrameRendered() {
                    // The first-frame event arrives off the main thread, so clearing the loading
                    // state is posted through onMain.
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            if (layer != null) {
                                layer.setVideoLoading(feed, false);
                            }
                        }
                    });
                }

                @Override
                public void onFrameResolutionChanged(int width, int height, int rotation) {
                }
            });
            renderers.put(feed, renderer);
            layer.showVideo(feed, renderer);
        }

        void invite(String jid) {
            // A jid leaves ringing when its feed appears, when it declines or leaves, or when it
            // times out.
            ringing.add(jid);
            send(jid, SIGNAL_INVITE, room, group, video);
        }

        /**
         * Repeats the invitations while someone is ringing, and gives up on them after RING_TIMEOUT.
         */
        @Override
        public void run() {
            if (ended || conference != this || ringing.isEmpty()) {
                return;
            }
            // With 30000 / 5000 the sixth tick ends ringing: the remaining jids are cancelled and
            // dropped. The call ends with NO_ANSWER only when nobody is left invited. Ticks one to
            // five resend invites and reschedule.
            if (++ringTicks * RING_INTERVAL >= RING_TIMEOUT) {
                for (String jid : new ArrayList<>(ringing)) {
                    send(jid, SIGNAL_CANCEL, room, group, video);
                    drop(jid);
                }
                ringing.clear();
                if (invited.isEmpty()) {
                    finish(EndConferenceReason.NO_ANSWER, null);
                }
                return;
            }
            for (String jid : ringing) {
                send(jid, SIGNAL_INVITE, room, group, video);
            }
            handler.postDelayed(this, RING_INTERVAL);
        }

        void declined(String jid) {
            // Declines from jids that are not ringing, such as someone who already joined, are
            // ignored.
            if (!ringing.remove(jid)) {
                return;
            }
            drop(jid);
            if (invited.isEmpty()) {
                finish(EndConferenceReason.REJECTED, null);
            }
        }

        /**
         * Each listener event fires only if the jid was actually in that map.
         */
        private void drop(String jid) {
            User user = connected.remove(jid);
            if (user != null) {
                for (ConferenceListener listener : listeners) {
                    listener.onAudioDisconnected(user);
                }
            }
            user = invited.remove(jid);
            if (user != null) {
                for (ConferenceListener listener : listeners) {
                    listener.onRemoved(user);
                }
            }
        }

        private void joined() {
            // A second webrtcup for own audio does nothing.
            if (started) {
                return;
            }
            started = true;
            if (outgoing) {
                for (String jid : invited.keySet()) {
                    invite(jid);
                }
                handler.postDelayed(this, RING_INTERVAL);
            }
            for (ConferenceListener listener : listeners) {
                listener.onStarted(group, members());
            }
            if (callCallback != null) {
                // The callback is cleared before it is invoked, so it fires once and finish will
                // not later report an error through it.
                CallCallback callback = callCallback;
                callCallback = null;
                callback.onConferenceJoined();
            }
        }

        void hangup(EndConferenceReason reason) {
            for (String jid : ringing) {
                send(jid, SIGNAL_CANCEL, room, group, video);
            }
            ringing.clear();
            // With no open socket there is nothing to log out from, so the call ends at once.
            if (!open) {
                finish(reason, null);
                return;
            }
            final Runnable done = new Runnable() {
                @Override
                public void run() {
                    finish(reason, null);
                }
            };
            // Whichever comes first, the logout reply or LOGOUT_TIMEOUT, calls finish. The ended
            // flag turns the second one into a no-op.
            socket.logout(new JanusSocket.ResponseCallback() {
                @Override
                public void onResponse(JanusResponse response) {
                    onMain(done);
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This timer does not go through onMain, so it repeats the same guard itself.
                    if (conference == Conference.this && !ended) {
                        done.run();
                    }
                }
            }, LOGOUT_TIMEOUT);
        }

        void fail(Exception error) {
            Log.e(tag(), "conference failed", error);
            finish(EndConferenceReason.ERROR, error);
        }

        void finish(EndConferenceReason reason, Exception error) {
            if (ended) {
                return;
            }
            // ended is set first, so callbacks triggered during cleanup cannot re-enter finish.
            ended = true;
            lastEndReason = reason;
            handler.removeCallbacks(this);
            // ringing can still hold jids when the call ends through fail or a lost socket, since
            // only hangup clears it beforehand.
            for (String jid : ringing) {
                send(jid, SIGNAL_CANCEL, room, group, video);
            }
            // The keys are copied because closePeer removes entries from peers.
            for (String key : new ArrayList<>(peers.keySet())) {
                closePeer(key);
            }
            if (layer != null) {
                layer.detach();
                layer = null;
            }
            if (socket != null) {
                // The listener is cleared before disconnecting, so this socket's later events do
                // not reach the finished Conference.
                socket.setListener(null);
                socket.disconnect();
            }
            if (conference == this) {
                conference = null;
            }
            // A started call reports onEnded to listeners. A call that never started reports to
            // the pending CallCallback instead; for example, hanging up while connecting gives
            // "call ended: HANGUP".
            if (started) {
                for (ConferenceListener listener : listeners) {
                    listener.onEnded();
                }
            } else if (callCallback != null) {
                callCallback.onConferenceError(error != null ? error : new Exception("call ended: " + reason));
            }
            callCallback = null;
            if (endCallback != null) {
                EndCallback callback = endCallback;
                endCallback = null;
                if (error != null) {
                    callback.onConferenceEndError(error);
                } else {
                    callback.onConferenceEnded();
                }
            }
        }

        @Override
        public void onConnected() {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // open only mirrors the socket state. The call starts later, at own audio
                    // webrtcup.
                    open = true;
                }
            });
        }

        @Override
        public void onError() {
            onMain(new Runnable() {
                @Override
                public void run() {
                    open = false;
                    fail(new Exception("conference connection failed"));
                }
            });
        }

        @Override
        public void onDisconnected() {
            onMain(new Runnable() {
                @Override
                public void run() {
                    open = false;
                    finish(EndConferenceReason.ERROR, new Exception("conference connection lost"));
                }
            });
        }

        @Override
        public void onAlive() {
        }

        @Override
        public void onFastAuth(final JSONObject message) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // The fast-auth payload must carry the own feed id; otherwise the call fails.
                    JSONObject payload = message.optJSONObject("payload");
                    if (payload == null || payload.optString("feed", null) == null) {
                        fail(new Exception("conference server sent no feed"));
                        return;
                    }
                    myFeed = payload.optString("feed");
                    // Own audio is always published, and video only for a video call. Feeds
                    // already in the room are then handled like new ones.
                    publish("audio");
                    if (video) {
                        publish("video");
                    }
                    JSONArray feeds = payload.optJSONArray("feeds");
                    // The loop condition skips a missing feeds array.
                    for (int i = 0; feeds != null && i < feeds.length(); i++) {
                        feed(feeds.optJSONObject(i));
                    }
                }
            });
        }

        @Override
        public void onFeed(final JSONObject message) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    feed(message);
                }
            });
        }

        private void feed(JSONObject feed) {
            if (feed == null) {
                return;
            }
            // Notices without a feed id or user, and notices for the own feed, are ignored. The
            // medium defaults to audio.
            String id = feed.optString("feed", null);
            String jid = feed.optString("user", null);
            String medium = feed.optString("medium", "audio");
            if (id == null || jid == null || id.equals(myFeed)) {
                return;
            }
            feedUsers.put(id, jid);
            Set<String> media = feedMedia.get(id);
            if (media == null) {
                media = new LinkedHashSet<>();
                feedMedia.put(id, media);
            }
            media.add(medium);
            // A feed from a jid means that user answered, so they stop ringing.
            ringing.remove(jid);
            // A jid that joined without being invited here is added to invited. onAdded fires only
            // after start; before that, the user is included in onStarted's members. A jid that
            // cannot be resolved is ignored entirely and not subscribed.
            if (!invited.containsKey(jid)) {
                User user = findUser(context, jid);
                if (user == null) {
                    return;
                }
                invited.put(jid, user);
                if (started) {
                    for (ConferenceListener listener : listeners) {
                        listener.onAdded(user);
                    }
                }
            }
            // Audio is always subscribed, video only while video is on. Skipped video stays listed
            // in feedMedia for showVideo to subscribe later.
            if ("audio".equals(medium) || video) {
                subscribe(id, medium);
            }
        }

        @Override
        public void onEvent(final JSONObject message) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    event(message);
                }
            });
        }

        private void event(JSONObject payload) {
            String event = payload.optString("event");
            String feed = payload.optString("feed", null);
            String medium = payload.optString("medium", "audio");
            if ("webrtcup".equals(event)) {
                // webrtcup with no feed or the own feed concerns this client: own audio means the
                // call has started, and own video is ignored.
                if (feed == null || feed.equals(myFeed)) {
                    if ("audio".equals(medium)) {
                        joined();
                    }
                    return;
                }
                // For a remote feed, the connection is marked up and video is shown when a layer
                // exists. Audio marks the user connected once per jid.
                up.add(feed + "/" + medium);
                if ("video".equals(medium)) {
                    showFeed(feed);
                }
                String jid = feedUsers.get(feed);
                User user = jid == null ? null : invited.get(jid);
                if ("audio".equals(medium) && user != null && !connected.containsKey(jid)) {
                    connected.put(jid, user);
                    for (ConferenceListener listener : listeners) {
                        listener.onAudioConnected(user);
                    }
                }
            } else if ("unpublished".equals(event) && feed != null) {
                // Unpublishing closes that one peer and forgets the medium. Losing audio
                // disconnects the user but keeps them invited.
                closePeer(feed + "/" + medium);
                Set<String> media = feedMedia.get(feed);
                if (media != null) {
                    media.remove(medium);
                }
                String jid = feedUsers.get(feed);
                User user = jid == null ? null : connected.get(jid);
                if ("audio".equals(medium) && user != null) {
                    connected.remove(jid);
                    for (ConferenceListener listener : listeners) {
                        listener.onAudioDisconnected(user);
                    }
                }
            } else if ("leaving".equals(event)) {
                // The jid comes from the "user" field, or through feedUsers when that field is
                // absent. All peers of the leaving feed are closed.
                String jid = payload.optString("user", feed == null ? null : feedUsers.get(feed));
                if (feed != null) {
                    for (String key : new ArrayList<>(peers.keySet())) {
                        if (key.startsWith(feed + "/")) {
                            closePeer(key);
                        }
                    }
                    feedMedia.remove(feed);
                }
                if (jid != null) {
                    ringing.remove(jid);
                    drop(jid);
                }
                // In a one-to-one call any leave ends the call. A group call ends only when nobody
                // is invited or ringing. Going through hangup logs this client out too.
                if (!group || (invited.isEmpty() && ringing.isEmpty())) {
                    hangup(EndConferenceReason.REMOTE_HANGUP);
                }
            }
        }

        @Override
        public void onBroadcast(final JSONObject message) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    String sound = message == null ? null : message.optString("sound", null);
                    String to = message == null ? null : message.optString("to", null);
                    // A sound with no "to" is for everyone; otherwise only the matching jid plays
                    // it.
                    if (sound != null && (to == null || to.equals(me))) {
                        SoundPlayer.play(context, SOUND_CHANNEL, sound);
                        showSound(sound);
                    }
                }
            });
        }

        private void showSound(final String soundId) {
            final SoundRegistry.Sound sound = SoundRegistry.getSound(soundId);
            if (layer == null || sound == null) {
                return;
            }
            layer.showSound(sound);
            SoundPlayer.register(SOUND_CHANNEL, soundId, new SoundPlayer.PlaybackStateListener() {
                boolean played;

                @Override
                public void onPlaybackStateChanged(boolean playing) {
                    // played ignores the not-playing state before playback begins. The sound view
                    // is removed once playback has started and then stopped.
                    played |= playing;
                    if (played && !playing) {
                        SoundPlayer.unregister(SOUND_CHANNEL, soundId, this);
                        if (layer != null) {
                            layer.removeSound(sound.id);
                        }
                    }
                }
            });
        }

        @Override
        public void onDestroyed() {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // When the room is destroyed the call ends directly, without a logout.
                    finish(EndConferenceReason.REMOTE_HANGUP, null);
                }
            });
        }
    }

    private interface ResponseHandler {
        void onSuccess(JSONObject payload);
    }

    private static HashMap<String, Object> jsep(SessionDescription description) {
        HashMap<String, Object> jsep = new HashMap<>();
        // Builds the jsep map from the description's canonical type name and its SDP text.
        jsep.put("type", description.type.canonicalForm());
        jsep.put("sdp", description.description);
        return jsep;
    }

    private static SessionDescription description(JSONObject payload) {
        JSONObject jsep = payload.optJSONObject("jsep");
        if (jsep == null) {
            return null;
        }
        return new SessionDescription(SessionDescription.Type.fromCanonicalForm(jsep.optString("type")), jsep.optString("sdp"));
    }

    private static HashMap<String, Object> completed() {
        HashMap<String, Object> candidate = new HashMap<>();
        // A trickle with completed true tells the server that no more candidates follow.
        candidate.put("completed", Boolean.TRUE);
        return candidate;
    }
}
