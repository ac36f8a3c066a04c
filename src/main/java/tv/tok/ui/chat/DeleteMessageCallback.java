/*
 * Ends a message deletion by dismissing the busy dialog in both outcomes. On failure it also shows
 * a generic error toast, using the adapter's activity as context.
 */
package tv.tok.ui.chat;

import android.widget.Toast;

import tv.tok.BusyDialog;
import tv.tok.R;
import tv.tok.chat.ChatManager;

class DeleteMessageCallback implements ChatManager.AttachmentCallback<Void> {
    final MessageOptionClickListener listener;
    final BusyDialog dialog;

    DeleteMessageCallback(MessageOptionClickListener listener, BusyDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(Void val) {
        dialog.dismiss();
    }

    @Override
    public void onError(Exception err) {
        dialog.dismiss();
        Toast.makeText(listener.adapter.activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
    }
}
