/*
 * Base view for one chat message row: a vertical LinearLayout that stacks an optional date header,
 * a body built by the subclass, a footer with the time and a delivery marker, and a divider. The
 * static create factory picks the subclass from the message type. The constructor resolves colors
 * from the direction, builds the fixed parts and calls the subclass's addContent between them.
 * Callers then call bind, which stores the chat and message and runs updateContent. Detaching from
 * the window clears the user views and calls release, so subclasses can drop their listeners.
 */
package tv.tok.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.user.User;
import tv.tok.util.Clock;
import tv.tok.util.ColorResolver;
import tv.tok.view.AvatarView;
import tv.tok.view.ImageView;
import tv.tok.view.UserDisplayNameView;

abstract class ChatCell extends LinearLayout {
    private TextView headerTimestampView;
    private TextView messageTimestampView;
    private ImageView deliveryView;
    private AvatarView avatarView;
    private UserDisplayNameView displayNameView;
    protected Activity activity;
    protected Chat chat;
    protected Message.Direction direction;
    protected Message message;
    /**
     * These four colors are resolved once, in the constructor, before addContent runs, so
     * subclasses can read them while building views. STATUS direction gets 0 for all four.
     */
    protected int backgroundColor;
    protected int errorColor;
    protected int foregroundColor;
    protected int linkColor;

    /**
     * Builds the header label by comparing the date with local midnight of Clock.now(). A date at
     * or after midnight, future dates included, gives Today. A date in the 24 hours before that
     * gives Yesterday. A date within the 7 days before midnight gives the weekday name. An older
     * date gives the day and month if the year matches, otherwise the locale's medium date. The
     * time is appended in every case. Example: now is Wednesday 15:00 and the date is Tuesday
     * 22:10; that is before Wednesday 00:00 but not before Tuesday 00:00, so the label is
     * Yesterday, 22:10.
     */
    private String formatDateTime(Date date) {
        String time = DateFormat.getTimeFormat(this.activity).format(date);
        long now = Clock.now().getTime();
        long date_ts = date.getTime();
        Calendar today_start = Calendar.getInstance();
        today_start.setTimeInMillis(now);
        // This truncates now to local midnight.
        today_start.set(Calendar.HOUR_OF_DAY, 0);
        today_start.set(Calendar.MINUTE, 0);
        today_start.set(Calendar.SECOND, 0);
        today_start.set(Calendar.MILLISECOND, 0);
        long today_start_ts = today_start.getTimeInMillis();
        if (date_ts >= today_start_ts) {
            return this.activity.getString(R.string.toktv_today) + ", " + time;
        }
        if (date_ts >= today_start_ts - DateUtils.DAY_IN_MILLIS) {
            return this.activity.getString(R.string.toktv_yesterday) + ", " + time;
        }
        if (date_ts >= today_start_ts - DateUtils.WEEK_IN_MILLIS) {
            return DateFormat.format("EEEE", date) + ", " + time;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date_ts);
        if (cal.get(Calendar.YEAR) == today_start.get(Calendar.YEAR)) {
            return DateFormat.format("dd MMMM", date) + ", " + time;
        }
        return DateFormat.getMediumDateFormat(this.activity).format(date) + ", " + time;
    }

    private String formatTime(Date date) {
        return DateFormat.getTimeFormat(this.activity).format(date);
    }

    /**
     * Each color helper maps IN and OUT to color resources and STATUS to 0. Any other value
     * throws, and a null direction throws from the switch itself, so a new direction must be added
     * to all four helpers.
     */
    private static int getBackgroundColor(Context context, Message.Direction direction) {
        switch (direction) {
            case IN:
                return resolveColor(context, R.color.toktv_chat_in_bg);
            case OUT:
                return resolveColor(context, R.color.toktv_chat_out_bg);
            case STATUS:
                return 0;
            default:
                throw new RuntimeException("Unhandled Message.Direction value: " + direction);
        }
    }

    /**
     * For IN this is the same resource as the IN background, so an ERROR status changes the tint
     * only on OUT bubbles.
     */
    private static int getErrorColor(Context context, Message.Direction direction) {
        switch (direction) {
            case IN:
                return resolveColor(context, R.color.toktv_chat_in_bg);
            case OUT:
                return resolveColor(context, R.color.toktv_chat_fg_error);
            case STATUS:
                return 0;
            default:
                throw new RuntimeException("Unhandled Message.Direction value: " + direction);
        }
    }

    private static int getForegroundColor(Context context, Message.Direction direction) {
        switch (direction) {
            case IN:
                return resolveColor(context, R.color.toktv_chat_in_fg);
            case OUT:
                return resolveColor(context, R.color.toktv_chat_out_fg);
            case STATUS:
                return 0;
            default:
                throw new RuntimeException("Unhandled Message.Direction value: " + direction);
        }
    }

    private static int getLinkColor(Context context, Message.Direction direction) {
        switch (direction) {
            case IN:
                return resolveColor(context, R.color.toktv_chat_in_fg_link);
            case OUT:
                return resolveColor(context, R.color.toktv_chat_out_fg_link);
            case STATUS:
                return 0;
            default:
                throw new RuntimeException("Unhandled Message.Direction value: " + direction);
        }
    }

    /**
     * Returns a cell whose views are built but which shows no message until bind is called. Any
     * type not listed falls back to TextCell.
     */
    public static ChatCell create(Activity activity, Message.Direction direction, Message.Type messageType, boolean isInGroupChat) {
        switch (messageType) {
            case TEXT:
                return new TextCell(activity, direction, isInGroupChat);
            case STATUS:
                return new StatusCell(activity, direction, isInGroupChat);
            case PICTURE:
                return new ChatCell_Picture(activity, direction, isInGroupChat);
            case SOUND:
                return new SoundCell(activity, direction, isInGroupChat);
            case AUDIO:
                return new ChatCell_Audio(activity, direction, isInGroupChat);
            default:
                return new TextCell(activity, direction, isInGroupChat);
        }
    }

    /**
     * From API 23 the overload that takes a Theme is used, with no theme; older releases have only
     * the one-argument form.
     */
    private static int resolveColor(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(resId, null);
        }
        return context.getResources().getColor(resId);
    }

    /**
     * Order matters here: colors are set before addContent reads them, and the header is added
     * first so it sits on top. addContent runs inside this super constructor, before the
     * subclass's field initializers run. So subclass fields assigned in addContent must not have
     * initializers, or those initializers would overwrite them.
     */
    public ChatCell(Activity activity, Message.Direction direction, boolean isInGroupChat) {
        super(activity);
        this.activity = activity;
        this.direction = direction;
        this.backgroundColor = getBackgroundColor(this.activity, direction);
        this.errorColor = getErrorColor(this.activity, direction);
        this.foregroundColor = getForegroundColor(this.activity, direction);
        this.linkColor = getLinkColor(this.activity, direction);
        setOrientation(VERTICAL);
        this.headerTimestampView = (TextView) LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_chat_cell_status_timestamp, this, false);
        addView(this.headerTimestampView);
        LinearLayout contentContainer = this;
        // Only incoming cells in group chats get the avatar-and-name wrapper; in that case the
        // body and footer go into its inner container instead of this view. In all other cells
        // avatarView and displayNameView stay null.
        if (isInGroupChat && Message.Direction.IN.equals(direction)) {
            View cellView = LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_chat_cell_group_in_bodycontainer, this, false);
            this.avatarView = cellView.findViewById(R.id.toktv_avatar);
            this.displayNameView = cellView.findViewById(R.id.toktv_displayname);
            contentContainer = cellView.findViewById(R.id.toktv_bodycontainer);
            addView(cellView, cellView.getLayoutParams());
        }
        addContent(contentContainer);
        View footerContainer = LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_chat_cell_message_timestamp_delivery, this, false);
        this.messageTimestampView = footerContainer.findViewById(R.id.toktv_chat_cell_timestamp);
        this.deliveryView = footerContainer.findViewById(R.id.toktv_chat_cell_delivery);
        // The timestamp's own layout params get gravity START, END or CENTER by direction, and are
        // then reused to place the whole footer.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.messageTimestampView.getLayoutParams();
        if (this.direction == Message.Direction.IN) {
            lp.gravity = Gravity.START;
        } else if (this.direction == Message.Direction.OUT) {
            lp.gravity = Gravity.END;
        } else if (this.direction == Message.Direction.STATUS) {
            lp.gravity = Gravity.CENTER;
        }
        // The footer is added to the same container as the body, so in group cells it stays beside
        // the avatar, below the message.
        contentContainer.addView(footerContainer, lp);
        // divider below the whole cell
        addView(new View(this.activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(getResources().getDimension(R.dimen.toktv_chat_message_divider_height))));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Clearing the user views and calling release undoes what bind set up; a cell that is attached
     * again has no subclass listeners until bind runs again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.avatarView != null) {
            this.avatarView.setUser(null);
        }
        if (this.displayNameView != null) {
            this.displayNameView.setUser(null);
        }
        release();
    }

    protected abstract void addContent(LinearLayout linearLayout);

    /**
     * Does nothing unless this is an incoming group cell. A null user clears and hides both views;
     * any other user fills in and shows both.
     */
    public void setUser(User user) {
        if (this.avatarView == null || this.displayNameView == null) {
            return;
        }
        if (user == null) {
            this.avatarView.setUser(null);
            this.displayNameView.setUser(null);
            this.avatarView.setVisibility(View.GONE);
            this.displayNameView.setVisibility(View.GONE);
            return;
        }
        this.avatarView.setUser(user);
        this.displayNameView.setUser(user);
        this.avatarView.setVisibility(View.VISIBLE);
        this.displayNameView.setVisibility(View.VISIBLE);
    }

    /**
     * A null time empties the header and sets it to GONE, so it takes no space; a date shows the
     * label from formatDateTime.
     */
    public void setHeaderTimestamp(Date time) {
        if (time == null) {
            this.headerTimestampView.setText("");
            this.headerTimestampView.setVisibility(View.GONE);
            return;
        }
        this.headerTimestampView.setText(formatDateTime(time));
        this.headerTimestampView.setVisibility(View.VISIBLE);
    }

    public void setMessageTimestamp(Date time) {
        if (time == null) {
            this.messageTimestampView.setText("");
            this.messageTimestampView.setVisibility(View.GONE);
            return;
        }
        this.messageTimestampView.setText(formatTime(time));
        this.messageTimestampView.setVisibility(View.VISIBLE);
    }

    public void clearMessageTimestamp() {
        setMessageTimestamp(null);
    }

    /**
     * Branches are tested in order. If status or delivery is null, the marker is hidden. Any
     * status other than OK shows the pending marker, whatever the delivery. With OK, OUT_NO_ACK
     * shows the sent marker in the normal chat color and OUT_DISPLAYED shows it in the displayed
     * color. Any other delivery hides the marker. Example: status OK with OUT_DISPLAYED gives the
     * sent marker tinted toktv_chat_marker_displayed.
     */
    public void setDeliveryStatus(Message.Status status, Message.Delivery delivery) {
        if (status == null || delivery == null) {
            this.deliveryView.setImageBitmap(null);
            this.deliveryView.clearTokTvColorFilter();
            this.deliveryView.setVisibility(View.GONE);
        } else if (!Message.Status.OK.equals(status)) {
            this.deliveryView.setImageResource(R.drawable.toktv_chat_marker_pending);
            this.deliveryView.setTokTvColorFilter(ColorResolver.resolveColor(getContext(), R.color.toktv_chat_fg));
            this.deliveryView.setVisibility(View.VISIBLE);
        } else if (Message.Delivery.OUT_NO_ACK.equals(delivery)) {
            this.deliveryView.setImageResource(R.drawable.toktv_chat_marker_sent);
            this.deliveryView.setTokTvColorFilter(ColorResolver.resolveColor(getContext(), R.color.toktv_chat_fg));
            this.deliveryView.setVisibility(View.VISIBLE);
        } else if (Message.Delivery.OUT_DISPLAYED.equals(delivery)) {
            this.deliveryView.setImageResource(R.drawable.toktv_chat_marker_sent);
            this.deliveryView.setTokTvColorFilter(ColorResolver.resolveColor(getContext(), R.color.toktv_chat_marker_displayed));
            this.deliveryView.setVisibility(View.VISIBLE);
        } else {
            this.deliveryView.setImageBitmap(null);
            this.deliveryView.clearTokTvColorFilter();
            this.deliveryView.setVisibility(View.GONE);
        }
    }

    public void clearDeliveryStatus() {
        setDeliveryStatus(null, null);
    }

    /**
     * Called from onDetachedFromWindow to undo whatever updateContent registered.
     */
    protected abstract void release();

    /**
     * chat and message must be stored before updateContent, which reads them.
     * ChatManager.onMessageShown is then called on every bind, rebinds of the same message
     * included. The method is final, so every subclass keeps this order.
     */
    public final void bind(Chat chat, Message message) {
        this.chat = chat;
        this.message = message;
        updateContent();
        ChatManager.onMessageShown(this.activity, chat, this.message);
    }

    /**
     * Renders this.message into the views built by addContent. It can run many times on one cell,
     * so it must reset any state left by the previous message.
     */
    protected abstract void updateContent();
}
