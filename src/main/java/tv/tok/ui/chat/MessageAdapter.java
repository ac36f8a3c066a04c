/*
 * Binds chat messages from a cursor into ChatCell views. There is one view type for each direction
 * and message type pair, so recycled cells always match their layout. Each row compares itself
 * with the row before it to decide whether to show an hour-gap header and the sender, then sets
 * timestamps and delivery status and binds the message. A long press opens a two-item menu handled
 * by MessageOptionClickListener.
 */
package tv.tok.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.user.User;
import tv.tok.util.IntentLauncher;

class MessageAdapter extends CursorAdapter {
    Activity activity;
    Chat chat;
    private boolean isGroup;

    MessageAdapter(Activity activity, Chat chat) {
        super(activity, null, FLAG_REGISTER_CONTENT_OBSERVER);
        this.activity = activity;
        this.chat = chat;
        // Computed once here and passed to ChatCell.create for each new cell.
        this.isGroup = Chat.Type.GROUP.equals(chat.getType());
    }

    private void showOptions(final Message message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.TokTv_Dialog));
        builder.setTitle(R.string.toktv_chat_message_option_title);
        // The order of these items is the index that MessageOptionClickListener tests: 0 opens
        // details, 1 deletes.
        builder.setItems(new CharSequence[] {
                activity.getString(R.string.toktv_chat_message_option_details),
                activity.getString(R.string.toktv_chat_message_option_delete)
        }, new MessageOptionClickListener(this, message));
        builder.show();
    }

    final void openDetails(Message message) {
        Intent intent = new Intent(activity, MessageActivity.class);
        intent.putExtra("messageId", message.getId());
        IntentLauncher.launch(activity, intent);
    }

    void setChat(Chat chat) {
        this.chat = chat;
    }

    @Override
    public int getViewTypeCount() {
        // Gives each pair of direction and type its own id, so the count is the product of the two
        // enum sizes.
        return Message.Direction.values().length * Message.Type.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = getCursor();
        if (cursor.moveToPosition(position)) {
            Message.Direction dir = ChatManager.getDirection(cursor);
            Message.Type type = ChatManager.getMessageType(cursor);
            // Each direction takes a block of ids as long as the list of types. For example, with
            // 4 types, an outgoing ordinal of 1 and a type ordinal of 2 give 1*4+2 = 6.
            return dir.ordinal() * Message.Type.values().length + type.ordinal();
        } else {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        Message.Direction dir = ChatManager.getDirection(cursor);
        Message.Type type = ChatManager.getMessageType(cursor);
        return ChatCell.create(activity, dir, type, isGroup);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ChatCell cell = (ChatCell) view;

        final Message message = ChatManager.getMessage(cursor);

        boolean showUser = false;
        boolean showHeader = false;

        User sender = message.getSender();

        if (cursor.isFirst()) {
            showHeader = true;
            showUser = true;
        } else {
            // Steps back to read the previous row, then moveToNext returns the cursor to this row.
            // Callers expect the cursor on this row when bindView returns.
            cursor.moveToPrevious();
            Message prevMessage = ChatManager.getMessage(cursor);
            showHeader = message.getDate().getTime() - prevMessage.getDate().getTime() >= DateUtils.HOUR_IN_MILLIS;
            // The sender is shown when the direction changes, or when the previous message has a
            // sender that differs from this one.
            showUser = !prevMessage.getDirection().equals(message.getDirection()) ||
                    (prevMessage.getSender() != null && !prevMessage.getSender().equals(sender));
            cursor.moveToNext();
        }

        // header timestamp only if an hour or more passed since the previous message
        cell.setHeaderTimestamp(showHeader ? message.getDate() : null);

        if (showUser && Message.Direction.IN.equals(message.getDirection())) {
            cell.setUser(sender);
        } else {
            cell.setUser(null);
        }

        // Outgoing messages in ERROR status get neither a timestamp nor a delivery status.
        if (Message.Direction.IN.equals(message.getDirection())) {
            // message timestamp for incoming message
            cell.setMessageTimestamp(message.getDate());
            cell.clearDeliveryStatus();
        } else if (Message.Direction.OUT.equals(message.getDirection()) && !Message.Status.ERROR.equals(message.getStatus())) {
            // message timestamp for outgoing message
            cell.setMessageTimestamp(message.getDate());
            // delivery status for outgoing message
            cell.setDeliveryStatus(message.getStatus(), message.getDeliveryDetails());
        } else {
            cell.clearMessageTimestamp();
            cell.clearDeliveryStatus();
        }

        cell.release();

        cell.bind(chat, message);

        // The listener is replaced on every bind, so a recycled cell opens the menu for the
        // message it now shows.
        cell.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showOptions(message);
                return true;
            }
        });
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is selectable in the list; long presses are handled by the cells themselves.
        return false;
    }
}
