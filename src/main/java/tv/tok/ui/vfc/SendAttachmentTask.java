package tv.tok.ui.vfc;

import tv.tok.BusyDialog;
import tv.tok.chat.ChatManager;

/**
 * Runs once the transfer is cancelled and keeps the message as failed, so it can be sent again;
 * the result goes to SendResultCallback.
 */
class SendAttachmentTask implements Runnable {

    final VFCChatCell_Picture picture;
    final BusyDialog dialog;

    SendAttachmentTask(VFCChatCell_Picture picture, BusyDialog dialog) {
        this.picture = picture;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        ChatManager.cancelUpload(picture.context, picture.chatId, picture.message, true, new SendResultCallback(this));
    }

}
