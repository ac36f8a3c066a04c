/*
 * Receives chat updates for a VFCActivity and copies the chat into it: the activity, its message
 * adapter and its toolbar title, member subtitle and action. Any null or non-VFC chat closes the
 * screen instead.
 */
package tv.tok.ui.vfc;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.util.StringUtils;

class ChatLoadListener implements ChatManager.ChatListener {

    final VFCActivity activity;

    ChatLoadListener(final VFCActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChatLoaded(final Chat chat) {
        // Ends the screen when no chat is given or the loaded chat is not a VFC chat.
        if (chat == null || !Chat.Type.VFC.equals(chat.getType())) {
            activity.finish();
            return;
        }
        activity.chat = chat;
        activity.messageAdapter.setChat(chat);
        activity.setToolbarTitle(StringUtils.nullToEmpty(activity.chat.getName()));

        final int memberCount = activity.chat.getMemberCount();
        // memberCount is passed twice: once to pick the plural form and once as the format
        // argument, so a count of 3 picks the plural form and prints 3.
        final String labelMembers = activity.getResources().getQuantityString(R.plurals.toktv_vfc_members, memberCount, memberCount);
        activity.setToolbarSubtitle(labelMembers);
        activity.setToolbarAction(new ChatToolbarAction(this));
    }
}
