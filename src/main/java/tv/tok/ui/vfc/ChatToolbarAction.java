/*
 * When onReady is called, starts VFCGroupInfoActivity for the chat that the listener's activity
 * shows, passing that chat's uid as the "vfcId" extra.
 */
package tv.tok.ui.vfc;

import android.content.Intent;

import tv.tok.BaseActivity;
import tv.tok.util.IntentLauncher;

/**
 * A tap on the room's toolbar opens its group details.
 */
class ChatToolbarAction implements BaseActivity.ReadyCallback {

    final ChatLoadListener listener;

    ChatToolbarAction(ChatLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReady() {
        final VFCActivity activity = listener.activity;
        final Intent intent = new Intent(activity, VFCGroupInfoActivity.class);
        intent.putExtra("vfcId", activity.chat.getUid());
        IntentLauncher.launch(activity, intent);
    }
}
