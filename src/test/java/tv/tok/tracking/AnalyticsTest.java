/*
 * Exercises the analytics path from TokTvAnalyticsHelper through Tracker and TrackingReceiver to
 * an HttpStub that records each POSTed hit as a form. setUp points "pw.endpointUrl" at the stub,
 * fills the static AppConfig values, and initializes UserSession and Tracker before registering
 * the receiver for its request action. Refused hits lead to AlarmManager retries, which the tests
 * read from Robolectric's alarm shadow and fire by hand with operation.send(). awaitHits idles the
 * main looper first so that queued broadcasts are delivered. tearDown clears the events receiver,
 * which is static on TokTv, and closes the server.
 */
package tv.tok.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.tok.AppConfig;
import tv.tok.TokTv;
import tv.tok.TokTvAnalyticsEventsReceiver;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.session.UserSession;
import tv.tok.stubs.HttpStub;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private HttpStub server;
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        server = new HttpStub();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Every hit in these tests is posted to the stub's /collect path.
        AppConfig.getPreferences(app).edit().putString("pw.endpointUrl", server.url("/collect")).commit();
        // what TokTv.onApplicationCreate sets before it starts the tracker and its receiver
        AppConfig.appContext = app;
        AppConfig.codename = "AcmeDemo";
        AppConfig.packageName = app.getPackageName();
        AppConfig.versionName = "2.1";
        AppConfig.preferredLanguage = "it";
        UserSession.initialize(app);
        Tracker.initialize(app);
        // Hits reach the server through this receiver, which listens for the tracker's request
        // action.
        app.registerReceiver(new TrackingReceiver(), new IntentFilter(TrackingReceiver.requestAction));
    }

    @After
    public void tearDown() {
        TokTv.setAnalyticsEventsReceiver(null);
        server.close();
    }

    private List<HttpStub.Request> awaitHits(int count) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 20 s until the stub holds count requests in total since the test began.
        // Callers therefore pass the running total (1, then 3, and so on).
        List<HttpStub.Request> hits = server.awaitRequests(count, 20000);
        assertEquals(count, hits.size());
        return hits;
    }

    /** Retries are scheduled from the receiver's worker thread once the refused POST returns. */
    private List<ShadowAlarmManager.ScheduledAlarm> awaitRetries(int count) throws InterruptedException {
        // Polls every 25 ms up to 800 times (about 20 s), because the alarm appears only after the
        // refused POST returns on the receiver's thread.
        for (int i = 0; i < 800 && alarms.getScheduledAlarms().size() < count; i++) {
            Thread.sleep(25);
        }
        return alarms.getScheduledAlarms();
    }

    private ShadowAlarmManager.ScheduledAlarm awaitRetry() throws InterruptedException {
        awaitRetries(1);
        // getNextScheduledAlarm removes the alarm it returns, so each later awaitRetry sees only
        // alarms scheduled since then.
        return alarms.getNextScheduledAlarm();
    }

    @Test
    public void screenViewAndEventArriveAsHits() throws Exception {
        final List<String> heard = new ArrayList<>();
        TokTv.setAnalyticsEventsReceiver(new TokTvAnalyticsEventsReceiver() {
            @Override
            public void onScreenView(String screenName) {
                heard.add(screenName);
            }

            @Override
            public void onEvent(String category, String action, String label, Long value) {
                heard.add(category + "/" + action + "/" + value);
            }
        });
        TokTvAnalyticsHelper.trackScreenView(app, "Friends");
        // The first hit is the screen view; its action name is "screenview/" followed by the
        // screen name.
        Map<String, String> view = awaitHits(1).get(0).form();

        assertEquals("/collect", server.requests().get(0).path);
        assertEquals("POST", server.requests().get(0).method);
        assertEquals("screenview/Friends", view.get("action_name"));
        assertEquals("it", view.get("lang"));
        // cid is a 16-character client id and is repeated as _id. uid is expected to be absent
        // here.
        assertEquals(16, view.get("cid").length());
        assertEquals(view.get("cid"), view.get("_id"));
        assertNull(view.get("uid"));
        // _cvar holds numbered pairs whose element 1 is the value: the codename, "tv.tok", and the
        // codename joined with the version name.
        JSONObject vars = new JSONObject(view.get("_cvar"));
        assertEquals("AcmeDemo", vars.getJSONArray("1").getString(1));
        assertEquals("tv.tok", vars.getJSONArray("2").getString(1));
        assertEquals("AcmeDemo/2.1", vars.getJSONArray("3").getString(1));

        TokTvAnalyticsHelper.trackEvent(app, "User", "Social Button", "Tap", 2L);
        TokTvAnalyticsHelper.trackEvent(app, "Advertising", "Click", "ad-7", false);
        List<HttpStub.Request> hits = awaitHits(3);
        Map<String, String> event = hits.get(1).form();
        Map<String, String> adEvent = hits.get(2).form();
        // The two events are sent separately, so their order at the server is not fixed. This swap
        // puts them in a known order before the checks.
        if (!"Social Button".equals(event.get("e_a"))) {
            Map<String, String> swap = event;
            event = adEvent;
            adEvent = swap;
        }
        assertEquals("event", event.get("action_name"));
        assertEquals("User", event.get("e_c"));
        assertEquals("Social Button", event.get("e_a"));
        assertEquals("Tap", event.get("e_n"));
        // The Long value 2 arrives as the string "2". The ad event, tracked with false as its last
        // argument, has no e_v field at all.
        assertEquals("2", event.get("e_v"));
        assertEquals(view.get("cid"), event.get("cid"));
        assertEquals("Advertising", adEvent.get("e_c"));
        assertEquals("ad-7", adEvent.get("e_n"));
        assertFalse(adEvent.containsKey("e_v"));
        // The events receiver hears the screen view and the first event but not the ad event.
        assertEquals(Arrays.asList("Friends", "User/Social Button/2"), heard);
    }

    @Test
    public void hitsRefusedTogetherAreEachRetried() throws Exception {
        // The next two requests are refused, so both first attempts fail and each hit schedules
        // its own alarm.
        server.refuseNext(2);
        TokTvAnalyticsHelper.trackScreenView(app, "Friends");
        TokTvAnalyticsHelper.trackScreenView(app, "Social Panel");
        awaitHits(2);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = awaitRetries(2);
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            alarm.operation.send();
        }
        Set<String> names = new HashSet<>();
        // Requests 3 and 4 are the retries. Two distinct action names show that each alarm resent
        // its own hit, not the same hit twice.
        for (HttpStub.Request hit : awaitHits(4).subList(2, 4)) {
            names.add(hit.form().get("action_name"));
        }
        assertEquals(2, names.size());
    }

    @Test
    public void refusedHitIsRetriedUntilTheAttemptLimit() throws Exception {
        server.refuseNext(1);
        TokTvAnalyticsHelper.trackEvent(app, "User", "Logout", null, null);
        awaitHits(1);
        ShadowAlarmManager.ScheduledAlarm retry = awaitRetry();
        assertNotNull(retry);
        // The retry is expected about 5 s after the refusal. The lower bound of 3 s allows for the
        // time spent before the alarm is read.
        long delay = retry.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("retry after about 5 s, was " + delay, delay > 3000 && delay <= 5000);

        retry.operation.send();
        List<HttpStub.Request> hits = awaitHits(2);
        // The retry keeps the original client id and action, and still has no e_n because the
        // label was null.
        assertEquals(hits.get(0).form().get("cid"), hits.get(1).form().get("cid"));
        assertEquals("Logout", hits.get(1).form().get("e_a"));
        assertFalse(hits.get(1).form().containsKey("e_n"));

        // three refusals use up the three attempts: no fourth is scheduled
        server.refuseNext(3);
        TokTvAnalyticsHelper.trackScreenView(app, "Add Friends");
        awaitHits(3);
        // Each fired alarm produces the next attempt, so requests 3 to 5 are all this one screen
        // view.
        awaitRetry().operation.send();
        awaitHits(4);
        awaitRetry().operation.send();
        for (HttpStub.Request hit : awaitHits(5).subList(2, 5)) {
            assertEquals("screenview/Add Friends", hit.form().get("action_name"));
        }
        // The pause lets the receiver's thread finish handling the third refusal before the checks
        // that no alarm is pending and that no sixth request was made.
        Thread.sleep(1000);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(5, server.requests().size());
    }
}
