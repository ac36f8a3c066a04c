/*
 * Builds the rows of a VFC chat room in code: create picks a picture row for picture messages and
 * a text row for every other type. Each row is a vertical layout with a date header, hidden until
 * setDate gets a date, above the view the subclass returns from createView. Rows are reused: bind
 * stores the chat and message and calls bindData, while reset calls unbind and hides the date
 * before the row takes another message. Taps on a user go through openUser to the listener set
 * with setCellListener.
 */
package tv.tok.ui.vfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.Message;
import tv.tok.session.UserSession;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ColorResolver;
import tv.tok.util.StringUtils;

/**
 * One row of a VFC room: an optional date header above the subclass's content. Subclasses build
 * their views in createView, fill them in bindData and drop what they hold in unbind.
 */
@SuppressLint("ViewConstructor")
abstract class BaseChatCell extends LinearLayout {

    /**
     * Receives the user whose name was tapped in a row.
     */
    interface CellListener {
        void showUserActions(User user);
    }

    protected final Context context;
    protected Chat chat;
    protected Message message;
    /**
     * Local id of the bound chat, copied in bind.
     */
    int chatId;

    private final TextView dateView;
    private CellListener cellListener;

    static BaseChatCell create(Activity activity, Message.Type type) {
        if (type == Message.Type.PICTURE) {
            return new VFCChatCell_Picture(activity);
        }
        return new TextCell(activity);
    }

    BaseChatCell(Activity activity) {
        super(activity);
        context = activity;
        setOrientation(VERTICAL);
        dateView = new TextView(activity);
        dateView.setGravity(Gravity.CENTER);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        dateView.setTextColor(ColorResolver.resolveColor(activity, R.color.toktv_vfc_action_fg));
        dateView.setVisibility(GONE);
        addView(dateView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // createView runs inside this constructor, after context is set but before the subclass's
        // own field initializers and constructor body; TextCell's fields have no initializers, so
        // what createView assigns to them is kept.
        addView(createView(this));
    }

    protected abstract View createView(ViewGroup parentView);

    protected abstract void bindData();

    protected abstract void unbind();

    void setCellListener(CellListener listener) {
        cellListener = listener;
    }

    void reset() {
        // The subclass lets go of its data first, then the header is hidden so a reused row shows
        // no stale date.
        unbind();
        setDate(null);
    }

    void setDate(Date date) {
        if (date == null) {
            dateView.setVisibility(GONE);
            return;
        }
        // Written as the locale's medium date, a comma and space, then the locale's time.
        dateView.setText(android.text.format.DateFormat.getMediumDateFormat(context).format(date) + ", "
                + android.text.format.DateFormat.getTimeFormat(context).format(date));
        dateView.setVisibility(VISIBLE);
    }

    void bind(Chat chat, Message message) {
        this.chat = chat;
        this.chatId = chat.getLocalId();
        this.message = message;
        bindData();
    }

    void openUser(User user) {
        // Ignored when no listener is set or the user is null.
        if (cellListener != null && user != null) {
            cellListener.showUserActions(user);
        }
    }

    /**
     * Text, sound, audio and status rows: the sender's name (tap for the user sheet) and the text.
     */
    private static class TextCell extends BaseChatCell implements UserManager.UserListener {

        private TextView messageView;
        private TextView timestampView;
        /**
         * The user this cell listens to, kept so unbind removes the listener from that same user.
         */
        private User followed;

        TextCell(Activity activity) {
            super(activity);
        }

        @Override
        protected View createView(ViewGroup parentView) {
            final int padding = Math.round(getResources().getDisplayMetrics().density * 12);
            final LinearLayout row = new LinearLayout(context);
            row.setPadding(padding, padding / 3, padding, padding / 3);
            messageView = new TextView(context);
            messageView.setId(R.id.toktv_message);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            messageView.setTextColor(ColorResolver.resolveColor(context, R.color.toktv_vfc_fg));
            row.addView(messageView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            timestampView = new TextView(context);
            timestampView.setId(R.id.toktv_timestamp);
            timestampView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            timestampView.setTextColor(ColorResolver.resolveColor(context, R.color.toktv_vfc_action_fg));
            timestampView.setPadding(padding * 2 / 3, 0, 0, 0);
            row.addView(timestampView);
            return row;
        }

        @Override
        protected void bindData() {
            final Message.Content content = message.getContent();
            final String text;
            if (content instanceof Message.Content.TextContent) {
                text = ((Message.Content.TextContent) content).getText();
            } else if (content instanceof Message.Content.SoundContent || content instanceof Message.Content.Audio) {
                text = context.getString(R.string.toktv_vfc_message_sound_caption);
            } else if (content instanceof Message.Content.Status) {
                text = ((Message.Content.Status) content).getText();
            } else {
                text = null;
            }
            final User user;
            // Incoming rows name the sender and outgoing rows the signed-in user; any other
            // direction shows no name.
            switch (message.getDirection()) {
                case IN:
                    user = message.getSender();
                    break;
                case OUT:
                    user = UserSession.getCurrentUser();
                    break;
                default:
                    user = null;
            }
            // Listening to the user makes onUserUpdated redraw this row whenever UserManager
            // reports a change for that user.
            if (user != null) {
                followed = user;
                UserManager.addListener(user, this);
                UserManager.fetch(context, user);
            }
            final String name = user != null ? user.getDisplayName() : null;
            // Without a display name the row shows the text alone, with nothing to tap.
            if (StringUtils.isEmpty(name)) {
                messageView.setText(StringUtils.nullToEmpty(text));
            } else {
                // Name and text share one string and the spans below cover characters 0 to
                // name.length(): for name Ann and text hi the string is "Ann hi" and only "Ann" is
                // bold, coloured and tappable.
                final String all = name + " " + StringUtils.nullToEmpty(text);
                final Spannable spannable = new SpannableString(all);
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openUser(user);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Keeps the name link free of the default underline.
                        ds.setUnderlineText(false);
                    }
                }, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(DisplayNameColors.pickColor(context, user)), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageView.setText(spannable);
                // Without a link movement method the clickable span would not receive taps.
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            final Date date = message.getDate();
            // Undated messages get empty text so a reused row shows no old time.
            timestampView.setText(date != null ? android.text.format.DateFormat.getTimeFormat(context).format(date) : "");
        }

        @Override
        protected void unbind() {
            // Cleared first so onUserUpdated stops redrawing once the row is unbound.
            message = null;
            if (followed != null) {
                UserManager.removeListener(followed, this);
                followed = null;
            }
            messageView.setText("");
            timestampView.setText("");
        }

        @Override
        public void onUserUpdated(User updated) {
            // Updates that arrive after unbind are ignored.
            if (message != null) {
                bindData();
            }
        }
    }
}
