package tv.tok.session;

/**
 * The credentials of a session: the account, its password and, for accounts made by a sign-up
 * flow, whether the password was given by the server rather than chosen by the user.
 */
public class PasswordState {
    private final String jid;
    private final String password;
    private final String secret;
    private final boolean justRegistered;
    private final boolean emailAccount;

    public PasswordState(String jid, String password, String secret, boolean justRegistered, boolean emailAccount) {
        this.jid = jid;
        this.password = password;
        this.secret = secret;
        this.justRegistered = justRegistered;
        this.emailAccount = emailAccount;
    }

    public String getJid() {
        return jid;
    }

    public String getPassword() {
        return password;
    }

    public String getSecret() {
        return secret;
    }

    public boolean isJustRegistered() {
        return justRegistered;
    }

    public boolean isEmailAccount() {
        return emailAccount;
    }

    /**
     * True while the password is still the one handed out at sign-up.
     */
    public boolean needsPasswordSetup() {
        return justRegistered;
    }
}
