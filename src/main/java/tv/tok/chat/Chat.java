/*
 * A value object for one row of the chats table, filled and written back by ChatManager. The id,
 * uid and type are fixed; the other fields are package-private so ChatManager can set them while
 * reading rows or syncing room info. The display name and the other user are derived from the
 * type.
 */
package tv.tok.chat;

import java.util.Date;

import tv.tok.AppConfig;
import tv.tok.user.User;
import tv.tok.user.UserManager;

public class Chat {
    /**
     * Ordinals are stored in the chats table's type column. Reordering or inserting constants
     * would misread existing rows.
     */
    public enum Type {
        SINGLE,
        GROUP,
        VFC
    }

    private final int id;
    private final String uid;
    private final Type type;
    /**
     * Package-private so ChatManager can assign it straight from a cursor or from room info
     * without setters.
     */
    String subject;
    String name;
    String description;
    String coverUrl;
    String triggerType;
    boolean joined;
    int memberCount;
    int unreadCount;
    Date timestamp;
    private User user;

    Chat(int id, String uid, Type type) {
        this.id = id;
        this.uid = uid;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public int getLocalId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public Type getType() {
        return type;
    }

    /**
     * Only one-to-one chats have a user. It is looked up by uid on first call and kept. A failed
     * lookup leaves the field null, so the next call tries again.
     */
    public User getUser() {
        if (type != Type.SINGLE) {
            return null;
        }
        if (user == null) {
            try {
                user = UserManager.getUser(AppConfig.appContext, uid);
            } catch (Exception e) {
                user = null;
            }
        }
        return user;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getName() {
        // One-to-one chats show the user's display name, or the raw uid if there is no user. Group
        // chats show the subject. VFC rooms show the room name, falling back to the subject.
        if (type == Type.SINGLE) {
            User u = getUser();
            return u != null ? u.getDisplayName() : uid;
        }
        if (type == Type.GROUP) {
            return subject;
        }
        return name != null ? name : subject;
    }

    public String getDescription() {
        return description;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public boolean isJoined() {
        return joined;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chat && ((Chat) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
