/*
 * Shows the detail screen for one chat message, whose id comes from the "messageId" intent extra.
 * The message's own cell goes at the top, with sections stacked below it: either a "sent" marker
 * plus a list of "displayed" markers for outgoing messages not in error, or a plain date and time
 * for every other message. onCreate checks the extra and builds the views through onChatLoaded,
 * which rebuilds everything again whenever ChatManager reports a chat change. Between onStart and
 * onStop the activity listens for chat changes and runs loader 0. That loader feeds a cursor of
 * DISPLAYED markers into one adapter, which is kept across rebuilds.
 */
package tv.tok.ui.chat;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.chat.ChatManager.ChatListener;
import tv.tok.chat.Message;
import tv.tok.chat.MessageMarker;
import tv.tok.user.User;
import tv.tok.util.ColorResolver;
import tv.tok.view.AvatarView;
import tv.tok.view.ImageView;
import tv.tok.view.TextView;
import tv.tok.view.UserDisplayNameView;

/**
 * Takes part in two flows: as a ChatListener it rebuilds the screen, and as LoaderCallbacks it
 * supplies the rows of the marker list.
 */
public class MessageActivity extends BaseActivity implements ChatListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Holds only the message cell; it is emptied and refilled on every rebuild.
     */
    private FrameLayout contents;
    /**
     * Parent of the sections stacked under the message cell, each one inflated by newSection.
     */
    private LinearLayout sections;

    /**
     * Stays -1 when the extra is absent; it also keys the chat listener and the marker loader.
     */
    private int messageId;
    /**
     * Read by the adapter as well, so it sets which row type the list creates.
     */
    private boolean groupChat;

    /**
     * Non-null only when the last rebuild made the group "displayed by" section; the loader
     * callbacks skip the visibility change when it is null.
     */
    private LinearLayout readBySection;
    /**
     * Created once in onCreate and reused by every rebuilt list, so the loaded cursor carries over
     * when the views are replaced.
     */
    private MessageAdapter adapter;
    /**
     * The list most recently attached to the adapter, or null if no rebuild has made one yet.
     */
    private RecyclerView tableView;

    public MessageActivity() {
        super(R.layout.toktv_activity_chat_message);
    }

    /**
     * Inflating against sections with attachToRoot false gives the section its parent's layout
     * params, but the caller must still add it.
     */
    private LinearLayout newSection() {
        return (LinearLayout) getLayoutInflater().inflate(R.layout.toktv_activity_chat_message_section, sections, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this test fails, contents, sections and adapter stay null and onChatLoaded is not
        // called.
        if (!redirectIfNeeded() && !isFinishing()) {
            // The -1 default is how a missing extra is detected.
            messageId = getIntent().getIntExtra("messageId", -1);
            if (messageId == -1) {
                Log.e(AppConfig.logTag, "MessageActivity launched without messageId parameter");
                Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            contents = findViewById(R.id.toktv_chat_message_contents);
            sections = findViewById(R.id.toktv_chat_message_sections);
            adapter = new MessageAdapter();

            setHomeEnabled(true);
            setToolbarTitle(R.string.toktv_chat_messageinfo_title);

            // The argument is unused; onChatLoaded reloads the message and chat through
            // ChatManager itself.
            onChatLoaded(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (redirectIfNeeded()) return;

        // Paired with removeListener in onStop, so rebuild callbacks only arrive while the
        // activity is started.
        ChatManager.addListener(messageId, this);

        // initLoader reuses loader 0 if it already exists, and onCreateLoader runs only when it
        // does not; either way, results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (redirectIfNeeded()) return;

        // Uses the same messageId key as the registration in onStart, so the same listener entry
        // is removed.
        ChatManager.removeListener(messageId, this);
    }

    /**
     * Called from onCreate and again as a chat listener callback, so it rebuilds every view from
     * scratch. The same adapter is attached to each newly created list, and the old list is
     * detached from it and dropped with the removed views.
     */
    @Override
    public void onChatLoaded(Chat loaded) {
        // The old list lets go of the shared adapter before it is dropped.
        if (tableView != null) tableView.setAdapter(null);
        // Clearing both containers first keeps repeated rebuilds from stacking duplicate cells and
        // sections.
        if (contents.getChildCount() > 0) contents.removeAllViews();
        if (sections.getChildCount() > 0) sections.removeAllViews();

        // Looking the message up again on each rebuild picks up its current status and delivery
        // details.
        Message message = ChatManager.findMessage(this, messageId);
        if (message == null) {
            Log.e(AppConfig.logTag, "MessageActivity launched with invalid messageId parameter (" + messageId + ")");
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // A message whose chat cannot be found is handled like a bad id: the error is logged, a
        // toast is shown and the activity finishes.
        Chat chat = ChatManager.findChat(this, message.getChatId());
        if (chat == null) {
            Log.e(AppConfig.logTag, "MessageActivity launched with invalid messageId parameter (" + messageId + "), chat not found (" + message.getChatId() + ")");
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Set before any list is attached, so rows created after this rebuild use the row type
        // that matches the chat.
        groupChat = Chat.Type.GROUP.equals(chat.getType());

        Message.Status status = message.getStatus();
        Message.Direction direction = message.getDirection();

        // The cell class is picked from the direction, the content type and whether the chat is a
        // group chat.
        ChatCell contentsView = ChatCell.create(this, message.getDirection(), message.getContentType(), groupChat);
        contentsView.bind(chat, message);

        contents.addView(contentsView);

        // Cleared so that loader callbacks never toggle a section from an earlier build that is no
        // longer on screen.
        readBySection = null;
        // Example: an incoming message, or an outgoing one with status ERROR, goes to the else
        // branch and gets a timestamp section only.
        if (Message.Direction.OUT.equals(direction) && !Message.Status.ERROR.equals(status)) {
            contentsView.setMessageTimestamp(message.getDate());
            contentsView.setDeliveryStatus(message.getStatus(), message.getDeliveryDetails());

            // The first row of its section, so its separator is hidden; it shows the message date
            // as the send time.
            DeliveryMarkerView sentMarkerView = new DeliveryMarkerView(this);
            sentMarkerView.hideSeparator();
            sentMarkerView.setImage(R.drawable.toktv_chat_marker_sent);
            sentMarkerView.setTint(R.color.toktv_chat_fg);
            sentMarkerView.setTextResource(R.string.toktv_chat_message_marker_sent);
            sentMarkerView.setTimestamp(message.getDate());

            if (groupChat) {
                // group chats get a separate "displayed by" section listing each reader
                LinearLayout sentSection = newSection();
                sentSection.addView(sentMarkerView);
                sections.addView(sentSection);

                readBySection = newSection();

                DeliveryMarkerView displayedMarkerView = new DeliveryMarkerView(this);
                displayedMarkerView.hideSeparator();
                displayedMarkerView.setImage(R.drawable.toktv_chat_marker_sent);
                displayedMarkerView.setTint(R.color.toktv_chat_marker_displayed);
                displayedMarkerView.setTextResource(R.string.toktv_chat_message_marker_displayed_by);
                readBySection.addView(displayedMarkerView);

                tableView = new RecyclerView(this);
                tableView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                tableView.setAdapter(adapter);
                readBySection.addView(tableView);
                // Until the loader delivers again, the rows already loaded decide.
                readBySection.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);

                sections.addView(readBySection);
            } else {
                // In a one-to-one chat the list sits in the same section, right under the sent
                // marker, and is never hidden; with no markers it simply has zero rows.
                tableView = new RecyclerView(this);
                tableView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                tableView.setAdapter(adapter);

                LinearLayout sentSection = newSection();
                sentSection.addView(sentMarkerView);
                sentSection.addView(tableView);

                sections.addView(sentSection);
            }
        } else {
            // The cell's own timestamp and status are cleared here because the separate timestamp
            // section below shows the date instead.
            contentsView.clearDeliveryStatus();
            contentsView.clearMessageTimestamp();

            TimestampView timestampView = new TimestampView(this);
            timestampView.setTimestamp(message.getDate());

            LinearLayout timestampSection = newSection();
            timestampSection.addView(timestampView);

            sections.addView(timestampSection);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries only markers of type DISPLAYED for this one message.
        return ChatManager.createMarkerLoader(this, messageId, MessageMarker.Type.DISPLAYED);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swaps the adapter's cursor, then shows or hides the group section by row count: for
        // example, 0 readers gives GONE and 3 give VISIBLE.
        adapter.changeCursor(cursor);
        if (readBySection != null) readBySection.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor makes the adapter report zero rows before the loader's data goes
        // away.
        adapter.changeCursor(null);
        if (readBySection != null) readBySection.setVisibility(View.GONE);
    }

    /**
     * Shows a date and a time in two text views, formatted with the device's date and time format
     * settings.
     */
    private static class TimestampView extends FrameLayout {

        private TextView dateView;
        private TextView timeView;

        private TimestampView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.toktv_activity_chat_message__item_timestamp, this, true);

            dateView = findViewById(R.id.toktv_date);
            timeView = findViewById(R.id.toktv_time);
        }

        private void setTimestamp(Date timestamp) {
            Context context = getContext();

            dateView.setText(DateFormat.getDateFormat(context).format(timestamp));
            timeView.setText(DateFormat.getTimeFormat(context).format(timestamp));
        }

    }

    /**
     * One reader row in a group chat: avatar, display name and when that user displayed the
     * message.
     */
    private static class UserMarkerView extends FrameLayout {

        private AvatarView avatar;
        private UserDisplayNameView displayName;
        private TextView dateView;
        private TextView timeView;

        private UserMarkerView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.toktv_activity_chat_message__item_user_marker, this, true);

            avatar = findViewById(R.id.toktv_user_avatar);
            displayName = findViewById(R.id.toktv_user_displayname);
            dateView = findViewById(R.id.toktv_date);
            timeView = findViewById(R.id.toktv_time);
        }

        /**
         * Called before each rebind, because recycled rows would otherwise keep the previous
         * user's data.
         */
        private void clear() {
            avatar.setUser(null);
            displayName.setUser(null);
            dateView.setText("");
            timeView.setText("");
        }

        private void setUser(User user) {
            avatar.setUser(user);
            displayName.setUser(user);
        }

        private void setTimestamp(Date timestamp) {
            Context context = getContext();

            dateView.setText(DateFormat.getDateFormat(context).format(timestamp));
            timeView.setText(DateFormat.getTimeFormat(context).format(timestamp));
        }

    }

    /**
     * Used both as the standalone sent and "displayed by" headers and as the row type of the
     * one-to-one list.
     */
    private static class DeliveryMarkerView extends FrameLayout {

        private View separator;
        private ImageView image;
        private TextView textView;
        private TextView dateView;
        private TextView timeView;

        private DeliveryMarkerView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.toktv_activity_chat_message__item_delivery_marker, this, true);

            separator = findViewById(R.id.toktv_separator);
            image = findViewById(R.id.toktv_image);
            textView = findViewById(R.id.toktv_text);
            dateView = findViewById(R.id.toktv_date);
            timeView = findViewById(R.id.toktv_time);
        }

        /**
         * Puts back the defaults, including a visible separator, so that a recycled row keeps
         * nothing from its last binding.
         */
        private void reset() {
            separator.setVisibility(View.VISIBLE);
            image.setImageBitmap(null);
            image.clearTokTvColorFilter();
            textView.setText("");
            dateView.setText("");
            timeView.setText("");
        }

        private void hideSeparator() {
            separator.setVisibility(View.GONE);
        }

        private void setImage(int resId) {
            image.setImageResource(resId);
        }

        private void setTint(int colorResId) {
            // The color resource id is resolved to an actual color before it is applied as the
            // image filter.
            image.setTokTvColorFilter(ColorResolver.resolveColor(getContext(), colorResId));
        }

        private void setTextResource(int resId) {
            textView.setText(resId);
        }

        private void setTimestamp(Date timestamp) {
            Context context = getContext();

            dateView.setText(DateFormat.getDateFormat(context).format(timestamp));
            timeView.setText(DateFormat.getTimeFormat(context).format(timestamp));
        }

    }

    /**
     * An inner class, not a static one, so it can read the activity's groupChat when choosing row
     * types.
     */
    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final DataObserver observer = new DataObserver();

        private Cursor cursor;
        /**
         * Tracks whether the cursor may be read; onInvalidated clears it so getItemCount returns 0
         * without touching the cursor.
         */
        private boolean hasCursor;

        public void changeCursor(Cursor newCursor) {
            // Unregistering the observer stops changes to the old cursor from refreshing this
            // adapter.
            if (cursor != null) {
                cursor.unregisterDataSetObserver(observer);
                cursor = null;
            }

            cursor = newCursor;

            if (newCursor != null) {
                hasCursor = true;
                newCursor.registerDataSetObserver(observer);
            } else {
                hasCursor = false;
            }

            // The whole list is refreshed, since the old and new cursors are not compared.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Example: a valid cursor with 4 rows gives 4 items; with no cursor, or after
            // invalidation, it gives 0.
            if (hasCursor) return cursor.getCount();
            else return 0;
        }

        // 1: single delivery row, 2: per-user row in group chats
        @Override
        public int getItemViewType(int position) {
            // Every row uses the same type, picked from groupChat. groupChat is set in
            // onChatLoaded, so the row type follows the last rebuild.
            return groupChat ? 2 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 1 builds a delivery row and type 2 a per-user row; any other type throws.
            if (viewType == 1) {
                return new DeliveryMarkerHolder(new DeliveryMarkerView(parent.getContext()));
            } else if (viewType == 2) {
                return new UserMarkerHolder(new UserMarkerView(parent.getContext()));
            } else {
                throw new RuntimeException("unexpected view type: " + viewType);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Positions come from getItemCount, so they lie inside the cursor's rows.
            cursor.moveToPosition(position);

            // Reads the marker from the row the cursor was just moved to.
            MessageMarker marker = ChatManager.readMarker(cursor);

            if (holder instanceof DeliveryMarkerHolder) {
                DeliveryMarkerView deliveryMarker = ((DeliveryMarkerHolder) holder).deliveryMarker;
                deliveryMarker.reset();
                // Only DISPLAYED markers fill the row; any other type leaves it as reset() left
                // it.
                switch (marker.getType()) {
                    case DISPLAYED:
                        deliveryMarker.setImage(R.drawable.toktv_chat_marker_sent);
                        deliveryMarker.setTint(R.color.toktv_chat_marker_displayed);
                        deliveryMarker.setTextResource(R.string.toktv_chat_message_marker_displayed);
                        deliveryMarker.setTimestamp(marker.getTimestamp());
                        break;
                    default:
                        break;
                }
            } else if (holder instanceof UserMarkerHolder) {
                UserMarkerView userMarker = ((UserMarkerHolder) holder).userMarker;
                // Clears first so that the user and timestamp set next replace any values left
                // from a recycled row.
                userMarker.clear();
                userMarker.setUser(marker.getUser());
                userMarker.setTimestamp(marker.getTimestamp());
            }
        }

        private class DeliveryMarkerHolder extends RecyclerView.ViewHolder {

            private DeliveryMarkerView deliveryMarker;

            private DeliveryMarkerHolder(@NonNull DeliveryMarkerView itemView) {
                super(itemView);
                this.deliveryMarker = itemView;
            }

        }

        private class UserMarkerHolder extends RecyclerView.ViewHolder {

            private UserMarkerView userMarker;

            private UserMarkerHolder(@NonNull UserMarkerView itemView) {
                super(itemView);
                this.userMarker = itemView;
            }

        }

        /**
         * Listens to the current cursor: onChanged marks it readable again and onInvalidated marks
         * it unreadable, and both refresh the list.
         */
        private class DataObserver extends DataSetObserver {

            @Override
            public void onChanged() {
                super.onChanged();
                hasCursor = true;
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                hasCursor = false;
                notifyDataSetChanged();
            }

        }

    }

}
