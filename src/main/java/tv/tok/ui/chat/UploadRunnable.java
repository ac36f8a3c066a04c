/*
 * Runs after cancelTransfer for a sending picture. It asks ChatManager to cancel the upload with
 * the flag set to true and reports the result to UploadCallback.
 */
package tv.tok.ui.chat;

import tv.tok.BusyDialog;
import tv.tok.chat.ChatManager;

class UploadRunnable implements Runnable {

    final ChatCell_Picture picture;
    final BusyDialog dialog;

    UploadRunnable(ChatCell_Picture picture, BusyDialog dialog) {
        this.picture = picture;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        ChatManager.cancelUpload(picture.activity, picture.chat, picture.message, true, new UploadCallback(this));
    }
}
