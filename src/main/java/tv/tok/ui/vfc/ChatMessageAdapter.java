/*
 * Binds chat message rows from a cursor to BaseChatCell views, with one view type per
 * Message.Type, so cells are recycled only among messages of the same type. A bound row gets a
 * date header when it is first or comes an hour or more after the previous message. The adapter is
 * the cells' CellListener. Its showUserActions opens a bottom sheet for another user with call,
 * message, profile and friend-request items, hides some items by friend status, and hands calls
 * and friend requests to CallClickListener and FriendRequestClickListener.
 */
package tv.tok.ui.vfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.session.UserSession;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.user.User;
import tv.tok.util.IntentLauncher;

/**
 * 聊天消息列表适配器
 */
class ChatMessageAdapter extends CursorAdapter implements BaseChatCell.CellListener { //聊天列表适配器监听。

    Activity activity;
    private Chat chat;

    ChatMessageAdapter(Activity activity, Chat chat) {
        // Registers a content observer, so the list refreshes when the cursor's data changes.
        super(activity, null, FLAG_REGISTER_CONTENT_OBSERVER);
        this.activity = activity;
        this.chat = chat;
    }

    void setChat(Chat chat) {
        this.chat = chat;
    }

    @Override
    public int getViewTypeCount() {
        // 游标消息类型长度
        return Message.Type.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // 游标数据
        Cursor cursor = this.getCursor();

        if (cursor.moveToPosition(position)) {
            // The ordinal stays inside getViewTypeCount's range, 0 to values().length - 1.
            return ChatManager.getMessageType(cursor).ordinal();
        }
        // A position outside the cursor is treated as an error rather than given a default type.
        throw new IllegalStateException("couldn't move cursor to position " + position);
    }

    @Override
    public boolean isEnabled(int position) {
        // No row can be selected or clicked as a list item; any interaction happens inside the
        // cells.
        return false; //不可用
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Message.Type type = ChatManager.getMessageType(cursor); // 游标消息类型
        BaseChatCell retval = BaseChatCell.create(this.activity, type); //返回一个消息 BaseChatCell。
        retval.setCellListener(this); // 设置监听
        return retval;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        BaseChatCell cell = (BaseChatCell) view;
        // Recycled cells are reset before binding, so nothing from the previous message carries
        // over.
        cell.reset();

        Message message = ChatManager.getMessage(cursor);
        boolean showDate;

        // A date header is shown for the first row or after a gap of one hour. For
        // example, 10:00 then 11:00 shows it, but 10:00 then 10:59 does not.
        if (cursor.isFirst()) {
            showDate = true;
        } else {
            cursor.moveToPrevious(); // 读取上一条消息
            Message prevMessage = ChatManager.getMessage(cursor);
            showDate = (message.getDate().getTime() - prevMessage.getDate().getTime() >= DateUtils.HOUR_IN_MILLIS);
            // Moves forward again, so the cursor is back on this row when bind reads it.
            cursor.moveToNext();
        }

        cell.setDate(showDate ? message.getDate() : null);
        cell.bind(this.chat, message);
    }

    @Override
    public void showUserActions(final User user) { // 用户选项卡
        // No actions are offered for the signed-in user.
        if (user.equals(UserSession.getCurrentUser())) {
            return;
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(this.activity); // 底部条样式对话框
        dialog.setContentView(R.layout.toktv_dialog_vfc_user_actions);
        {
            TextView tv = dialog.findViewById(R.id.toktv_vfc_dialog_user);
            if (tv != null) {
                tv.setText(user.getDisplayName());
            }
        }
        TextView dialogCall = dialog.findViewById(R.id.toktv_vfc_dialog_call); //打电话监听
        if (dialogCall != null) {
            dialogCall.setOnClickListener(new CallClickListener(this, user));
        }
        //发送信息
        TextView sendMessage = dialog.findViewById(R.id.toktv_vfc_dialog_send_message);
        if (sendMessage != null) {
            sendMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ChatMessageAdapter.this.activity.isFinishing()) {
                        dialog.dismiss();
                    }
                    ChatActivity.start(activity, user);
                }
            });
        }
        //展开用户信息
        TextView viewProfile = dialog.findViewById(R.id.toktv_vfc_dialog_view_profile);
        if (viewProfile != null) {
            viewProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ChatMessageAdapter.this.activity.isFinishing()) {
                        dialog.dismiss();
                        Intent intent = new Intent(activity, VFCUserInfoActivity.class);
                        intent.putExtra("jid", user.getJid());
                        IntentLauncher.launch(activity, intent);
                    }
                }
            });
        }
        // 发送好友监听
        TextView sendFriendRequest = dialog.findViewById(R.id.toktv_vfc_dialog_send_friend_request);
        if (sendFriendRequest != null) {
            sendFriendRequest.setOnClickListener(new FriendRequestClickListener(this, dialog, user));
        }
        // BOTH hides only the friend request. TO and BLOCKED leave just the profile item. NONE
        // hides call and message, leaving profile and friend request. Any other status shows every
        // item.
        switch (user.getFriendStatus()) {
            case BOTH: {
                if (sendFriendRequest != null) {
                    sendFriendRequest.setVisibility(View.GONE);
                }
                break;
            }
            case TO:
            case BLOCKED: {
                if (sendFriendRequest != null) {
                    sendFriendRequest.setVisibility(View.GONE);
                }
                if (sendMessage != null) {
                    sendMessage.setVisibility(View.GONE);
                }
                if (dialogCall != null) {
                    dialogCall.setVisibility(View.GONE);
                }
                break;
            }
            case NONE: {
                if (dialogCall != null) {
                    dialogCall.setVisibility(View.GONE);
                }
                if (sendMessage != null) {
                    sendMessage.setVisibility(View.GONE);
                }
                break;
            }
            default:
                break;
        }

        // Showing is skipped once the activity is finishing.
        if (!this.activity.isFinishing()) {
            dialog.show(); // 打开用户选项卡
        }
    }
}
