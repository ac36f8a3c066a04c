/*
 * Handles the reply to a group chat creation request. On success it creates the local chat entry
 * under ChatManager.lock, stores the subject and creation time, and records the creator as admin.
 * It then calls client.createGroupChat with the uid, passing a GroupMembersCallback that carries
 * this object, the chat and the timestamp. Every failure goes to the attachment callback through
 * ChatManager.notifyError.
 */
package tv.tok.chat;

import android.content.Context;

import java.util.Date;

import tv.tok.user.User;
import tv.tok.util.Clock;
import tv.tok.xmpp.TokTvClient;

final class GroupChatCreateCallback implements TokTvClient.RequestCallback<String, Exception> {
    final Context context;
    final String subject;
    final User creator;
    final TokTvClient client;
    final ChatManager.AttachmentCallback callback;

    GroupChatCreateCallback(Context context, String subject, User creator, TokTvClient client, ChatManager.AttachmentCallback callback) {
        this.context = context;
        this.subject = subject;
        this.creator = creator;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String uid) {
        // Taken once, so the chat timestamp and the date later used by ChatSync.refresh are the
        // same instant.
        Date createdTime = Clock.now();
        Chat chat;
        synchronized (ChatManager.lock) {
            chat = ChatManager.createChatEntry(context, uid, true);
            // A failed database entry ends the flow here, so no member is saved and no
            // createGroupChat call is made.
            if (chat == null) {
                onError(new Exception("unable to create group chat entry on database"));
                return;
            }

            chat.setSubject(subject);

            chat.setTimestamp(createdTime);
            ChatManager.updateChatColumns(context, chat, new String[]{"group_subject"});
            ChatManager.updateChatTime(context, chat, createdTime);
        }

        // save creator as group admin
        if (creator != null) {
            // Skipped when creator is null; the chat then has no admin row from this step.
            GroupChatMember member = new GroupChatMember();
            member.setChatId(chat.getId());
            member.setUser(creator);
            member.setRole(GroupChatMember.Role.ADMIN);
            ChatManager.saveMember(context, chat, member);
        }

        client.createGroupChat(uid, new GroupMembersCallback(this, chat, createdTime));
    }

    @Override
    public void onError(Exception ex) {
        ChatManager.notifyError(callback, ex);
        return;
    }
}
