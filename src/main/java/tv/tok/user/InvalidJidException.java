package tv.tok.user;

/**
 * A string that is not a usable user address. Unchecked, because one caller hands a bare username
 * to UserManager.getUser and has nothing to catch.
 */
public class InvalidJidException extends IllegalArgumentException {
    public InvalidJidException(String message) {
        super(message);
    }
}
