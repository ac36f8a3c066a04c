/*
 * Immutable pair of the JID and registration id produced by e-mail registration, both returned
 * exactly as passed in.
 */
package tv.tok.xmpp.registrationemail;

public class EmailRegistrationResult {
    private final String jid;
    private final String registrationId;

    public EmailRegistrationResult(String jid, String registrationId) {
        this.jid = jid;
        this.registrationId = registrationId;
    }

    public String getJid() {
        return jid;
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
