/*
 * Handles a choice from the message options menu. Item 0 opens the message's details, and item 1
 * shows a busy dialog and asks ChatManager to delete the message. DeleteMessageCallback closes the
 * dialog when the deletion finishes.
 */
package tv.tok.ui.chat;

import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import tv.tok.BusyDialog;
import tv.tok.R;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;

class MessageOptionClickListener implements DialogInterface.OnClickListener {
    final MessageAdapter adapter;
    final Message message;

    MessageOptionClickListener(MessageAdapter adapter, Message message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int item) {
        if (item == 0) {
            adapter.openDetails(message);
        } else if (item == 1) {
            // Themed like the menu. The dialog stays up until DeleteMessageCallback dismisses it.
            final BusyDialog dialog = new BusyDialog(new ContextThemeWrapper(adapter.activity, R.style.TokTv_Dialog));
            dialog.show();

            ChatManager.deleteMessage(adapter.activity, adapter.chat, message, true, new DeleteMessageCallback(this, dialog));
        }
    }
}
