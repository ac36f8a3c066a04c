/*
 * Holds one user's membership in a group chat: the chat id, the User, and a role that stays MEMBER
 * until setRole changes it.
 */
package tv.tok.chat;

import tv.tok.user.User;

public class GroupChatMember {
    public enum Role {
        ADMIN,
        MEMBER
    }

    private int chatId;
    private User user;
    private Role role = Role.MEMBER;

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }
}
