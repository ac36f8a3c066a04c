/*
 * Shows one row for each row of a chats cursor and reports taps on a row to its listener. The
 * cursor comes in through swapCursor and is read lazily: each bind moves it to the row's position
 * and builds a Chat from it, which the view holder keeps for its click handler. A null or closed
 * cursor reads as an empty list.
 */
package tv.tok.ui.main.chats;

import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.view.AvatarView;

class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ChatViewHolder> {

    interface Listener {
        void onChatClick(Chat chat);
    }

    private final Listener listener;
    private Cursor cursor;

    ChatsAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * The cursor it replaces is not closed here; the whole list is redrawn after each swap.
     */
    void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty, so no row is ever bound from it.
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChatViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.toktv_tab_chats_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        // All rows share one cursor, so its position has to be set before each read.
        cursor.moveToPosition(position);
        Chat chat = ChatManager.getChatFromCursor(cursor);
        holder.chat = chat;
        holder.avatar.setUser(chat.getUser());
        holder.name.setText(chat.getName());
        // Rows without a timestamp clear the time, so a recycled view keeps no older row's time.
        if (chat.getTimestamp() != null) {
            holder.time.setText(DateUtils.getRelativeTimeSpanString(chat.getTimestamp().getTime()));
        } else {
            holder.time.setText(null);
        }
        int unread = chat.getUnreadCount();
        holder.unread.setText(String.valueOf(unread));
        // The badge text is set even at zero, but the badge is then hidden.
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    class ChatViewHolder extends RecyclerView.ViewHolder {
        Chat chat;
        final AvatarView avatar;
        final TextView name;
        final TextView time;
        final TextView unread;

        ChatViewHolder(View root) {
            super(root);
            avatar = root.findViewById(R.id.toktv_avatar);
            name = root.findViewById(R.id.toktv_chat_name);
            time = root.findViewById(R.id.toktv_chat_time);
            unread = root.findViewById(R.id.toktv_chat_unread);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // chat stays null until the holder is first bound, so a tap before that does
                    // nothing.
                    if (chat != null) {
                        listener.onChatClick(chat);
                    }
                }
            });
        }
    }
}
