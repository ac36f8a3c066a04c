/*
 * Immutable value for one user found by a search: username, display name and e-mail, each returned
 * exactly as passed to the constructor.
 */
package tv.tok.xmpp.model;

public class UserSearchResult {
    private final String username;
    private final String name;
    private final String email;

    public UserSearchResult(String username, String name, String email) {
        this.username = username;
        this.name = name;
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
