/*
 * Sends a friend request from the user-actions sheet. It closes the sheet unless the activity is
 * finishing, shows a busy dialog, and sends through the shared TokTvClient. FriendRequestCallback
 * then dismisses the dialog on success or error.
 */
package tv.tok.ui.vfc;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import tv.tok.BusyDialog;
import tv.tok.user.User;
import tv.tok.xmpp.TokTvClient;

/**
 * 发送好友请求
 */
class FriendRequestClickListener implements View.OnClickListener { // 好友发送监听

    final BottomSheetDialog dialog;
    final User user;
    final ChatMessageAdapter adapter;

    FriendRequestClickListener(ChatMessageAdapter adapter, BottomSheetDialog dialog, User user) {
        this.adapter = adapter;
        this.dialog = dialog;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        if (!this.adapter.activity.isFinishing()) {
            this.dialog.dismiss();
        }

        final BusyDialog busyDialog = new BusyDialog(adapter.activity);
        busyDialog.show();

        TokTvClient.getInstance().sendFriendRequest(this.user, new FriendRequestCallback(this, busyDialog));
    }
}
