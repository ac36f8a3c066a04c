/*
 * Immutable pair of the JID and registration id produced by Facebook registration, both returned
 * exactly as passed in.
 */
package tv.tok.xmpp.registrationfacebook;

public class FacebookRegistrationResult {
    private final String jid;
    private final String registrationId;

    public FacebookRegistrationResult(String jid, String registrationId) {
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
