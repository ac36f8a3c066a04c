/*
 * Long-pressing a friend row asks the adapter's action listener to remove that row's user, but
 * only when the row allows removal and a user is bound. Returning true consumes the press;
 * otherwise the view's default long-press handling goes on.
 */
package tv.tok.ui.main.friends;

import android.view.View;

class FriendLongClickListener implements View.OnLongClickListener {

    private final FriendsAdapter.FriendViewHolder holder;
    private final FriendsAdapter adapter;

    FriendLongClickListener(FriendsAdapter.FriendViewHolder holder, FriendsAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public boolean onLongClick(View v) {
        if (adapter.actionListener != null && holder.canRemove && holder.user != null) {
            adapter.actionListener.onRemove(holder.user);
            return true;
        }
        return false;
    }
}
