package tv.tok;

/**
 * @deprecated Use {@link TokTvAuthHandler}.
 */
@Deprecated
public interface TokTvInjectedAuthHandler {
    void onLoginActionRequested();

    void onLogoutActionRequested();
}
