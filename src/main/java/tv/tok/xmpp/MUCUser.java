/*
 * Holds one room occupant's jid, nick, affiliation and role as immutable strings.
 */
package tv.tok.xmpp;

public class MUCUser {
    private final String jid;
    private final String nick;
    private final String affiliation;
    private final String role;

    public MUCUser(String jid, String nick, String affiliation, String role) {
        this.jid = jid;
        this.nick = nick;
        this.affiliation = affiliation;
        this.role = role;
    }

    public String getJid() {
        return jid;
    }

    public String getNick() {
        return nick;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public String getRole() {
        return role;
    }

    public boolean isOwner() {
        // The role is not consulted. A null affiliation counts as not an owner, while both "owner"
        // and "admin" count as owners.
        return "owner".equals(affiliation) || "admin".equals(affiliation);
    }
}
