/*
 * Ties the friends tab into the main screen: it owns one FriendsFragment, wired in the constructor
 * to the tab host and floating button, and forwards selection to the fragment's show and hide. It
 * follows the signed-in user to offer a search action and, on first selection with a user, asks
 * once for contacts access, syncing contacts if granted. Search replaces the action bar with a
 * text field whose trimmed text becomes the fragment's query; stopping search restores the actions
 * and clears the query.
 */
package tv.tok.ui.main.friends;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.permission.PermissionHelper;
import tv.tok.session.UserSession;
import tv.tok.ui.main.MainActivity;
import tv.tok.user.User;
import tv.tok.util.KeyboardUtils;
import tv.tok.xmpp.TokTvClient;

public class FriendsTab extends MainActivity.TabItem implements UserSession.UserListener {

    /**
     * Main-thread handler shared by all instances, used to defer focusing the search field.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private EditText searchField;
    private User currentUser;
    private FriendsFragment fragment;

    private boolean selected = false;
    /**
     * True from startSearch to stopSearch; leaving the tab and signing out both end a running
     * search.
     */
    private boolean searching = false;

    @SuppressLint("ValidFragment")
    public FriendsTab(MainActivity activity, MainActivity.MainController callback, FloatingActionButton fab) {
        super(activity, callback);
        fragment = new FriendsFragment();
        fragment.setTabHost(callback);
        fragment.setFab(fab);
    }

    private void updateContactsPermission() {
        // Does nothing unless this tab is selected.
        if (selected) {
            // An open search keeps its own actions until it is stopped.
            if (!searching) {
                updateActions();
            }
            final SharedPreferences prefs;
            // Preferences are read only when a user is signed in and the permission is missing;
            // the flag is saved before the request, so a denial is never followed by another
            // prompt from here.
            if (currentUser != null && !PermissionHelper.hasPermission(activity, "android.permission.READ_CONTACTS") &&
                    !(prefs = AppConfig.getPreferences(activity)).getBoolean("permissionRequestedOnce.READ_CONTACTS", false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("permissionRequestedOnce.READ_CONTACTS", true);
                editor.apply();
                PermissionHelper.requestContactsPermission(activity, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        TokTvClient.getInstance().syncContacts();
                    }

                    @Override
                    public void onDenied() {
                    }
                });
            }
        }
    }

    /* ---  ACTION-ITEMS  --- */

    private void updateActions() {
        List<BaseActivity.ListItem> list = new ArrayList<>();
        // When signed out, the list stays empty and the search action disappears.
        if (currentUser != null) {
            list.add(new BaseActivity.ListItem(R.drawable.toktv_action_search, R.string.toktv_action_search, true,
                    new BaseActivity.ReadyCallback() {
                        @Override public void onReady() {
                            startSearch();
                        }
                    }));
        }
        callback.setItems(list);
    }

    /* ---  SEARCH  --- */

    @SuppressLint("InflateParams")
    private void startSearch() {
        searching = true;
        View view = LayoutInflater.from(activity).inflate(R.layout.toktv_view_actionbar_search, null);
        (searchField = view.findViewById(R.id.toktv_action_search_et)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Each edit searches on the trimmed text; e.g. '  bob ' queries bob, and the clear
                // action queries an empty string, not null.
                search(s.toString().trim());
            }
        });
        callback.setCustomView(view);
        // The host's ready callback points at stopSearch while searching; stopSearch resets it to
        // null.
        callback.runWhenReady(new BaseActivity.ReadyCallback() {
            @Override public void onReady() {
                stopSearch();
            }
        });
        List<BaseActivity.ListItem> items = new ArrayList<>();
        items.add(new BaseActivity.ListItem(R.drawable.toktv_action_clear, R.string.toktv_action_clear, true,
                new BaseActivity.ReadyCallback() {
                    @Override public void onReady() {
                        searchField.setText("");
                    }
                }));
        callback.setItems(items);
        // Focus and keyboard wait for a later main-thread message, after the custom view has been
        // handed to the host.
        handler.post(new Runnable() {
            @Override public void run() {
                searchField.requestFocus();
                KeyboardUtils.showKeyboard(searchField);
            }
        });
    }

    private void stopSearch() {
        searching = false;
        // searchField is null when no search was started; it is cleared so the old field is not
        // reused.
        if (searchField != null) {
            KeyboardUtils.hideKeyboard(searchField);
            searchField = null;
        }
        callback.runWhenReady(null);
        callback.setCustomView(null);
        updateActions();
        // Clears the fragment's query, which restarts its loader when the fragment is started with
        // a user.
        search(null);
    }

    private void search(String query) {
        fragment.setSearchQuery(query);
    }

    @Override
    public int getTitleRes() {
        return R.string.toktv_main_friends_tab_title;
    }

    @Override
    public int getIconRes() {
        return R.drawable.toktv_main_friends_tab_icon;
    }

    @Override
    public Fragment createFragment() {
        return fragment;
    }

    @Override
    public void onTabSelected() {
        callback.setTitle(activity.getString(R.string.toktv_main_friends_tab_title));
        selected = true;
        fragment.show();
        updateContactsPermission();
    }

    @Override
    public void onTabUnselected() {
        selected = false;
        // Leaving the tab ends a running search before the fragment is hidden.
        if (searching) {
            stopSearch();
        }
        fragment.hide();
    }

    public boolean isAvailable() {
        return true;
    }

    public void registerListener() {
        UserSession.addListener(this, true);
    }

    public void unregisterListener() {
        UserSession.removeListener(this);
    }

    @Override
    public void onUserChanged(User user) {
        currentUser = user;
        updateContactsPermission();
    }

    @Override
    public void onUserCleared() {
        currentUser = null;
        // Signing out ends search; if the tab is selected, the update below then drops the search
        // action.
        if (searching) {
            stopSearch();
        }
        updateContactsPermission();
    }
}
