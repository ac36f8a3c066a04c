/*
 * Adds the profile page as a main-screen tab backed by one MeFragment it creates and keeps. It
 * resets the shared title and item list when selected, passes listener registration through to the
 * fragment, and reports itself unavailable while the fragment is uploading a new avatar.
 */
package tv.tok.ui.main.me;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.ui.main.MainActivity;

public class MeTab extends MainActivity.TabItem {

    private final MeFragment fragment;

    public MeTab(MainActivity activity, MainActivity.MainController callback, FloatingActionButton fab) {
        super(activity, callback);
        // createFragment returns this same instance every time, so the fragment's state,
        // updatingAvatar included, carries over.
        fragment = new MeFragment();
    }

    @Override
    public int getTitleRes() {
        return R.string.toktv_main_me_tab_title;
    }

    @Override
    public int getIconRes() {
        return R.drawable.toktv_main_me_tab_icon;
    }

    @Override
    public Fragment createFragment() {
        return fragment;
    }

    @Override
    public void onTabSelected() {
        callback.setTitle(activity.getString(R.string.toktv_main_me_tab_title));
        callback.setItems(new ArrayList<BaseActivity.ListItem>());
        callback.runAfterFabHide(null);
    }

    @Override
    public void onTabUnselected() {
    }

    public boolean isAvailable() {
        // False only while an avatar upload is running.
        return !fragment.isUpdatingAvatar();
    }

    public void registerListener() {
        fragment.registerListener();
    }

    public void unregisterListener() {
        fragment.unregisterListener();
    }
}
