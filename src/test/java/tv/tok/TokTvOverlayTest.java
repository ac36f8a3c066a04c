package tv.tok;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;

import tv.tok.chat.ChatManager;
import tv.tok.conference.ConferenceManager;
import tv.tok.example.ExampleActivity;
import tv.tok.example.ExampleApplication;
import tv.tok.permission.PermissionHelper;
import tv.tok.stubs.AdServiceStub;
import tv.tok.stubs.HttpStub;
import tv.tok.stubs.JanusStub;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.groupphoto.GroupPhotoActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.ui.web.WebActivity;
import tv.tok.session.UserSession;
import tv.tok.ui.vfc.VFCActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.view.Carousel;
import tv.tok.view.PictureView;
import tv.tok.view.RecentListBar;
import tv.tok.xmpp.XmppConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ShadowGraphicsCamera replaces android.graphics.Camera here so that overlay animations using it
 * can compute matrices under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TokTvOverlayTest.HostApplication.class, shadows = ShadowGraphicsCamera.class)
public class TokTvOverlayTest {
    /**
     * SocialSelfieTest also sets this field, so it must hold a live stub before the first
     * HostApplication.onCreate reads it.
     */
    static HttpStub http;
    static JanusStub janus;

    /**
     * The example host pointed at the stand-ins. Robolectric keeps static state across tests but
     * restarts the clock, so the SDK's once-per-process start and the overlay's picture cooldown
     * are re-armed for each test's new application.
     */
    public static class HostApplication extends ExampleApplication {
        @Override
        public void onCreate() {
            TestServers.pointAtStandIns(this, http, janus);
            // These statics would otherwise still refer to the previous test's application and
            // language.
            AppConfig.appContext = null;
            AppConfig.preferredLanguage = null;
            try {
                // The flag is reset through reflection so that super.onCreate runs the SDK start
                // again for this application.
                Field inited = TokTv.class.getDeclaredField("sdkInited");
                inited.setAccessible(true);
                inited.setBoolean(null, false);
                // A popup time kept from an earlier test could lie ahead of the restarted clock
                // and hold off the picture popup; zero re-arms it.
                Field popup = TokTvOverlay.class.getDeclaredField("lastPopupTime");
                popup.setAccessible(true);
                popup.setLong(null, 0);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // This is called last because the SDK start it triggers reads the settings and flags
            // prepared above.
            super.onCreate();
        }
    }

    private ActivityController<ExampleActivity> host;
    private ExampleActivity activity;
    private TokTvOverlay overlay;

    @BeforeClass
    public static void startStandIns() throws Exception {
        http = new HttpStub();
        janus = JanusStub.start();
    }

    @AfterClass
    public static void stopStandIns() {
        http.close();
        janus.stop();
    }

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = host.get();
        // One second of looper time lets the SDK attach its overlay, which happens in posted work.
        idle(1000);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only direct children of the content view are checked; if several match, the last one is
        // kept.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TokTvOverlay)
                overlay = (TokTvOverlay) content.getChildAt(i);
        }
        assertNotNull("the SDK laid its overlay over the host activity", overlay);
    }

    @After
    public void stopHost() {
        // TokTv keeps forced values statically, so they are reset here and do not leak from
        // forcedMarginsAndPositionsMoveTheButton into other tests.
        TokTv.forceButtonPosition(null, null);
        TokTv.forceButtonMargins(-1, -1, -1, -1);
        TokTv.forceOverlayMargins(-1, -1, -1, -1);
        host.pause().stop().destroy();
    }

    /** A tap at (x, y) in the view's own coordinates. */
    public static void tap(View view, float x, float y) {
        // Down and up share one timestamp and position, so the gesture reads as a tap with no
        // movement.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idle(long millis) {
        // This advances Robolectric's main-looper clock by the given time and runs every task that
        // falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Each round sleeps 20 ms of real time so network threads can answer, then runs 50 ms of
     * looper time; with 5000 ms that allows at most about 250 rounds before the "timed out"
     * assertion.
     */
    private static void idleUntil(long timeoutMillis, Check check) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle(50);
        }
    }

    /**
     * A condition for idleUntil that, unlike Callable, throws no checked exception, so lambdas
     * stay short.
     */
    interface Check {
        boolean ok();
    }

    private boolean panelOnScreen() {
        // A closed panel is parked at or below the bottom of the overlay bounds, so a top edge
        // above that height means it is showing.
        return overlay.panel.getY() < overlay.boundsRect.height;
    }

    @Test
    public void panelOpensAndClosesThroughPublicCallsAndListenersHearIt() {
        final List<String> heard = new ArrayList<>();
        TokTvPanelListener listener = new TokTvPanelListener() {
            @Override
            public void onPanelOpened() {
                heard.add("opened");
            }

            @Override
            public void onPanelClosed() {
                heard.add("closed");
            }
        };
        // The listener is removed in finally so that later tests do not add to this test's list.
        TokTv.addPanelListener(listener);
        try {
            assertEquals(View.VISIBLE, overlay.button.getVisibility());
            assertFalse(TokTv.isSocialPanelShown());
            assertFalse(panelOnScreen());

            TokTv.showSocialPanel();
            idle(2000);
            assertTrue(TokTv.isSocialPanelShown());
            assertTrue(panelOnScreen());

            TokTv.toggleSocialPanel();
            idle(2000);
            assertFalse(TokTv.isSocialPanelShown());
            assertFalse(panelOnScreen());

            overlay.button.performClick();
            idle(2000);
            assertTrue(TokTv.isSocialPanelShown());
            // The back press closes the panel, and the next check shows that the overlay consumed
            // it instead of finishing the activity.
            activity.onBackPressed();
            idle(2000);
            assertFalse(TokTv.isSocialPanelShown());
            assertFalse(activity.isFinishing());

            // Hiding an already closed panel must not notify again, so the expected list holds
            // only two open and close pairs.
            TokTv.hideSocialPanel();
            idle(500);
            assertEquals(Arrays.asList("opened", "closed", "opened", "closed"), heard);
        } finally {
            TokTv.removePanelListener(listener);
        }
    }

    @Test
    public void sdkStartRegistersItsTrackingReceiverNotExported() {
        // registeredNotExported checks the flags of the first registered receiver whose filter has
        // the tracking action.
        assertTrue(TestServers.registeredNotExported(RuntimeEnvironment.getApplication(), tv.tok.tracking.TrackingReceiver.requestAction));
    }

    @Test
    public void forcedMarginsAndPositionsMoveTheButton() {
        TokTv.forceButtonPosition(TokTv.HorizontalPosition.LEFT, TokTv.VerticalPosition.TOP);
        // With left and top forced, the margins 7 and 9 become the button's x and y, checked
        // within half a pixel.
        TokTv.forceButtonMargins(7, 9, 0, 0);
        idle(500);
        assertEquals(7.0F, overlay.button.getX(), 0.5F);
        assertEquals(9.0F, overlay.button.getY(), 0.5F);

        TokTv.forceButtonPosition(TokTv.HorizontalPosition.RIGHT, TokTv.VerticalPosition.BOTTOM);
        TokTv.forceButtonMargins(0, 0, 11, 13);
        idle(500);
        View parent = (View) overlay.button.getParent();
        // With right and bottom forced, the button's right edge should sit 11 px in from the
        // parent's width and its bottom 13 px up from the parent's height.
        assertEquals(parent.getWidth() - 11.0F, overlay.button.getX() + overlay.button.getWidth(), 0.5F);
        assertEquals(parent.getHeight() - 13.0F, overlay.button.getY() + overlay.button.getHeight(), 0.5F);

        TokTv.forceOverlayMargins(20, 30, 40, 50);
        idle(500);
        // The forced overlay margins are expected to appear as the overlay's padding, in left,
        // top, right, bottom order.
        assertEquals(Arrays.asList(20, 30, 40, 50), Arrays.asList(overlay.getPaddingLeft(),
                overlay.getPaddingTop(), overlay.getPaddingRight(), overlay.getPaddingBottom()));
    }

    /**
     * Depth-first search for the first TextView whose text equals the label; it returns null when
     * none matches.
     */
    private static View findLabel(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && label.contentEquals(((TextView) child).getText()))
                return child;
            if (child instanceof ViewGroup) {
                View found = findLabel((ViewGroup) child, label);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Taps the item or action labelled so. */
    private static void tap(ViewGroup group, String label) {
        // When the label itself is not clickable, its parent item receives the click.
        View text = findLabel(group, label);
        assertNotNull(label, text);
        (text.isClickable() ? text : (View) text.getParent()).performClick();
    }

    private String openedSection(RecentListBar bar, int label) {
        tap(bar, activity.getString(label));
        // getNextStartedActivity removes the intent it returns, so each call to openedSection sees
        // only its own tap.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("showBack", false));
        return started.getStringExtra("section");
    }

    @Test
    public void recentListOpensEachTabOfTheHub() {
        // The panel must be open before the recent list bar is filled, so two seconds of looper
        // time are run first.
        TokTv.showSocialPanel();
        idle(2000);
        RecentListBar bar = overlay.findViewById(R.id.toktv_recentlistbar);
        assertEquals("friends", openedSection(bar, R.string.toktv_main_friends_tab_title));
        assertEquals("chats", openedSection(bar, R.string.toktv_recentlist_chats));
        assertEquals("me", openedSection(bar, R.string.toktv_recentlist_signin));
    }

    @Test
    public void recentListOpensTheServersVfcRoom() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // After sign-in the server offers the room labelled "Final night"; the recent list gets it
        // asynchronously, so the test waits for the label.
        TestServers.registerAndLogin(app, TestServers.newEmail("fan"));
        TokTv.showSocialPanel();
        RecentListBar bar = overlay.findViewById(R.id.toktv_recentlistbar);
        idleUntil(20000, () -> findLabel(bar, "Final night") != null);
        tap(bar, "Final night");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VFCActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("vfc-final", started.getStringExtra("vfcId"));
        // The test signs out and waits, because the session is static and would otherwise carry
        // into the next test.
        TokTv.logout();
        TestServers.await(() -> !UserSession.isLoggedIn());
    }

    private static List<String> tracked() {
        List<String> events = new ArrayList<>();
        // Each tracking hit's form is reduced to category/action/name, for example
        // "Advertising/Display/banner-1".
        for (HttpStub.Request hit : http.requests("/collect")) {
            Map<String, String> form = hit.form();
            events.add(form.get("e_c") + "/" + form.get("e_a") + "/" + form.get("e_n"));
        }
        return events;
    }

    private static byte[] png(int width, int height) throws IOException {
        // A blank black image of the given size, encoded as PNG bytes, for the stub to serve.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void bannerAdFromTheServiceShowsAndItsClickOpensTheLink() throws Exception {
        http.serve("/ads/banner.png", png(320, 100), "image/png");
        // The final argument is the banner's display time in seconds; the other banner test relies
        // on that meaning.
        assertNotNull(AdServiceStub.sendBanner("banner-1", http.url("/ads/banner.png"), "https://ads.example/landing", null, 5));
        idleUntil(5000, () -> overlay.overpanelArea.findViewById(R.id.toktv_ad_iv) != null);
        idle(1000);
        // The Display hit is sent after the image shows, so the test polls the stub's request log.
        idleUntil(5000, () -> tracked().contains("Advertising/Display/banner-1"));
        assertTrue(overlay.overpanelShowing);
        // A pending click action exists only while a banner is up; the checks at the end expect it
        // to be cleared.
        assertNotNull(overlay.pendingClickAction);
        assertEquals(View.VISIBLE, overlay.button.getVisibility());

        // The banner image is the overpanel area's first child, and clicking it opens the landing
        // link in WebActivity.
        overlay.overpanelArea.getChildAt(0).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://ads.example/landing", web.getStringExtra("url"));
        assertEquals("banner-1", web.getStringExtra("analytics_label"));
        idleUntil(5000, () -> tracked().contains("Advertising/Click/banner-1"));
        // Two seconds after the click the banner should be gone and the overpanel state fully
        // cleared.
        idle(2000);
        assertEquals(0, overlay.overpanelArea.getChildCount());
        assertFalse(overlay.overpanelShowing);
        assertNull(overlay.pendingClickAction);
    }

    @Test
    public void bannerDismissedFromTheButtonLeavesTheNextBannerUp() throws Exception {
        http.serve("/ads/banner.png", png(320, 100), "image/png");
        AdServiceStub.sendBanner("banner-2", http.url("/ads/banner.png"), "https://ads.example/landing", null, 5);
        idleUntil(5000, () -> overlay.pendingClickAction != null);
        overlay.button.performClick();
        // The test waits until the first banner is both hidden and no longer busy, so the second
        // banner arrives while the overlay is idle.
        idleUntil(5000, () -> !overlay.overpanelShowing && !overlay.adBusy);
        AdServiceStub.sendBanner("banner-3", http.url("/ads/banner.png"), "https://ads.example/landing", null, 30);
        idleUntil(5000, () -> overlay.pendingClickAction != null);
        // past the first banner's 5 s: its dismissal was the button's, and none follows
        idle(6000);
        assertTrue(overlay.overpanelShowing);
        assertNotNull(overlay.pendingClickAction);
    }

    @Test
    @Config(qualifiers = "it")
    public void storedLanguageOtherThanTheSystemsIsRecordedAndItsContextKept() {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.getDefaultPreferences(app).edit().putString("app.language", "en").commit();
        AppConfig.preferredLanguage = null;
        Context localized = TokTv.onAttachBaseContext(app);
        assertEquals("en", AppConfig.preferredLanguage);
        assertEquals("en", localized.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // A second call for the same application must return the very same localized context
        // object.
        assertTrue(localized == TokTv.onAttachBaseContext(app));
    }

    @Test
    public void videoAdPlaysAndClosesFromTheButton() {
        String url = http.url("/ads/video.mp4");
        // The media player shadow needs media info registered for the data source; here that is a
        // 10000 ms duration and a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 100));
        assertNotNull(AdServiceStub.sendVideo("video-1", url));
        idle(2000);
        assertNotNull(overlay.videoAdView);
        assertEquals(overlay.overpanelArea, overlay.videoAdView.getParent());
        assertTrue(overlay.overpanelShowing);

        // Pressing the button while a video ad plays closes the ad and does not open the panel.
        overlay.button.performClick();
        idle(2000);
        assertNull(overlay.videoAdView);
        assertEquals(0, overlay.overpanelArea.getChildCount());
        assertFalse(overlay.overpanelShowing);
        assertFalse(TokTv.isSocialPanelShown());
    }

    @Test
    public void messagePushRaisesANotificationAndUnknownTypesAreRefused() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> push = new HashMap<>();
        push.put("type", "message");
        push.put("message", "Anna: see you at half time");
        assertTrue(TokTv.onPushReceived(app, push));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TokTvPushIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test builds the service and runs
        // onHandleIntent itself.
        Robolectric.buildService(TokTvPushIntentService.class, started).create().get().onHandleIntent(started);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());

        push.put("type", "promo");
        // An unknown type is refused, and the assertion below checks that no service was started.
        assertFalse(TokTv.onPushReceived(app, push));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * A plain XMPP user who becomes the SDK user's mutual friend; with a picture, the SDK fetches
     * its profile first.
     */
    private static XMPPTCPConnection friend(String me, byte[] picture) throws Exception {
        // The base-36 nanoTime suffix gives every call a fresh account name on the shared server.
        String name = "friend" + Long.toString(System.nanoTime(), 36);
        XMPPTCPConnection peer = TestServers.plainAccount(name, null);
        peer.login(name, "secret");
        Application app = RuntimeEnvironment.getApplication();
        // The User is fetched before the friendship forms, and the wait below polls this object's
        // friend status.
        User user = UserManager.getUser(app, name);
        if (picture != null) {
            VCard card = new VCard();
            // The avatar is saved before the subscription request, so the profile the SDK fetches
            // already has the picture.
            card.setAvatar(picture, "image/png");
            VCardManager.getInstanceFor(peer).saveVCard(card);
        }
        Roster roster = Roster.getInstanceFor(peer);
        // With accept_all the peer accepts the SDK user's subscription back, which makes the
        // friendship mutual.
        roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        roster.createItemAndRequestSubscription(JidCreate.bareFrom(me), null, null);
        TestServers.await(() -> user.getFriendStatus() == User.FriendStatus.BOTH);
        return peer;
    }

    private static void send(XMPPTCPConnection from, String to, String text) throws Exception {
        from.sendStanza(from.getStanzaFactory().buildMessageStanza()
                .to(JidCreate.entityBareFrom(to)).ofType(Message.Type.chat).setBody(text).build());
    }

    private static String label(ViewGroup row, int index) {
        // This reads the second child of the item at the given index as its name label, which
        // follows the recent-list row layout.
        return ((TextView) ((ViewGroup) row.getChildAt(index)).getChildAt(1)).getText().toString();
    }

    private static void signOut() {
        TokTv.logout();
        TestServers.await(() -> !UserSession.isLoggedIn());
    }

    @Test
    public void recentListListsFriendsNewestChatFirstAndChatsAndCallsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String me = TestServers.registerAndLogin(app, TestServers.newEmail("fan"));
        XMPPTCPConnection ann = friend(me, null);
        XMPPTCPConnection bob = friend(me, null);
        List<String> signals = new CopyOnWriteArrayList<>();
        // Every call stanza that ann receives is recorded as "action group=... video=... room", so
        // the room id is the text after the last space.
        ann.addAsyncStanzaListener(stanza -> {
            StandardExtensionElement call = (StandardExtensionElement) stanza.getExtensionElement("call", "urn:xmpp:toktv:call");
            signals.add(call.getAttributeValue("action") + " group=" + call.getAttributeValue("group")
                    + " video=" + call.getAttributeValue("video") + " " + call.getAttributeValue("room"));
        }, new StanzaExtensionFilter("call", "urn:xmpp:toktv:call"));
        try {
            // Only bob writes, so bob's chat is newest and expected first in the row, ahead of
            // ann.
            send(bob, me, "half time");
            TestServers.await(() -> ChatManager.getUnreadCount(app) == 1);
            TokTv.showSocialPanel();
            RecentListBar bar = overlay.findViewById(R.id.toktv_recentlistbar);
            ViewGroup row = (ViewGroup) bar.getChildAt(0);
            String annName = UserManager.getUser(app, ann.getUser().asBareJid().toString()).getDisplayName();
            String bobName = UserManager.getUser(app, bob.getUser().asBareJid().toString()).getDisplayName();
            idleUntil(20000, () -> findLabel(bar, annName) != null);
            assertEquals(Arrays.asList(bobName, annName), Arrays.asList(label(row, 0), label(row, 1)));

            tap(bar, bobName);
            // Tapping a friend shows its actions; Chat opens ChatActivity for that friend's bare
            // jid.
            tap(bar, activity.getString(R.string.toktv_recentlist_chat));
            Intent chat = shadowOf(activity).getNextStartedActivity();
            assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals(bob.getUser().asBareJid().toString(), chat.getStringExtra("userJid"));

            tap(bar, annName);
            tap(bar, activity.getString(R.string.toktv_recentlist_call));
            idleUntil(20000, () -> !signals.isEmpty());
            String invite = signals.get(0);
            assertTrue(invite, invite.startsWith("invite group=true video=false "));
            // The invite names a Janus room, and the SDK user must already have joined it.
            assertTrue(janus.getUsers(invite.substring(invite.lastIndexOf(' ') + 1)).contains(me));
            ConferenceManager.endConference(app, ConferenceManager.EndConferenceReason.HANGUP, null);
            // The test waits for the list to show ann again after hanging up before starting the
            // video call.
            TestServers.await(() -> !ConferenceManager.isInConference() && findLabel(bar, annName) != null);

            tap(bar, annName);
            tap(bar, activity.getString(R.string.toktv_recentlist_video));
            idleUntil(20000, () -> ConferenceManager.isInConference()
                    && signals.stream().anyMatch(signal -> signal.startsWith("invite group=false video=true ")));
            ConferenceManager.endConference(app, ConferenceManager.EndConferenceReason.HANGUP, null);
            TestServers.await(() -> !ConferenceManager.isInConference());
        } finally {
            ann.disconnect();
            bob.disconnect();
            // Peers are disconnected and the SDK user signed out even on failure, keeping server
            // state and the static session clean.
            signOut();
        }
    }

    @Test
    public void unreadMessageFromAFriendShowsItsCountOnTheButtonWhileSignedInAndThePanelIsClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String me = TestServers.registerAndLogin(app, TestServers.newEmail("viewer"));
        TextView badge = overlay.button.findViewById(R.id.toktv_button_badge);
        XMPPTCPConnection peer = friend(me, null);
        try {
            send(peer, me, "goal!");
            TestServers.await(() -> ChatManager.getUnreadCount(app) == 1);
            // The badge is updated through posted work, so a second of looper time runs before it
            // is checked.
            idle(1000);
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals("1", badge.getText().toString());

            TokTv.showSocialPanel();
            idle(2000);
            // While the panel is open the badge is hidden, and it shows again once the panel
            // closes.
            assertEquals(View.INVISIBLE, badge.getVisibility());
            TokTv.hideSocialPanel();
            idle(2000);
            assertEquals(View.VISIBLE, badge.getVisibility());

            // the signed-out store has nothing unread
            signOut();
            // After sign-out the signed-out store has no unread count, so the badge should become
            // invisible.
            idleUntil(10000, () -> badge.getVisibility() == View.INVISIBLE);
        } finally {
            peer.disconnect();
            signOut();
        }
    }

    @Test
    public void afterResumesOneFriendListenerPopsANewFriendsPictureInTheHandlesPlace() throws Exception {
        for (int i = 0; i < 4; i++) {
            // Four pause and resume cycles check that resuming does not pile up friend listeners;
            // the reflective read below expects exactly one.
            host.pause().resume();
        }
        Field field = UserManager.class.getDeclaredField("friendStatusListeners");
        field.setAccessible(true);
        assertEquals(1, ((List<?>) field.get(null)).size());

        Application app = RuntimeEnvironment.getApplication();
        String me = TestServers.registerAndLogin(app, TestServers.newEmail("host"));
        XMPPTCPConnection peer = friend(me, png(200, 200));
        try {
            // The picture is a 200 by 200 PNG; the overlay shows it as the last child of the
            // button.
            idleUntil(5000, () -> overlay.userPictureShowing);
            idle(1000);
            View handle = overlay.button.findViewById(R.id.toktv_button_handle);
            View picture = overlay.button.getChildAt(overlay.button.getChildCount() - 1);
            assertTrue(picture instanceof PictureView);
            assertEquals(View.VISIBLE, picture.getVisibility());
            // The picture takes the handle's place, so the picture, handle and button are all
            // expected to be the same width.
            assertEquals(handle.getWidth(), picture.getWidth());
            assertEquals(handle.getWidth(), overlay.button.getWidth());
        } finally {
            peer.disconnect();
            signOut();
        }
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapePanelLeavesTheButtonOnScreen() {
        TokTv.showSocialPanel();
        idle(2000);
        assertTrue(overlay.button.getY() >= 0);
        assertTrue(overlay.button.getY() + overlay.button.getHeight() <= overlay.panel.getY());
        // In landscape the panel must fit within the overlay bounds, with half a pixel of
        // tolerance, while the button stays on screen above it.
        assertTrue(overlay.panel.getY() + overlay.panel.getHeight() <= overlay.boundsRect.height + 0.5f);
    }

    @Test
    public void groupPhotoTheServerAnnouncesShowsAndItsTapOpensTheGroupPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestServers.registerAndLogin(app, TestServers.newEmail("crowd"));
        // The announcement is only sent once the SDK's XMPP client is connected, so the client can
        // receive it.
        TestServers.await(() -> XmppConnection.isConnected(app));
        http.serve("/photos/final.png", png(400, 300), "image/png");
        XMPPTCPConnection announcer = TestServers.plainConnection();
        try {
            announcer.login("announcer", "announce");
            // The groupphoto extension carries the photo URL and the sound and vibration flags;
            // the message is addressed to the domain's announce/online resource.
            announcer.sendStanza(announcer.getStanzaFactory().buildMessageStanza()
                    .to(JidCreate.from(TestServers.XMPP_DOMAIN + "/announce/online"))
                    .addExtension(StandardExtensionElement.builder("groupphoto", "urn:xmpp:toktv:groupphoto")
                            .addAttribute("url", http.url("/photos/final.png")).addAttribute("hasSound", "true")
                            .addAttribute("hasVibration", "false").build())
                    .build());
            idleUntil(20000, () -> activity.findViewById(R.id.toktv_groupphoto_preview_iv) != null);
            ((View) activity.findViewById(R.id.toktv_groupphoto_preview_iv).getParent()).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(GroupPhotoActivity.class.getName(), started.getComponent().getClassName());
            // serverURL is the host's group-photo server URL that pointAtStandIns set, not the
            // announced photo URL.
            assertEquals(http.url("/groupphoto"), started.getStringExtra("serverURL"));
        } finally {
            announcer.disconnect();
            signOut();
        }
    }

    @Test
    public void grantingTheMicrophoneOnGroupOpensTheGroupPhotoAtOnce() {
        TokTv.showSocialPanel();
        idle(2000);
        Carousel carousel = overlay.findViewById(R.id.toktv_carousel);
        // This taps the carousel at its horizontal centre and a quarter of its height, the point
        // this test uses for the group-photo item.
        tap(carousel, carousel.getWidth() / 2f, carousel.getHeight() * 0.25f);
        // Without the microphone permission the tap starts a permission request for RECORD_AUDIO
        // alone, under PermissionHelper's request code.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionHelper.REQUEST_CODE, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission is granted before the result is delivered, so handling the result finds
        // it granted and opens GroupPhotoActivity at once.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupPhotoActivity.class.getName(), started.getComponent().getClassName());
        // Opening the group photo this way leaves the social panel shown.
        assertTrue(TokTv.isSocialPanelShown());
    }
}
