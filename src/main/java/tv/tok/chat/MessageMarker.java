/*
 * Records that a user has done something to a message (only DISPLAYED exists), with the user's jid
 * and the time. getUser looks the user up on every call and returns null when the lookup throws.
 */
package tv.tok.chat;

import java.util.Date;

import tv.tok.AppConfig;
import tv.tok.user.User;
import tv.tok.user.UserManager;

public class MessageMarker {
    public enum Type {
        DISPLAYED
    }

    private final Type type;
    private final String userJid;
    private final Date timestamp;

    MessageMarker(Type type, String userJid, Date timestamp) {
        this.type = type;
        this.userJid = userJid;
        this.timestamp = timestamp;
    }

    public Type getType() {
        return type;
    }

    public User getUser() {
        try {
            return UserManager.getUser(AppConfig.appContext, userJid);
        } catch (Exception e) {
            return null;
        }
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
