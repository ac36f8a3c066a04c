/*
 * Exercises BaseActivity through a minimal subclass. One test covers the redirect that finishes a
 * screen when the SDK has no app context. The other covers the toolbar title, action items that
 * run callbacks, and the ready callback that takes over back and home. The static
 * AppConfig.appContext is restored before each test because one test clears it.
 */
package tv.tok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Follows the pattern the base class expects: when redirectIfNeeded returns true, onCreate
     * returns at once, so setUp stays false.
     */
    public static class ScreenActivity extends BaseActivity {
        boolean setUp;

        public ScreenActivity() {
            // Passes 0 to the base constructor, whose meaning this test does not depend on.
            super(0);
        }

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (redirectIfNeeded()) {
                return;
            }
            setContentView(new TextView(this));
            setUp = true;
        }
    }

    @Before
    public void setUp() {
        AppConfig.appContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void screenStartedBeforeSdkInitFinishesWithoutSetup() {
        // With no app context, redirectIfNeeded reports true and finishes the screen before any
        // setup.
        AppConfig.appContext = null;
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();

        assertTrue(activity.redirectIfNeeded());
        assertTrue(activity.isFinishing());
        assertFalse(activity.setUp);
    }

    @Test
    public void toolbarTitleItemsAndReadyCallbackDriveTheScreen() {
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        ScreenActivity activity = controller.get();
        assertFalse(activity.redirectIfNeeded());

        activity.setToolbarTitle("Friends");
        activity.setHomeEnabled(true);
        Toolbar toolbar = activity.findViewById(R.id.toktv_toolbar);
        assertEquals("Friends", toolbar.getTitle().toString());

        final List<String> calls = new ArrayList<>();
        List<BaseActivity.ListItem> items = new ArrayList<>();
        items.add(new BaseActivity.ListItem(0, android.R.string.search_go, true, new BaseActivity.ReadyCallback() {
            @Override
            public void onReady() {
                calls.add("search");
            }
        }));
        activity.setActionItems(items);
        // The menu update is posted to the main looper, so it is drained before the items are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, toolbar.getMenu().size());
        // Selecting the single item runs the item's callback, which records "search".
        activity.onOptionsItemSelected(toolbar.getMenu().getItem(0));
        assertEquals("[search]", calls.toString());

        activity.setReadyCallback(new BaseActivity.ReadyCallback() {
            @Override
            public void onReady() {
                calls.add("ready");
            }
        });
        // While a ready callback is set, both back and home call it instead of finishing, giving
        // two "ready" entries and a screen still open.
        activity.onBackPressed();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("[search, ready, ready]", calls.toString());
        assertFalse(activity.isFinishing());

        activity.setReadyCallback(null);
        // With the callback cleared, home falls through to finishing the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
