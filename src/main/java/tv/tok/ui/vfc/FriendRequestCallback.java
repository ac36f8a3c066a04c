package tv.tok.ui.vfc;

import android.widget.Toast;

import tv.tok.AppConfig;
import tv.tok.BusyDialog;
import tv.tok.R;
import tv.tok.xmpp.TokTvClient;

/**
 * 好友消息监听
 */
class FriendRequestCallback implements TokTvClient.RequestCallback<Void, Exception> {// 好友发送回调

    final FriendRequestClickListener clickListener;
    final BusyDialog busyDialog;

    FriendRequestCallback(FriendRequestClickListener clickListener, BusyDialog busyDialog) {
        this.clickListener = clickListener;
        this.busyDialog = busyDialog;
    }

    @Override
    public void onSuccess(Void value) { //请求成功,关闭加载等待菜单
        // The dialog is only dismissed while the activity is alive. A finishing activity removes
        // it itself.
        if (!clickListener.adapter.activity.isFinishing()) {
            this.busyDialog.dismiss();
        }
    }

    @Override
    public void onError(Exception e) {
        if (!clickListener.adapter.activity.isFinishing()) {
            this.busyDialog.dismiss();
        }
        // The toast uses AppConfig.appContext instead of the activity and is shown even when the
        // activity is finishing.
        Toast.makeText(AppConfig.appContext, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show(); // 错误弹窗
    }
}
