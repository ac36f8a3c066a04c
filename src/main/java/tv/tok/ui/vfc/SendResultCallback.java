/*
 * Closes the busy dialog opened for a cancelled upload once ChatManager.cancelUpload reports back;
 * on error it also shows a general error toast in the cell's context.
 */
package tv.tok.ui.vfc;

import android.widget.Toast;

import tv.tok.R;
import tv.tok.chat.ChatManager;

class SendResultCallback implements ChatManager.AttachmentCallback<Void> {

    final SendAttachmentTask task;

    SendResultCallback(SendAttachmentTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Void obj) {
        task.dialog.dismiss();
    }

    @Override
    public void onError(Exception ex) {
        task.dialog.dismiss();
        Toast.makeText(task.picture.context, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
    }

}
