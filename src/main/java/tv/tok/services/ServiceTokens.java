/*
 * Gets per-service access tokens for the signed-in user from the server through TokTvClient and
 * caches them in a static map keyed by current user and service id. requestToken answers from the
 * cache unless forceRefresh is set; otherwise it asks the server and stores the reply. revokeToken
 * drops the cached entry before asking the server to revoke it. describe turns error replies into
 * short descriptions.
 */
package tv.tok.services;

import android.os.Handler;
import android.os.Looper;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StanzaError;

import java.util.HashMap;
import java.util.Map;

import tv.tok.session.UserSession;
import tv.tok.xmpp.TokTvClient;

/**
 * Access tokens the server issues to the signed-in user for the host app's services, one per
 * service id, kept in memory until revoked or refreshed.
 */
public class ServiceTokens {

    public interface ServiceTokenCallback {
        void onSuccess(String accessToken);

        void onCancel();

        void onError(Exception e, String exportableDescription);
    }

    /**
     * Every read and write synchronizes on the map itself.
     */
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ServiceTokens() {
    }

    /**
     * Without a signed-in user the request is cancelled when a registered user is required, and
     * fails otherwise.
     */
    public static void requestToken(final String serviceId, final boolean forceRegisteredUserOnly, boolean forceRefresh,
                                    final ServiceTokenCallback callback) {
        TokTvClient client = TokTvClient.getInstance();
        if (!UserSession.isLoggedIn() || client == null) {
            // The answer is posted to the main thread even here, so this early answer never runs
            // inside requestToken's own call.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (forceRegisteredUserOnly) {
                        callback.onCancel();
                    } else {
                        callback.onError(new IllegalStateException("no user signed in"), "no user signed in");
                    }
                }
            });
            return;
        }
        // With forceRefresh the cache is skipped, and the flag is also passed on to the server
        // request.
        if (!forceRefresh) {
            final String cached;
            synchronized (tokens) {
                cached = tokens.get(key(serviceId));
            }
            if (cached != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(cached);
                    }
                });
                return;
            }
        }
        client.requestServiceToken(serviceId, forceRefresh, new TokTvClient.RequestCallback<String, Exception>() {
            @Override
            public void onSuccess(String token) {
                synchronized (tokens) {
                    // The token is stored under the user who is current when the reply arrives.
                    tokens.put(key(serviceId), token);
                }
                callback.onSuccess(token);
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error, describe(error));
            }
        });
    }

    public static void revokeToken(final String serviceId, final TokTvClient.RequestCallback<Void, Exception> callback) {
        synchronized (tokens) {
            // The local entry is removed first, so a later requestToken asks the server even if
            // revocation fails or no one is signed in.
            tokens.remove(key(serviceId));
        }
        TokTvClient client = TokTvClient.getInstance();
        if (client == null || !UserSession.isLoggedIn()) {
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(null);
                    }
                });
            }
            return;
        }
        client.revokeServiceToken(serviceId, callback);
    }

    private static String key(String serviceId) {
        // Joins the user's string form with the id; for example, service id music under a user
        // whose string form is U gives U|music, so tokens cached for one user are not returned
        // after another signs in.
        return UserSession.getCurrentUser() + "|" + serviceId;
    }

    private static String describe(Exception error) {
        // Only server error stanzas get a specific text: item_not_found becomes unknown service
        // and any other condition its own name, while every other exception is reported as server
        // unreachable.
        if (error instanceof XMPPException.XMPPErrorException) {
            StanzaError stanzaError = ((XMPPException.XMPPErrorException) error).getStanzaError();
            if (stanzaError.getCondition() == StanzaError.Condition.item_not_found) {
                return "unknown service";
            }
            return stanzaError.getCondition().toString();
        }
        return "server unreachable";
    }
}
