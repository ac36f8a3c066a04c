/*
 * Checks that a link page opens in a web view and that its load sends exactly one tracking hit.
 * setUp points the tracking endpoint at a local HTTP server, fills the AppConfig fields,
 * initializes the Tracker, and registers the TrackingReceiver. The test opens WebActivity with
 * analytics extras, reports the page as finished twice, and expects a single hit whose fields
 * carry the category, action and label extras.
 */
package tv.tok.ui.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import tv.tok.AppConfig;
import tv.tok.stubs.HttpStub;
import tv.tok.tracking.Tracker;
import tv.tok.tracking.TrackingReceiver;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private HttpStub server;

    @Before
    public void setUp() throws Exception {
        server = new HttpStub();
        Application app = RuntimeEnvironment.getApplication();
        // The endpoint is written to preferences before Tracker.initialize, which runs further
        // down.
        AppConfig.getPreferences(app).edit().putString("pw.endpointUrl", server.url("/collect")).commit();
        AppConfig.appContext = app;
        AppConfig.codename = "AcmeDemo";
        AppConfig.packageName = app.getPackageName();
        AppConfig.versionName = "2.1";
        AppConfig.preferredLanguage = "en";
        Tracker.initialize(app);
        // Registers the receiver at runtime for its request action so that tracking requests sent
        // as broadcasts are handled during the test.
        app.registerReceiver(new TrackingReceiver(), new IntentFilter(TrackingReceiver.requestAction));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void linkPageOpensAndItsLoadIsTrackedOnce() throws Exception {
        String url = "https://news.example/a";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", url)
                .putExtra("analytics_category", "ImageLink")
                .putExtra("analytics_action_loaded", "PageLoaded")
                .putExtra("analytics_action_failed", "PageFailed")
                .putExtra("analytics_label", url);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The web view is the first child of the content view, and it must have loaded the url
        // extra.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, url);
        // The second identical finish event must not produce a second hit.
        client.onPageFinished(web, url);
        // Runs the work posted to the main looper so that the tracking request can be sent.
        shadowOf(Looper.getMainLooper()).idle();

        // Waits up to 20000 ms for the first request. Its form fields e_c, e_a and e_n must carry
        // the category, the loaded action and the label.
        Map<String, String> hit = server.awaitRequests(1, 20000).get(0).form();
        assertEquals("ImageLink", hit.get("e_c"));
        assertEquals("PageLoaded", hit.get("e_a"));
        assertEquals(url, hit.get("e_n"));
        // Waits 300 ms so that a duplicate hit has time to arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(1, server.requests("/collect").size());
    }
}
