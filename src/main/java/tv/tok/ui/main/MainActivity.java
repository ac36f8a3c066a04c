/*
 * Hosts three tabs (me, chats, friends) in a ViewPager linked to a TabLayout, each tab backed by a
 * TabItem that builds its fragment and reacts to being selected or unselected. Tabs change the
 * shared toolbar, progress indicator, ready callback and floating action button only through one
 * MainController instance created in onCreate. Requests to show or hide the fab are queued in
 * pendingTasks and run one at a time: each task posts the next only after its fab animation ends,
 * and busy records whether such a chain is running. Each tab gets a TabView whose icons and badge
 * fade when attached and switch instantly before that; tab listeners are registered in onStart and
 * unregistered in onStop.
 */
package tv.tok.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.ui.main.me.MeTab;
import tv.tok.ui.main.chats.ChatsTab;
import tv.tok.ui.main.friends.FriendsTab;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;

public class MainActivity extends BaseActivity {

    /**
     * The single contract the tabs use to drive the activity's toolbar, progress, ready callback
     * and fab; one implementation instance is shared by all three tabs.
     */
    public interface MainController {

        void setTitle(String title);
        /**
         * A non-null callback enables home and installs the tab's callback; null falls back to the
         * activity default from finishWhenReady.
         */
        void runWhenReady(ReadyCallback callback);
        void setItems(List<ListItem> items);
        void setCustomView(View view);
        void showProgress();
        void hideProgress();

        /*
            Sets the fab icon, then queues the runnable and shows the fab once it has run.
         */
        void runWithFabIcon(int resId, Runnable runnable);

        /**
         * Queued behind any pending fab work; in its turn the runnable runs after the fab has
         * hidden, or at once if it is already hidden.
         */
        void runAfterFabHide(Runnable runnable);
    }

    /**
     * activity and callback are set at construction, but tabView is only assigned later in
     * onCreate, so it is still null inside a subclass constructor.
     */
    public static abstract class TabItem {

        protected Activity activity;
        protected MainController callback;
        protected TabView tabView;

        protected TabItem(Activity activity, MainController callback) {
            this.activity = activity;
            this.callback = callback;
        }

        public abstract int getTitleRes();
        public abstract int getIconRes();
        public abstract Fragment createFragment();
        public abstract void onTabSelected();
        public abstract void onTabUnselected();
    }

    private class MainControllerImpl implements MainController {
        @Override
        public void setTitle(String title) {
            MainActivity.this.setToolbarTitle(title);
        }

        @Override
        public void runWhenReady(ReadyCallback callback) {
            if (callback != null) {
                setHomeEnabled(true);
                setReadyCallback(callback);
            } else {
                finishWhenReady();
            }
        }

        @Override
        public void setItems(List<ListItem> items) {
            MainActivity.this.setActionItems(items);
        }

        @Override
        public void setCustomView(View view) {
            MainActivity.this.setToolbarView(view);
            if (view != null) {
                setScrollFlags(0);
            } else {
                setScrollFlags(defaultScrollFlags);
            }
        }

        @Override
        public void showProgress() {
            MainActivity.this.showProgress();
        }

        @Override
        public void hideProgress() {
            MainActivity.this.hideProgress();
        }

        @Override
        public void runWithFabIcon(
            final int resId,
            Runnable runnable)
        {
            // fabIconRes starts at 0, so the first call with any real resource always sets the
            // icon; later calls with the same id skip the post.
            if (fabIconRes != resId) {
                fabIconRes = resId;
                fab.post(new Runnable() {
                    @Override
                    public void run() {
                        fab.setImageResource(resId);
                    }
                });
            }
            // Appending and the busy check share one lock; if no chain is running this starts one,
            // otherwise the running chain reaches this task when its current task calls
            // runNextPending. Example: two calls in a row, the first sets busy and posts task A,
            // the second only appends B, and A's completion posts B.
            synchronized (pendingTasks) {
                pendingTasks.add(new FabShowTask(runnable));
                if (!busy) {
                    runNextPending();
                }
            }
        }

        @Override
        public void runAfterFabHide(Runnable runnable) {
            synchronized (pendingTasks) {
                pendingTasks.add(new FabHideTask(runnable));
                if (!busy) {
                    runNextPending();
                }
            }
        }
    }

    /**
     * Runs the wrapped runnable first, then shows the fab; the next queued task waits for onShown
     * when the fab was hidden, and follows at once when it was already shown.
     */
    private class FabShowTask implements Runnable {

        private Runnable task;

        private FabShowTask(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            if (task != null) {
                task.run();
            }
            // fabShown flips before the animation starts, so a task queued during the animation
            // already sees the target state.
            if (!fabShown) {
                fabShown = true;
                fab.show(new FloatingActionButton.OnVisibilityChangedListener() {
                    @Override
                    public void onShown(FloatingActionButton fab) {
                        super.onShown(fab);
                        runNextPending();
                    }
                });
            } else {
                runNextPending();
            }
        }
    }

    /**
     * Mirror of FabShowTask with the order reversed: hide first, then run the wrapped runnable.
     */
    private class FabHideTask implements Runnable {

        private Runnable task;

        private FabHideTask(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            if (fabShown) {
                fabShown = false;
                // The runnable and the next task wait for onHidden, so they run only once the fab
                // is fully hidden.
                fab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                    @Override
                    public void onHidden(FloatingActionButton fab) {
                        super.onHidden(fab);
                        if (task != null) {
                            task.run();
                        }
                        runNextPending();
                    }
                });
            } else {
                if (task != null) {
                    task.run();
                }
                runNextPending();
            }
        }
    }

    /**
     * Both icons get the same image and title; which of the two is visible marks the selection,
     * and badgeView is toggled separately.
     */
    @SuppressLint("ViewConstructor")
    public static class TabView extends FrameLayout {

        /**
         * Fades run only while attached; before that, for example when onCreate sets the initial
         * state, visibility is set directly with no animation.
         */
        private boolean attached = false;
        private boolean selected = false;
        private boolean badgeVisible = false;
        private ImageView selectedIcon;
        private ImageView unselectedIcon;
        private View badgeView;

        public TabView(Context context, int titleRes, int iconRes) {
            super(context);
            String title = context.getString(titleRes);
            LayoutInflater.from(context).inflate(R.layout.toktv_activity_main_tab, this, true);
            selectedIcon = findViewById(R.id.toktv_tab_selected);
            selectedIcon.setImageResource(iconRes);
            selectedIcon.setContentDescription(title);
            unselectedIcon = findViewById(R.id.toktv_tab_unselected);
            unselectedIcon.setImageResource(iconRes);
            unselectedIcon.setContentDescription(title);
            badgeView = findViewById(R.id.toktv_tab_badge);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            attached = true;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            attached = false;
        }

        @Override
        public void setSelected(boolean selected) {
            // Calls that do not change the state do nothing, so a running fade is not restarted.
            // Because selected starts false, setSelected(false) on a fresh view leaves the
            // layout's own visibility untouched.
            if (selected != this.selected) {
                this.selected = selected;
                if (attached) {
                    if (selected) {
                        FadeIn.of(selectedIcon).start();
                        FadeOut.of(unselectedIcon).start();
                    } else {
                        FadeOut.of(selectedIcon).start();
                        FadeIn.of(unselectedIcon).start();
                    }
                } else {
                    if (selected) {
                        selectedIcon.setVisibility(View.VISIBLE);
                        unselectedIcon.setVisibility(View.INVISIBLE);
                    } else {
                        selectedIcon.setVisibility(View.INVISIBLE);
                        unselectedIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        public void setBadgeVisibility(boolean visible) {
            // Same rule as setSelected: badgeVisible starts false, so hiding a fresh badge keeps
            // whatever visibility the layout gives it.
            if (visible != badgeVisible) {
                badgeVisible = visible;
                if (attached) {
                    if (visible) {
                        FadeIn.of(badgeView).start();
                    } else {
                        FadeOut.of(badgeView).start();
                    }
                } else {
                    if (visible) {
                        badgeView.setVisibility(View.VISIBLE);
                    } else {
                        badgeView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Position order is fixed as me, chats, friends, matching indexes 0, 1 and 2 used for the
     * section extra in onCreate.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        private final TabItem[] tabs;

        private TabPagerAdapter(FragmentManager fm) {
            super(fm);
            // Reads the tab fields, so the adapter must be built after onCreate assigns them.
            tabs = new TabItem[]{ meTab, chatsTab, friendsTab };
        }

        private TabItem getTabItem(int position) {
            return tabs[position];
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for that
            // position, so createFragment may run less often than pages are shown.
            return getTabItem(position).createFragment();
        }

        @Override
        public int getCount() {
            return tabs.length;
        }
    }

    /**
     * From the "showBack" intent extra; false when there is no intent or no extra.
     */
    private boolean showBack;
    private Toolbar toolbar;
    private FloatingActionButton fab;
    private int defaultScrollFlags;
    private boolean fabShown = false;
    /**
     * True from the moment a queued task is posted until runNextPending finds the queue empty.
     */
    private boolean busy = false;
    private int fabIconRes;
    private MeTab meTab;
    private ChatsTab chatsTab;
    private FriendsTab friendsTab;
    /**
     * FIFO queue of FabShowTask and FabHideTask; it also serves as the lock for busy.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();

    public MainActivity() {
        super(R.layout.toktv_activity_main);
    }

    /**
     * Opened with showBack, the ready callback finishes the activity only if all three tabs report
     * isAvailable. Opened without it, a tab's callback and home button are dropped.
     */
    private void finishWhenReady() {
        // Called at startup and on every tab selection, replacing whatever ready callback a tab
        // installed through runWhenReady.
        if (showBack) {
            setHomeEnabled(true);
            setReadyCallback(new ReadyCallback() {
                @Override
                public void onReady() {
                    if (chatsTab.isAvailable()  &&
                        meTab.isAvailable()     &&
                        friendsTab.isAvailable())
                    {
                        finish();
                    }
                }
            });
        } else {
            setHomeEnabled(false);
            setReadyCallback(null);
        }
    }

    private void setScrollFlags(int scrollFlags) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
        params.setScrollFlags(scrollFlags);
        // The params are set back on the toolbar so the AppBarLayout picks up the changed flags.
        toolbar.setLayoutParams(params);
    }

    // Posts the next queued fab task, or marks the queue idle when it is empty.
    private void runNextPending() {
        synchronized (pendingTasks) {
            if (pendingTasks.size() > 0) {
                busy = true;
                // remove(0) keeps FIFO order; the task is posted rather than run inline, so it
                // runs after this method returns and outside the lock.
                mainHandler.post(pendingTasks.remove(0));
            } else {
                busy = false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns true the rest of setup is skipped; onStart and onStop make the same
        // check before touching the tabs.
        if (redirectIfNeeded()) return;

        Intent intent = getIntent();
        showBack = intent != null && intent.getBooleanExtra("showBack", false);
        String section = null;
        if (intent != null) {
            section = intent.getStringExtra("section");
        }

        // Installs the default ready behaviour before any tab can override it through
        // runWhenReady.
        finishWhenReady();

        toolbar = findViewById(R.id.toktv_toolbar);
        // Captured before any custom view can change the flags, so setCustomView(null) can restore
        // them.
        defaultScrollFlags =
            ((AppBarLayout.LayoutParams)toolbar.getLayoutParams()).getScrollFlags();
        fab = findViewById(R.id.toktv_fab);

        MainController callback = new MainControllerImpl();

        // All three tabs share one controller and the fab, and are created before the adapter,
        // whose constructor reads them.
        meTab = new MeTab(this, callback, fab);
        chatsTab = new ChatsTab(this, callback, fab);
        friendsTab = new FriendsTab(this, callback, fab);

        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        ViewPager container = findViewById(R.id.toktv_container);
        container.setAdapter(adapter);

        final TabLayout tabs = findViewById(R.id.toktv_tabs);
        tabs.setupWithViewPager(container);

        final Map<TabLayout.Tab, TabItem> tabItems = new HashMap<>();
        // After setupWithViewPager the tab count equals the adapter count, so index i maps to
        // adapter.getTabItem(i).
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            assert tab != null;
            TabItem tabItem = adapter.getTabItem(i);
            tabItem.tabView = new TabView(this, tabItem.getTitleRes(), tabItem.getIconRes());
            // Only the selected tab's view needs this call; for the others setSelected(false) is a
            // no-op on a fresh view.
            if (i == tabs.getSelectedTabPosition()) {
                tabItem.tabView.setSelected(true);
            } else {
                tabItem.tabView.setSelected(false);
            }
            tab.setCustomView(tabItem.tabView);
            // The map lets the listener find the TabItem behind each TabLayout.Tab.
            tabItems.put(tab, tabItem);
        }
        // The super calls keep the pager's current page in step with the selected tab.
        TabLayout.OnTabSelectedListener listenerLatest =
            new TabLayout.ViewPagerOnTabSelectedListener(container) {

            @Override public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                // The toolbar and ready callback are reset before the tab's onTabSelected, so the
                // settings the tab applies there are not wiped.
                setToolbarView(null);
                finishWhenReady();
                resetToolbar();
                TabItem tabItem = tabItems.get(tab);
                tabItem.onTabSelected();
                tabItem.tabView.setSelected(true);
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                TabItem tabItem = tabItems.get(tab);
                tabItem.onTabUnselected();
                tabItem.tabView.setSelected(false);
            }

            @Override public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        };
        // Older library versions only expose these methods under other signatures, so fall back to reflection.
        try {
            tabs.addOnTabSelectedListener(listenerLatest);
        } catch (Throwable notSupported) {
            try {
                TabLayout.class.getMethod("addOnTabSelectedListener", TabLayout.OnTabSelectedListener.class).invoke(tabs, listenerLatest);
            } catch (Throwable notSupported2) {
                try {
                    // setOnTabSelectedListener is the last fallback; if none of the three attempts
                    // works, creation fails with the exception below.
                    TabLayout.class.getMethod("setOnTabSelectedListener", TabLayout.OnTabSelectedListener.class).invoke(tabs, listenerLatest);
                } catch (Throwable notSupported3) {
                    Log.e(AppConfig.logTag + ".MainActivity", "Unable to find a suitable TabLayout.addOnTabSelectedListener/setOnTabSelectedListener method in current Support Library version");
                    throw new RuntimeException("Unable to find a suitable TabLayout.addOnTabSelectedListener/setOnTabSelectedListener method in current Support Library version");
                }
            }
        }

        // Tab 0 is already selected and the listener was added after that, so no selection
        // callback has fired for it; select() on it would report a reselection, hence the direct
        // calls.
        if ("me".equals(section)) {
            TabItem tabItem = tabItems.get(tabs.getTabAt(0));
            tabItem.onTabSelected();
            tabItem.tabView.setSelected(true);
        } else if ("chats".equals(section)) {
            // select() goes through the listener, which first calls onTabUnselected on the me tab
            // even though its onTabSelected never ran.
            tabs.getTabAt(1).select();
        } else if ("friends".equals(section)) {
            tabs.getTabAt(2).select();
        } else {
            TabItem tabItem = tabItems.get(tabs.getTabAt(0));
            tabItem.onTabSelected();
            tabItem.tabView.setSelected(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (redirectIfNeeded()) return;
        // Tab listeners live only between onStart and onStop, where they are unregistered in the
        // same order.
        meTab.registerListener();
        chatsTab.registerListener();
        friendsTab.registerListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (redirectIfNeeded()) return;
        meTab.unregisterListener();
        chatsTab.unregisterListener();
        friendsTab.unregisterListener();
    }
}
