package tv.tok;

import android.content.Context;

/**
 * Lets the host app run its own sign-in and sign-out; returning false falls back to the SDK's own.
 */
public interface TokTvAuthHandler {
    boolean onLoginActionRequested(Context context);

    boolean onLogoutActionRequested(Context context);
}
