package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's login manager, a plain sign-in service: what the next login
 * answers is set beforehand with {@link #setNextLogin}, {@link #setNextCancel} or
 * {@link #setNextError} (a login with nothing set is cancelled, as a user closing the dialog).
 * The answer reaches the registered callback on the main thread.
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static String nextToken;
    private static Set<String> nextDenied = new HashSet<>();
    private static String nextError;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public static synchronized void setNextLogin(String token, Set<String> deniedPermissions) {
        nextToken = token;
        nextDenied = deniedPermissions == null ? new HashSet<String>() : new HashSet<>(deniedPermissions);
        nextError = null;
    }

    public static synchronized void setNextCancel() {
        nextToken = null;
        nextError = null;
    }

    public static synchronized void setNextError(String message) {
        nextToken = null;
        nextError = message;
    }

    /**
     * The callback manager is ignored; the Facebook SDK delivers results through
     * CallbackManager.onActivityResult instead.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * No dialog opens and the activity is ignored; the preset answer is taken and reset, then
     * posted to the main thread.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final String token;
        final Set<String> denied;
        final String error;
        synchronized (LoginManager.class) {
            token = nextToken;
            denied = nextDenied;
            error = nextError;
            nextToken = null;
            nextError = null;
            nextDenied = new HashSet<>();
        }
        final Set<String> granted = new HashSet<>(permissions);
        granted.removeAll(denied);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (error != null) {
                    target.onError(new FacebookException(error));
                } else if (token == null) {
                    target.onCancel();
                } else {
                    AccessToken accessToken = new AccessToken(token, granted);
                    AccessToken.setCurrentAccessToken(accessToken);
                    target.onSuccess(new LoginResult(accessToken, denied));
                }
            }
        });
    }
}
