/*
 * Reports the outcome of a call started from the user-actions dialog. Joining finishes the chat
 * activity. An error shows a general error toast and dismisses the busy dialog, except when the
 * activity is already finishing.
 */
package tv.tok.ui.vfc;

import android.widget.Toast;

import tv.tok.BusyDialog;
import tv.tok.R;
import tv.tok.conference.ConferenceManager;

/**
 * 通话结果回调
 */
class CallConferenceCallback implements ConferenceManager.CallCallback {

    final CallClickListener clickListener;
    final BusyDialog busyDialog;

    CallConferenceCallback(CallClickListener clickListener, BusyDialog busyDialog) {
        this.clickListener = clickListener;
        this.busyDialog = busyDialog;
    }

    @Override
    public void onConferenceJoined() {
        this.clickListener.adapter.activity.finish(); // 活动完成
    }

    @Override
    public void onConferenceError(Exception e) {
        Toast.makeText(this.clickListener.adapter.activity, clickListener.adapter.activity.getString(R.string.toktv_toast_general_error), Toast.LENGTH_LONG).show(); // 吐司错误警报
        if (!this.clickListener.adapter.activity.isFinishing()) {
            this.busyDialog.dismiss();
        }
    }
}
