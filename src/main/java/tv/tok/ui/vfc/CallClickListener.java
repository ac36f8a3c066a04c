package tv.tok.ui.vfc;

import android.view.View;

import tv.tok.BusyDialog;
import tv.tok.conference.ConferenceManager;
import tv.tok.user.User;

/**
 * 消息通话监听
 */
class CallClickListener implements View.OnClickListener { // 电话相应监听。

    final User user;
    final ChatMessageAdapter adapter;

    CallClickListener(ChatMessageAdapter adapter, User user) {
        this.adapter = adapter;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        User[] conferenceUsers = new User[]{this.user}; // 通话对象
        final BusyDialog dialog = new BusyDialog(adapter.activity); // 电话等待
        dialog.show();
        // The busy dialog is dismissed as soon as startConference returns. The callback's
        // onConferenceError dismisses it as well.
        ConferenceManager.startConference(adapter.activity, conferenceUsers, new CallConferenceCallback(this, dialog));
        if (!adapter.activity.isFinishing()) {
            dialog.dismiss(); // 关闭等待
        }
    }
}
