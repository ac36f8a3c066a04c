/*
 * Builds the display text for a group-chat status line, naming the actor as the localized "you"
 * string, the user's display name, or the part of the jid before '@', in that order of preference.
 * It also lists the distinct users a status line mentions. Both methods look users up through
 * UserManager and treat a failed lookup as "no user".
 */
package tv.tok.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.tok.R;
import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * Turns the status lines of group chats (created, joined, left, subject) into text.
 */
public class ChatStatusMessage {

    private static String name(Context context, String jid) {
        if (jid == null) {
            return "";
        }
        // The own jid is checked first, so the current user always shows as the "you" string even
        // when a User record with a display name exists.
        if (jid.equals(ChatManager.ownJid())) {
            return context.getString(R.string.toktv_chat_status_you);
        }
        try {
            User user = UserManager.getUser(context, jid);
            if (user != null && user.getDisplayName() != null) {
                return user.getDisplayName();
            }
        } catch (Exception e) {
            // shown by jid below
        }
        // This is the fallback when there is no user or no display name. For example, "abc@host"
        // gives "abc". A jid with no '@', or one starting with '@' (at == 0), is returned whole.
        int at = jid.indexOf('@');
        return at > 0 ? jid.substring(0, at) : jid;
    }

    public static String render(Context context, Message.Content.Status status) {
        String actor = name(context, status.getActor());
        switch (status.getKind()) {
            case CREATED:
                // CREATED and SUBJECT pass the status text as a second format argument, with null
                // text becoming "". JOINED and LEFT use only the actor. Targets never appear in
                // the rendered text.
                return context.getString(R.string.toktv_chat_status_created, actor, status.getText() == null ? "" : status.getText());
            case JOINED:
                return context.getString(R.string.toktv_chat_status_joined, actor);
            case LEFT:
                return context.getString(R.string.toktv_chat_status_left, actor);
            case SUBJECT:
            // SUBJECT shares the default branch, so any kind without its own case renders as a
            // subject change.
            default:
                return context.getString(R.string.toktv_chat_status_subject, actor, status.getText() == null ? "" : status.getText());
        }
    }

    /**
     * The users named by a status line, so a cell can redraw when one of them changes.
     */
    public static User[] extractUsers(Context context, Message.Content.Status status) {
        List<String> jids = new ArrayList<>();
        if (status.getActor() != null) {
            jids.add(status.getActor());
        }
        // The actor comes first, then the targets. The contains check drops repeats by User
        // equality, so an actor who is also a target appears once. Jids whose lookup throws or
        // returns null are skipped.
        jids.addAll(status.getTargets());
        List<User> users = new ArrayList<>();
        for (String jid : jids) {
            try {
                User user = UserManager.getUser(context, jid);
                if (user != null && !users.contains(user)) {
                    users.add(user);
                }
            } catch (Exception e) {
                // not a user
            }
        }
        return users.toArray(new User[0]);
    }
}
