package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's login result.
 */
public final class LoginResult {
    private final AccessToken accessToken;
    private final Set<String> recentlyDeniedPermissions;

    /**
     * There is no granted-permissions set here, unlike the Facebook SDK's LoginResult; only denied
     * permissions are kept.
     */
    public LoginResult(AccessToken accessToken, Set<String> recentlyDeniedPermissions) {
        this.accessToken = accessToken;
        this.recentlyDeniedPermissions = Collections.unmodifiableSet(recentlyDeniedPermissions);
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return recentlyDeniedPermissions;
    }
}
