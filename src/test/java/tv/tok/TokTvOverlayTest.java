package tv.tok;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;

import tv.tok.chat.ChatManager;
import tv.tok.example.ExampleActivity;
import tv.tok.example.ExampleApplication;
import tv.tok.stubs.AdServiceStub;
import tv.tok.stubs.HttpStub;
import tv.tok.ui.main.MainActivity;
import tv.tok.ui.web.WebActivity;
import tv.tok.session.UserSession;
import tv.tok.ui.vfc.VFCActivity;
import tv.tok.view.RecentListBar;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.XmppConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TokTvOverlayTest.HostApplication.class)
public class TokTvOverlayTest {
    static HttpStub http;

    /**
     * The example host pointed at the stand-ins. Robolectric keeps static state across tests, so
     * the SDK's once-per-process start is re-armed for each test's new application.
     */
    public static class HostApplication extends ExampleApplication {
        @Override
        public void onCreate() {
            TestServers.pointAtStandIns(this, http.url("/collect"));
            AppConfig.appContext = null;
            AppConfig.preferredLanguage = null;
            try {
                Field inited = TokTv.class.getDeclaredField("sdkInited");
                inited.setAccessible(true);
                inited.setBoolean(null, false);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            super.onCreate();
        }
    }

    private ActivityController<ExampleActivity> host;
    private ExampleActivity activity;
    private TokTvOverlay overlay;

    @BeforeClass
    public static void startHttp() throws IOException {
        http = new HttpStub();
    }

    @AfterClass
    public static void stopHttp() {
        http.close();
    }

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = host.get();
        idle(1000);
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TokTvOverlay)
                overlay = (TokTvOverlay) content.getChildAt(i);
        }
        assertNotNull("the SDK laid its overlay over the host activity", overlay);
    }

    @After
    public void stopHost() {
        TokTv.forceButtonPosition(null, null);
        TokTv.forceButtonMargins(-1, -1, -1, -1);
        TokTv.forceOverlayMargins(-1, -1, -1, -1);
        host.pause().stop().destroy();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void idleUntil(long timeoutMillis, Check check) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle(50);
        }
    }

    interface Check {
        boolean ok();
    }

    private boolean panelOnScreen() {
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
            activity.onBackPressed();
            idle(2000);
            assertFalse(TokTv.isSocialPanelShown());
            assertFalse(activity.isFinishing());

            TokTv.hideSocialPanel();
            idle(500);
            assertEquals(Arrays.asList("opened", "closed", "opened", "closed"), heard);
        } finally {
            TokTv.removePanelListener(listener);
        }
    }

    @Test
    public void sdkStartRegistersItsTrackingReceiverNotExported() {
        assertTrue(TestServers.registeredNotExported(RuntimeEnvironment.getApplication(), tv.tok.tracking.TrackingReceiver.requestAction));
    }

    @Test
    public void forcedMarginsAndPositionsMoveTheButton() {
        TokTv.forceButtonPosition(TokTv.HorizontalPosition.LEFT, TokTv.VerticalPosition.TOP);
        TokTv.forceButtonMargins(7, 9, 0, 0);
        idle(500);
        assertEquals(7.0F, overlay.button.getX(), 0.5F);
        assertEquals(9.0F, overlay.button.getY(), 0.5F);

        TokTv.forceButtonPosition(TokTv.HorizontalPosition.RIGHT, TokTv.VerticalPosition.BOTTOM);
        TokTv.forceButtonMargins(0, 0, 11, 13);
        idle(500);
        View parent = (View) overlay.button.getParent();
        assertEquals(parent.getWidth() - 11.0F, overlay.button.getX() + overlay.button.getWidth(), 0.5F);
        assertEquals(parent.getHeight() - 13.0F, overlay.button.getY() + overlay.button.getHeight(), 0.5F);

        TokTv.forceOverlayMargins(20, 30, 40, 50);
        idle(500);
        assertEquals(Arrays.asList(20, 30, 40, 50), Arrays.asList(overlay.getPaddingLeft(),
                overlay.getPaddingTop(), overlay.getPaddingRight(), overlay.getPaddingBottom()));
    }

    private static View findLabel(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && label.contentEquals(((TextView) child).getText()))
                return group;
            if (child instanceof ViewGroup) {
                View found = findLabel((ViewGroup) child, label);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private String openedSection(RecentListBar bar, int label) {
        View item = findLabel(bar, activity.getString(label));
        assertNotNull(activity.getString(label), item);
        item.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("showBack", false));
        return started.getStringExtra("section");
    }

    @Test
    public void recentListOpensEachTabOfTheHub() {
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
        TestServers.registerAndLogin(app, TestServers.newEmail("fan"));
        TokTv.showSocialPanel();
        RecentListBar bar = overlay.findViewById(R.id.toktv_recentlistbar);
        idleUntil(20000, () -> findLabel(bar, "Final night") != null);
        findLabel(bar, "Final night").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VFCActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("vfc-final", started.getStringExtra("vfcId"));
        TokTv.logout();
        TestServers.await(() -> !UserSession.isLoggedIn());
    }

    private static List<String> tracked() {
        List<String> events = new ArrayList<>();
        for (HttpStub.Request hit : http.requests("/collect")) {
            Map<String, String> form = hit.form();
            events.add(form.get("e_c") + "/" + form.get("e_a") + "/" + form.get("e_n"));
        }
        return events;
    }

    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void bannerAdFromTheServiceShowsAndItsClickOpensTheLink() throws Exception {
        http.serve("/ads/banner.png", png(320, 100), "image/png");
        assertNotNull(AdServiceStub.sendBanner("banner-1", http.url("/ads/banner.png"), "https://ads.example/landing", null, 5));
        idleUntil(5000, () -> overlay.overpanelArea.findViewById(R.id.toktv_ad_iv) != null);
        idle(1000);
        idleUntil(5000, () -> tracked().contains("Advertising/Display/banner-1"));
        assertTrue(overlay.overpanelShowing);
        assertNotNull(overlay.pendingClickAction);
        assertEquals(View.VISIBLE, overlay.button.getVisibility());

        overlay.overpanelArea.getChildAt(0).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://ads.example/landing", web.getStringExtra("url"));
        assertEquals("banner-1", web.getStringExtra("analytics_label"));
        idleUntil(5000, () -> tracked().contains("Advertising/Click/banner-1"));
        idle(2000);
        assertEquals(0, overlay.overpanelArea.getChildCount());
        assertFalse(overlay.overpanelShowing);
        assertNull(overlay.pendingClickAction);
    }

    @Test
    public void videoAdPlaysAndClosesFromTheButton() {
        String url = http.url("/ads/video.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 100));
        assertNotNull(AdServiceStub.sendVideo("video-1", url));
        idle(2000);
        assertNotNull(overlay.videoAdView);
        assertEquals(overlay.overpanelArea, overlay.videoAdView.getParent());
        assertTrue(overlay.overpanelShowing);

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
        Robolectric.buildService(TokTvPushIntentService.class, started).create().get().onHandleIntent(started);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());

        push.put("type", "promo");
        assertFalse(TokTv.onPushReceived(app, push));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unreadMessageWhileOfflineShowsTheBadgeWhileThePanelIsClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String jid = TestServers.registerAndLogin(app, TestServers.newEmail("viewer"));
        TestServers.await(() -> XmppConnection.isConnected(app));
        TextView badge = overlay.button.findViewById(R.id.toktv_button_badge);

        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(TestServers.XMPP_DOMAIN)
                .setHostAddress(InetAddress.getByName("127.0.0.1"))
                .setPort(TestServers.xmppPort())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .build());
        try {
            peer.connect();
            AccountManager accounts = AccountManager.getInstance(peer);
            accounts.sensitiveOperationOverInsecureConnection(true);
            String name = "friend" + System.currentTimeMillis();
            accounts.createAccount(Localpart.from(name), "secret", new HashMap<>());
            peer.login(name, "secret");
            peer.sendStanza(peer.getStanzaFactory().buildMessageStanza()
                    .to(JidCreate.entityBareFrom(jid)).ofType(Message.Type.chat).setBody("goal!").build());
            TestServers.await(() -> ChatManager.getUnreadCount(app) == 1);
        } finally {
            peer.disconnect();
        }
        idle(500);
        assertEquals(View.INVISIBLE, badge.getVisibility());

        host.pause();
        int closedPort;
        try (ServerSocket unused = new ServerSocket(0)) {
            closedPort = unused.getLocalPort();
        }
        AppConfig.getPreferences(app).edit().putInt("xmpp.port", closedPort).commit();
        TokTvClient.getInstance().disconnect();
        TestServers.await(() -> !XmppConnection.isConnected(app));
        host.resume();
        idle(1000);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        TokTv.showSocialPanel();
        idle(2000);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        TokTv.hideSocialPanel();
        idle(2000);
        assertEquals(View.VISIBLE, badge.getVisibility());

        AppConfig.getPreferences(app).edit().putInt("xmpp.port", TestServers.xmppPort()).commit();
        TokTv.logout();
        TestServers.await(() -> !UserSession.isLoggedIn());
    }
}
