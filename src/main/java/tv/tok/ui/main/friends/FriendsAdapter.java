/*
 * Binds a cursor of friend rows to a RecyclerView list, one layout per row. Each bind reads the
 * user at its position and the user before it, and shows a section header whenever friend status
 * or online state changes, so the cursor must be sorted to keep those groups together. It also
 * works out for each row whether chat, call, add-to-call and remove apply, stores these flags on
 * the holder and shows the matching buttons. The holder's click handlers check the flags and
 * forward to the FriendActionListener set by the owner.
 */
package tv.tok.ui.main.friends;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.conference.ConferenceManager;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;

class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    FriendsAdapter.FriendActionListener actionListener;
    /**
     * Replaced through swapCursor; null means no rows.
     */
    private Cursor cursor;

    public void setActionListener(FriendsAdapter.FriendActionListener l) {
        actionListener = l;
    }

    /**
     * Swaps in the new cursor and refreshes all rows; null empties the list.
     */
    public void swapCursor(final Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new FriendsAdapter.FriendViewHolder(inflater.inflate(R.layout.toktv_activity_main_fragment_friends__item_friend, parent, false));
    }

    @Override @SuppressWarnings("ConstantConditions")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FriendsAdapter.FriendViewHolder vh = (FriendsAdapter.FriendViewHolder) holder;
        // Every bind seeks to its own position first, since the lookback below leaves the cursor
        // on the row before.
        cursor.moveToPosition(position);
        final User user = UserManager.getUserFromCursor(cursor);
        // A row the cursor cannot turn into a user is hidden rather than dropped, so positions
        // still match the cursor.
        if (user == null) {
            vh.root.setVisibility(View.GONE);
            return;
        }
        else {
            vh.user = user;
            vh.root.setVisibility(View.VISIBLE);
        }
        User previous = null;
        if (position > 0) {
            cursor.moveToPrevious();
            previous = UserManager.getUserFromCursor(cursor);
        }
        // A header opens a new group at the first row, after an unreadable row, or when status or
        // online state differs from the row above; e.g. an online mutual friend followed by an
        // offline one starts an away section.
        if (previous == null || previous.getFriendStatus() != user.getFriendStatus() || previous.isOnline() != user.isOnline()) {
            vh.sectionContainer.setVisibility(View.VISIBLE);
            // The thin divider above a header is skipped only for the very first row.
            vh.sectionDivider.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
            vh.divider.setVisibility(View.GONE);
            if (user.getFriendStatus() == User.FriendStatus.BOTH) {
                if (user.isOnline()) {
                    vh.sectionTitle.setText(R.string.toktv_friend_status_available);
                }
                else {
                    vh.sectionTitle.setText(R.string.toktv_friend_status_away);
                }
            }
            else {
                vh.sectionTitle.setText(R.string.toktv_friend_status_pending);
            }
        }
        else {
            vh.sectionContainer.setVisibility(View.GONE);
            vh.divider.setVisibility(View.VISIBLE);
        }
        boolean isFriend = false;
        boolean canTalk = false;
        boolean canAddToCall = false;
        boolean canRemove = false;
        // Only mutual friends get actions; pending rows keep all four flags false.
        if (user.getFriendStatus() == User.FriendStatus.BOTH) {
            isFriend = true;
            canTalk = AppConfig.talkEnabled && user.hasCapability(User.Capability.TALK);
            // During a conference the direct call is replaced by add-to-call, allowed only when
            // adding is possible, the user is not already invited and fewer than three are
            // invited; e.g. with two invited, a third can still be added.
            if (ConferenceManager.isInConference()) {
                canTalk = false;
                List<User> participants = new ArrayList<>();
                Collections.addAll(participants, ConferenceManager.getInvitedUsers());
                if (ConferenceManager.canAddToConference() && !participants.contains(user) && participants.size() < 3) {
                    canAddToCall = AppConfig.talkEnabled && user.hasCapability(User.Capability.TALK);
                }
            }
            canRemove = !user.hasCapability(User.Capability.PERMANENT);
        }
        vh.isFriend = isFriend;
        vh.canCall = canTalk;
        vh.canAddToCall = canAddToCall;
        vh.canRemove = canRemove;

        vh.avatar.setUser(user);
        vh.displayName.setUser(user);

        // INVISIBLE rather than GONE keeps each button's space, so rows line up whether or not an
        // action applies.
        vh.chatButton.setVisibility(isFriend ? View.VISIBLE : View.INVISIBLE);

        vh.callButton.setVisibility(canTalk ? View.VISIBLE : View.INVISIBLE);

        vh.addToCallButton.setVisibility(canAddToCall ? View.VISIBLE : View.INVISIBLE);
    }

    /* ---  VIEW-HOLDER  --- */


    class FriendViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind that finds a user; the click handlers act on it.
         */
        User user;

        View root;
        View sectionContainer;
        View sectionDivider;
        TextView sectionTitle;
        View divider;
        AvatarView avatar;
        UserDisplayNameView displayName;
        View callButton;
        View addToCallButton;
        View chatButton;

        /**
         * Rewritten on every bind and read at click time, because a holder is reused for other
         * rows.
         */
        boolean isFriend;
        boolean canCall;
        boolean canAddToCall;
        boolean canRemove;

        FriendViewHolder(View root) {
            super(root);
            this.root = root;
            sectionContainer = root.findViewById(R.id.toktv_section_container);
            sectionDivider = root.findViewById(R.id.toktv_section_divider);
            sectionTitle = root.findViewById(R.id.toktv_section_title);
            divider = root.findViewById(R.id.toktv_divider);
            avatar = root.findViewById(R.id.toktv_avatar);
            displayName = root.findViewById(R.id.toktv_displayname);
            chatButton = root.findViewById(R.id.toktv_action_chat);
            callButton = root.findViewById(R.id.toktv_action_call);
            addToCallButton = root.findViewById(R.id.toktv_action_addtocall);
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (actionListener != null && isFriend) {
                        actionListener.onChat(user);
                    }
                }
            });
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (actionListener != null && canCall) {
                        actionListener.onCall(user);
                    }
                }
            });
            addToCallButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The add-to-call button goes through onCall like the call button.
                    if (actionListener != null && canAddToCall) {
                        actionListener.onCall(user);
                    }
                }
            });
            root.setOnLongClickListener(new FriendLongClickListener(this, FriendsAdapter.this));
        }
    }

    /* ---  FRIEND-ACTION-LISTENER  --- */


    public interface FriendActionListener {
        void onChat(final User user);
        void onCall(final User user);
        void onRemove(final User user);
    }
}
