/*
 * Result handler for cancelling an upload. Success and failure both dismiss the busy dialog opened
 * by onCancelClicked, and a failure also shows a long general error toast.
 */
package tv.tok.ui.chat;

import android.widget.Toast;

import tv.tok.R;
import tv.tok.chat.ChatManager;

class UploadCallback implements ChatManager.AttachmentCallback<Void> {

    final UploadRunnable uploadRunnable;

    UploadCallback(UploadRunnable uploadRunnable) {
        this.uploadRunnable = uploadRunnable;
    }

    @Override
    public void onSuccess(Void result) {
        uploadRunnable.dialog.dismiss();
    }

    @Override
    public void onError(Exception e) {
        uploadRunnable.dialog.dismiss();
        Toast.makeText(uploadRunnable.picture.activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
    }
}
