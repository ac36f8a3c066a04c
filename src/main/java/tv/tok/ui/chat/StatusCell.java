/*
 * Centered system-status cell. Its text comes from ChatStatusMessage and is re-rendered whenever a
 * user mentioned in the status is updated. updateContent registers one listener with UserManager
 * for each mentioned user. release, called on detach, removes that listener from the same users.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.chat.ChatStatusMessage;
import tv.tok.chat.Message;
import tv.tok.user.User;
import tv.tok.user.UserManager;

@SuppressLint("ViewConstructor")
class StatusCell extends ChatCell {
    private TextView statusView;
    private User[] users;
    private UserManager.UserListener userListener;

    public StatusCell(Activity activity, Message.Direction direction, boolean isInGroupChat) {
        super(activity, direction, isInGroupChat);
    }

    private void renderStatus(Message.Content.Status status) {
        // If rendering throws any exception, a fixed placeholder is shown instead of failing the
        // bind.
        String str;
        try {
            str = ChatStatusMessage.render(this.activity, status);
        } catch (Exception e) {
            str = "<unsupported message type>";
        }
        this.statusView.setText(str);
    }

    @Override
    protected void addContent(LinearLayout contentContainer) {
        this.statusView = (TextView) LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_chat_cell_status, this, false);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.statusView.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        contentContainer.addView(this.statusView, lp);
    }

    @Override
    protected void updateContent() {
        final Message.Content.Status status = (Message.Content.Status) this.message.getContent();
        renderStatus(status);
        User[] mentionedUsers = ChatStatusMessage.extractUsers(AppConfig.appContext, status);
        // users and userListener are stored together so release can remove exactly what was added.
        // With no mentioned users, both are set to null.
        if (mentionedUsers.length > 0) {
            this.users = mentionedUsers;
            // re-render when any mentioned user changes
            this.userListener = new UserManager.UserListener() {
                @Override
                public void onUserUpdated(User user) {
                    // Re-renders the status captured at bind time, whichever of the users changed.
                    StatusCell.this.renderStatus(status);
                }
            };
            for (User u : this.users) {
                UserManager.addListener(u, this.userListener);
            }
            return;
        }
        this.users = null;
        this.userListener = null;
    }

    @Override
    protected void release() {
        if (this.users != null && this.userListener != null) {
            for (User u : this.users) {
                UserManager.removeListener(u, this.userListener);
            }
            this.users = null;
            this.userListener = null;
        }
    }
}
