/*
 * Holds one user's state under an immutable jid: roster status, presence, bot flag, capabilities,
 * profile fields and, for the signed-in user, session credentials. Getters are public and setters
 * package-private, so a User is changed only by code in this package, such as UserManager.
 * Equality, hash and string form come from the jid alone, so two instances with the same jid are
 * equal even when their other fields differ.
 */
package tv.tok.user;

import java.util.EnumSet;
import java.util.Set;

public class User {

    /**
     * UserManager stores the ordinal in the friend_status column and filters and sorts by it in
     * SQL, so reordering or inserting constants changes what the stored rows mean.
     */
    public enum FriendStatus {
        BOTH,
        TO,
        FROM,
        BLOCKED,
        NONE
    }

    public enum Capability {
        TALK,
        PERMANENT
    }

    private final String jid;
    private String name;
    private String email;
    private FriendStatus friendStatus = FriendStatus.NONE;
    private boolean online;
    private boolean bot;
    /**
     * Every access locks this set, so a reader never sees it between the clear and the addAll in
     * setCapabilities.
     */
    private final EnumSet<Capability> capabilities = EnumSet.noneOf(Capability.class);
    private String pictureUrl;
    private String avatarUrl;
    private String picturePath;
    private String token;
    private String secret;

    User(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    public String getId() {
        return getUsername();
    }

    public String getUsername() {
        // Returns the text before the first '@', so "alice@host" gives "alice"; a jid without '@'
        // is returned whole.
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        if (name != null && !name.trim().isEmpty()) {
            return name.trim();
        }
        if (email != null && !email.isEmpty()) {
            int at = email.indexOf('@');
            return at > 0 ? email.substring(0, at) : email;
        }
        return UserManager.unescapeLocalpart(getUsername());
    }

    public FriendStatus getFriendStatus() {
        return friendStatus;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isBot() {
        return bot;
    }

    public boolean hasCapability(Capability capability) {
        synchronized (capabilities) {
            return capabilities.contains(capability);
        }
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    void setName(String name) {
        this.name = name;
    }

    void setEmail(String email) {
        this.email = email;
    }

    void setFriendStatus(FriendStatus friendStatus) {
        this.friendStatus = friendStatus == null ? FriendStatus.NONE : friendStatus;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    void setBot(boolean bot) {
        this.bot = bot;
    }

    void setCapabilities(Set<Capability> capabilities) {
        synchronized (this.capabilities) {
            this.capabilities.clear();
            this.capabilities.addAll(capabilities);
        }
    }

    Set<Capability> getCapabilities() {
        synchronized (capabilities) {
            return EnumSet.copyOf(capabilities);
        }
    }

    void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }

    void setCredentials(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && ((User) o).jid.equals(jid);
    }

    @Override
    public int hashCode() {
        return jid.hashCode();
    }

    @Override
    public String toString() {
        return jid;
    }
}
