/*
 * Background job behind SendPictureClickListener. It compresses the chosen picture and hands the
 * bytes to ChatManager together with the URI string, orientation and size.
 */
package tv.tok.ui.vfc;

import tv.tok.chat.ChatManager;
import tv.tok.chat.PictureEncoder;

class SendPictureTask implements Runnable {

    final SendPictureClickListener listener;

    SendPictureTask(final SendPictureClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Compression happens here, on the worker thread. The activity's chat is read when the
        // task runs, not when the click happened.
        final byte[] content = PictureEncoder.compressPicture(listener.activity, listener.uri, listener.width, listener.height, listener.orientation);
        ChatManager.sendPictureMessage(listener.activity, listener.activity.chat, listener.uri.toString(), listener.orientation, listener.width, listener.height, content);
    }
}
