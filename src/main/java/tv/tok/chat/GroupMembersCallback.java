/*
 * Second step of group creation. It saves the member list returned by the server, starts a sync
 * from the creation date, and then reports the new chat.
 */
package tv.tok.chat;

import java.util.Collection;
import java.util.Date;

import tv.tok.sync.ChatSync;
import tv.tok.xmpp.MUCUser;
import tv.tok.xmpp.TokTvClient;

/**
 * Reads context and callback from the parent, so both stay the ones given at creation.
 */
class GroupMembersCallback implements TokTvClient.RequestCallback<Collection<MUCUser>, Exception> {

    final Chat chat;
    final Date date;
    final GroupChatCreateCallback parent;

    GroupMembersCallback(GroupChatCreateCallback parent, Chat chat, Date date) {
        super();
        this.parent = parent;
        this.chat = chat;
        this.date = date;

    }


    @Override
    public void onSuccess(Collection<MUCUser> members) {
        /*
          save group chat members
         */
        ChatManager.saveMembers(parent.context, chat, members, true);

        ChatSync.refresh(parent.context, chat, date);
        // Runs only after members are saved and the refresh is requested.
        ChatManager.notifyCreated(parent.callback, chat);
        return;
    }


    @Override
    public void onError(Exception ex) {
        ChatManager.notifyError(parent.callback, ex);
        return;
    }
}
