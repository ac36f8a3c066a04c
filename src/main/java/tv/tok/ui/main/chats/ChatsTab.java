/*
 * Ties the chats list into the main screen's tabs: it supplies the title, icon and fragment,
 * resets the shared title and item list when selected, and shows a badge on the tab while the
 * unread count is above zero. The badge follows ChatManager's unread count between
 * registerListener and unregisterListener.
 */
package tv.tok.ui.main.chats;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.chat.ChatManager;
import tv.tok.ui.main.MainActivity;

public class ChatsTab extends MainActivity.TabItem implements ChatManager.ChatUnreadListener {

    private final ChatsFragment fragment;

    public ChatsTab(MainActivity activity, MainActivity.MainController callback, FloatingActionButton fab) {
        super(activity, callback);
        // One fragment per tab; createFragment returns this same instance every time.
        fragment = new ChatsFragment();
    }

    @Override
    public int getTitleRes() {
        return R.string.toktv_main_chats_tab_title;
    }

    @Override
    public int getIconRes() {
        return R.drawable.toktv_main_chats_tab_icon;
    }

    @Override
    public Fragment createFragment() {
        return fragment;
    }

    @Override
    public void onTabSelected() {
        callback.setTitle(activity.getString(R.string.toktv_main_chats_tab_title));
        callback.setItems(new ArrayList<BaseActivity.ListItem>());
        callback.runAfterFabHide(null);
    }

    @Override
    public void onTabUnselected() {
    }

    public boolean isAvailable() {
        return true;
    }

    public void registerListener() {
        ChatManager.addUnreadListener(activity, this, true);
    }

    public void unregisterListener() {
        ChatManager.removeUnreadListener(this);
    }

    @Override
    public void onUnreadCountChanged(int count) {
        // Before the tab view exists the count is not shown, and the badge only catches up on the
        // next change.
        if (tabView != null) {
            tabView.setBadgeVisibility(count > 0);
        }
    }
}
