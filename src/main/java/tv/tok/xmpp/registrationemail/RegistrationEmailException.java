/*
 * Checked exception carrying a message, a cause and a conflict flag. The two-argument constructor
 * sets the flag to false, so only a caller that passes true marks a conflict.
 */
package tv.tok.xmpp.registrationemail;

public class RegistrationEmailException extends Exception {
    private final boolean conflict;

    public RegistrationEmailException(String message, Throwable cause) {
        this(message, cause, false);
    }

    public RegistrationEmailException(String message, Throwable cause, boolean conflict) {
        super(message, cause);
        this.conflict = conflict;
    }

    public boolean isConflict() {
        return conflict;
    }
}
