/*
 * Static entry point that the host app drives from its Application and Activity lifecycle
 * callbacks. onApplicationCreate must run first, in the main process: it fills AppConfig, migrates
 * stored state by SDK revision, picks a native ABI, starts the networking, tracking, user and chat
 * subsystems, and sets sdkInited. Most public methods return quietly when AppConfig reports the
 * SDK disabled, and several throw IllegalStateException when called outside the main process or
 * before init. Each created Activity gets a TokTvOverlay kept in socialPanels until its destroy
 * callback, and the panel, button and margin setters change shared static state and then ask every
 * tracked overlay to refresh. Panel and call events are posted to registered listeners on the main
 * thread, and push payloads of two types are forwarded to TokTvPushIntentService.
 */
package tv.tok;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.facebook.FacebookSdk;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import tv.tok.bot.BotManager;
import tv.tok.conference.ConferenceManager;
import tv.tok.friends.FriendCache;
import tv.tok.friends.FriendCheck;
import tv.tok.logging.LogManager;
import tv.tok.media.Downloader;
import tv.tok.sound.SoundRegistry;
import tv.tok.network.ConnectivityReceiver;
import tv.tok.network.NtpClient;
import tv.tok.permission.PermissionHelper;
import tv.tok.services.ServiceTokens;
import tv.tok.session.PasswordState;
import tv.tok.session.UserSession;
import tv.tok.tracking.Tracker;
import tv.tok.tracking.TrackingReceiver;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ColorResolver;
import tv.tok.util.HashUtils;
import tv.tok.util.IoUtils;
import tv.tok.util.StringUtils;
import tv.tok.variables.CustomVariables;
import tv.tok.xmpp.TokTvClient;

public class TokTv {
    /**
     * These are the three provider values that setUserIdentity and clearUserIdentity accept; any
     * other string makes them throw IllegalArgumentException.
     */
    public static final String IDENTITY_PROVIDER_EMAIL = "email";
    public static final String IDENTITY_PROVIDER_FACEBOOK = "facebook";
    public static final String IDENTITY_PROVIDER_ACCESS_TOKEN = "access_token";

    /**
     * forceButtonPosition maps LEFT, CENTER and RIGHT to codes 1, 2 and 3 in
     * buttonForcedPosition[0], and maps null to 0.
     */
    public enum HorizontalPosition {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * forceButtonPosition maps TOP, MIDDLE and BOTTOM to codes 1, 2 and 3 in
     * buttonForcedPosition[1], and maps null to 0.
     */
    public enum VerticalPosition {
        TOP,
        MIDDLE,
        BOTTOM
    }

    /**
     * Bound to the main Looper, so the notify methods deliver listener callbacks on the UI thread
     * whichever thread raised the event.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * onApplicationCreate sets this from AppConfig.checkMainProcess, before its enabled check;
     * until then it is false, so process-guarded methods called earlier throw or do nothing.
     */
    private static boolean isMainProcess = false;

    /**
     * Set once by onApplicationCreate in the main process; a second onApplicationCreate returns
     * early, so the subsystems start at most once per process.
     */
    private static boolean sdkInited = false;

    /**
     * Each list is guarded by synchronizing on the list itself, and the contains checks keep each
     * listener registered at most once.
     */
    private static final List<TokTvPanelListener> panelListeners = new ArrayList<TokTvPanelListener>();
    private static final List<TokTvCallListener> callListeners = new ArrayList<TokTvCallListener>();

    private static TokTvSocialSelfieDataProvider socialSelfieDataProvider = null;
    private static TokTvAnalyticsEventsReceiver analyticsEventsReceiver = null;

    /**
     * The adapter installed by setInjectedAuthHandler reads this field on every request, so
     * setting it to null later makes that adapter report false.
     */
    @Deprecated
    private static TokTvInjectedAuthHandler injectedAuthHandler;
    private static TokTvAuthHandler authHandler;
    private static boolean emailSignupAllowed = true;

    /**
     * Changed through setButtonVisibility, which also makes every tracked overlay re-evaluate its
     * visibility.
     */
    private static boolean buttonVisible = true;
    private static boolean playerMode = false;
    /**
     * Keyed by Activity instance: onActivityCreate adds the entry and onActivityDestroy removes
     * it, so the map holds the Activity until its destroy callback arrives.
     */
    private static final HashMap<Activity, TokTvOverlay> socialPanels = new HashMap<>();

    /**
     * Holds left, top, right and bottom in that order, written only by forceOverlayMargins; every
     * entry starts at -1.
     */
    private static final int[] overlayForcedMargins = new int[]{-1,-1,-1,-1};
    /**
     * Holds left, top, right and bottom in that order, written only by forceButtonMargins; every
     * entry starts at -1.
     */
    private static final int[] buttonForcedMargins = new int[]{-1,-1,-1,-1};
    /**
     * Index 0 holds the horizontal code and index 1 the vertical code, each 0 when nothing is
     * forced; the package getters return these arrays themselves, not copies.
     */
    private static final int[] buttonForcedPosition = new int[]{0,0};

    public static void setSocialSelfieDataProvider(TokTvSocialSelfieDataProvider dataProvider) {
        socialSelfieDataProvider = dataProvider;
    }

    public static TokTvSocialSelfieDataProvider getSocialSelfieDataProvider() {
        return socialSelfieDataProvider;
    }

    public static void setAnalyticsEventsReceiver(TokTvAnalyticsEventsReceiver receiver) {
        analyticsEventsReceiver = receiver;
    }

    public static TokTvAnalyticsEventsReceiver getAnalyticsEventsReceiver() {
        return analyticsEventsReceiver;
    }

    /**
     * Delegates straight to UserSession, with none of the enabled, process or init checks that
     * most entry points make.
     */
    public static boolean isUserRegistered() {
        return UserSession.isRegistered();
    }

    public static void logout() {
        LoginStateManager.getInstance().logout(null);
    }

    public static void logout(Runnable callback) {
        LoginStateManager.getInstance().logout(callback);
    }

    public static void setUserIdentity(@NonNull String provider, @NonNull String token) {
        setUserIdentity(provider, token, null, null);
    }

    /**
     * The checks run in this order: a disabled SDK returns silently, then a non-main process
     * throws, then a missing init, then an invalid provider, then an invalid token. For example,
     * provider "email" with token "" from the main process after init throws
     * IllegalArgumentException for the token.
     */
    public static void setUserIdentity(@NonNull String provider, @NonNull String token, String firstName, String lastName) {
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            if (sdkInited) {
                if (!IDENTITY_PROVIDER_EMAIL.equals(provider) && !IDENTITY_PROVIDER_FACEBOOK.equals(provider)
                    && !IDENTITY_PROVIDER_ACCESS_TOKEN.equals(provider))
                {
                    throw new IllegalArgumentException("invalid identity provider: " + provider);
                }

                // The null check still matters despite @NonNull, because the annotation is not
                // enforced at runtime.
                if (token == null || token.isEmpty())
                    throw new IllegalArgumentException("invalid token value (null or empty)");

                LoginStateManager.getInstance().setIdentity(provider, token, firstName, lastName);
            } else {
                throw new IllegalStateException("TOK.tv SDK not inited; please call setUserIdentity after onApplicationCreate");
            }
        } else {
            throw new IllegalStateException("TOK.tv SDK setUserIdentity method could be called only from main process");
        }
    }

    /**
     * Uses the same guard order as setUserIdentity, without the token check.
     */
    public static void clearUserIdentity(@NonNull String provider) {
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            if (sdkInited) {
                if (!IDENTITY_PROVIDER_EMAIL.equals(provider) && !IDENTITY_PROVIDER_FACEBOOK.equals(provider)
                    && !IDENTITY_PROVIDER_ACCESS_TOKEN.equals(provider))
                {
                    throw new IllegalArgumentException("invalid identity provider: " + provider);
                }

                LoginStateManager.getInstance().clearIdentity(provider);
            } else {
                throw new IllegalStateException("TOK.tv SDK not inited; please call clearUserIdentity after onApplicationCreate");
            }
        } else {
            throw new IllegalStateException("TOK.tv SDK clearUserIdentity method could be called only from main process");
        }
    }

    public static void setEmailSignupAllowed(boolean allowed) {
        emailSignupAllowed = allowed;
    }

    /**
     * Returns the flag set by setEmailSignupAllowed, which is true by default; it is read only
     * through this getter.
     */
    public static boolean isEmailSignupAllowed() {
        return emailSignupAllowed;
    }

    /**
     * @deprecated Use setAuthHandler instead
     */
    @Deprecated
    public static void setInjectedAuthHandler(TokTvInjectedAuthHandler handler) {
        // Stores the legacy handler and installs an adapter as the current auth handler. A later
        // setAuthHandler call replaces the adapter, and the legacy handler is then no longer
        // consulted.
        injectedAuthHandler = handler;
        setAuthHandler(new TokTvAuthHandler() {
            @Override
            public boolean onLoginActionRequested(Context context) {
                // Reports false when the legacy handler has been cleared; the Context is not
                // passed on because the legacy callbacks take no arguments.
                if (TokTv.injectedAuthHandler == null)
                    return false;

                TokTv.injectedAuthHandler.onLoginActionRequested();
                return true;
            }

            @Override
            public boolean onLogoutActionRequested(Context context) {
                if (TokTv.injectedAuthHandler == null)
                    return false;

                TokTv.injectedAuthHandler.onLogoutActionRequested();
                return true;
            }
        });
    }

    @Deprecated
    public static TokTvInjectedAuthHandler getInjectedAuthHandler() {
        return injectedAuthHandler;
    }

    public static void setAuthHandler(TokTvAuthHandler handler) {
        authHandler = handler;
    }

    public static TokTvAuthHandler getAuthHandler() {
        return authHandler;
    }

    /**
     * Errors reach the host only as the exportable description string; the exception itself goes
     * to the log.
     */
    public interface AccessTokenForServiceCallback {
        void onSuccess(String accessToken);
        void onCancel();
        void onError(String error);
    }

    /**
     * Validation runs after the enabled, process and init checks, so a null serviceId with the SDK
     * disabled returns without error. An empty serviceId or a null callback throws
     * RuntimeException. The host callback is invoked from inside ServiceTokens' own callback, on
     * whatever thread that uses.
     */
    public static void requestAccessTokenForService(
        String serviceId,
        boolean forceRegisteredUserOnly,
        boolean forceRefresh,
        final AccessTokenForServiceCallback callback
    ) {
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            if (sdkInited) {
                // StringUtils.isEmpty is used so that null and "" are rejected alike, as the
                // message states.
                if (StringUtils.isEmpty(serviceId))
                    throw new RuntimeException("serviceId is null or empty");

                if (callback == null)
                    throw new RuntimeException("callback is null");

                // The anonymous callback turns ServiceTokens' two-argument error into the host's
                // single string, after logging the exception under the SDK log tag.
                ServiceTokens.requestToken(serviceId, forceRegisteredUserOnly, forceRefresh, new ServiceTokens.ServiceTokenCallback() {
                    @Override
                    public void onSuccess(final String accessToken) {
                        callback.onSuccess(accessToken);
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onError(Exception e, final String exportableDescription) {
                        Log.e(AppConfig.logTag, "Unable to request service token: " + exportableDescription, e);
                        callback.onError(exportableDescription);
                    }
                });
            } else {
                throw new IllegalStateException("TOK.tv SDK not inited; please call requestAccessTokenForService after onApplicationCreate");
            }
        } else {
            throw new IllegalStateException("TOK.tv SDK setUserIdentity method could be called only from main process");
        }
    }

    /**
     * Uses the same guard order as requestAccessTokenForService; the result of the revoke is not
     * observed, since the callback is null.
     */
    public static void revokeAccessTokenForService(String serviceId) {
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            if (sdkInited) {
                if (StringUtils.isEmpty(serviceId))
                    throw new RuntimeException("serviceId is null or empty");

                ServiceTokens.revokeToken(serviceId, null);
            } else {
                throw new IllegalStateException("TOK.tv SDK not inited; please call revokeAccessTokenForService after onApplicationCreate");
            }
        } else {
            throw new IllegalStateException("TOK.tv SDK setUserIdentity method could be called only from main process");
        }
    }

    /**
     * Stores the flag, then pushes the change to every overlay currently tracked.
     */
    public static void setButtonVisibility(boolean visible) {
        buttonVisible = visible;
        for (TokTvOverlay panel: socialPanels.values()) {
            panel.updateVisibility();
        }
    }

    public static boolean getButtonVisibility() {
        return buttonVisible;
    }

    /**
     * Only stores the flag; getPlayerMode is its single reader in this class.
     */
    public static void setPlayerMode(boolean flag) {
        playerMode = flag;
    }

    public static boolean getPlayerMode() {
        return playerMode;
    }

    /**
     * Acts only on overlays that report being attached, so with several tracked Activities every
     * attached one opens its panel.
     */
    public static void showSocialPanel() {
        for (TokTvOverlay overlay: socialPanels.values()) {
            if (overlay.isAttached())
                overlay.showPanel();
        }
    }

    public static void hideSocialPanel() {
        for (TokTvOverlay overlay: socialPanels.values()) {
            if (overlay.isAttached())
                overlay.closePanel();
        }
    }

    public static void toggleSocialPanel() {
        for (TokTvOverlay overlay: socialPanels.values()) {
            if (overlay.isAttached())
                overlay.togglePanel();
        }
    }

    /**
     * Returns true if any attached overlay has its panel open; with no tracked overlays it returns
     * false.
     */
    public static boolean isSocialPanelShown() {
        for (TokTvOverlay overlay: socialPanels.values()) {
            if (overlay.isAttached() && overlay.isPanelOpen())
                return true;
        }

        return false;
    }

    /**
     * Unlike the button setters, this calls onLayoutRefresh directly on each overlay instead of
     * posting a refresh task.
     */
    public static void forceOverlayMargins(int left, int top, int right, int bottom) {
        overlayForcedMargins[0] = left;
        overlayForcedMargins[1] = top;
        overlayForcedMargins[2] = right;
        overlayForcedMargins[3] = bottom;

        for (TokTvOverlay panel: socialPanels.values()) {
            panel.onLayoutRefresh();
        }
    }

    static int[] getOverlayForcedMargins() {
        return overlayForcedMargins;
    }

    /**
     * Each overlay posts a refresh task rather than laying out again immediately.
     */
    public static void forceButtonMargins(int left, int top, int right, int bottom) {
        buttonForcedMargins[0] = left;
        buttonForcedMargins[1] = top;
        buttonForcedMargins[2] = right;
        buttonForcedMargins[3] = bottom;

        for (TokTvOverlay panel: socialPanels.values()) {
            panel.postRefreshTask();
        }
    }

    static int[] getButtonForcedMargins() {
        return buttonForcedMargins;
    }

    /**
     * A null argument clears that axis to 0, so forceButtonPosition(LEFT, null) stores {1, 0}.
     * Both axes are written before any overlay refresh is posted, so each refresh sees the full
     * pair.
     */
    public static void forceButtonPosition(HorizontalPosition horizontalPosition, VerticalPosition verticalPosition) {
        if (horizontalPosition != null) {
            switch (horizontalPosition) {
                case LEFT:
                    buttonForcedPosition[0] = 1;
                    break;
                case CENTER:
                    buttonForcedPosition[0] = 2;
                    break;
                case RIGHT:
                    buttonForcedPosition[0] = 3;
                    break;
            }
        } else {
            buttonForcedPosition[0] = 0;
        }

        if (verticalPosition != null) {
            switch (verticalPosition) {
                case TOP:
                    buttonForcedPosition[1] = 1;
                    break;
                case MIDDLE:
                    buttonForcedPosition[1] = 2;
                    break;
                case BOTTOM:
                    buttonForcedPosition[1] = 3;
                    break;
            }
        } else {
            buttonForcedPosition[1] = 0;
        }

        for (TokTvOverlay panel: socialPanels.values()) {
            panel.postRefreshTask();
        }
    }

    static int[] getButtonForcedPosition() {
        return buttonForcedPosition;
    }

    /**
     * Alias of setPushDeviceToken.
     */
    public static void setGCMDeviceToken(Context context, String deviceToken) {
        setPushDeviceToken(context, deviceToken);
    }

    /**
     * A non-empty token is persisted and, only once the SDK is inited, registered with the chat
     * client. A null or empty token removes the stored value without contacting the client. A
     * token saved before init is only stored; this method does not register it later.
     */
    public static void setPushDeviceToken(Context context, String deviceToken) {
        SharedPreferences prefs = AppConfig.getDefaultPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (StringUtils.isNotEmpty(deviceToken)) {
            prefsEditor.putString("toktv.gcm.device_token", deviceToken);
            if (sdkInited) {
                TokTvClient.getInstance().registerDeviceToken(deviceToken, null);
            }
        } else {
            prefsEditor.remove("toktv.gcm.device_token");
        }

        // apply commits to memory at once and writes to disk asynchronously, so getGCMDeviceToken
        // sees the new value immediately.
        prefsEditor.apply();
    }

    /**
     * Reads the key that setPushDeviceToken writes; returns null when nothing is stored.
     */
    public static String getGCMDeviceToken(Context context) {
        SharedPreferences prefs = AppConfig.getDefaultPreferences(context);
        return prefs.getString("toktv.gcm.device_token", null);
    }

    /**
     * Alias of the Intent variant of onPushReceived.
     */
    public static boolean onGCMPushReceived(Context context, Intent intent, int notificIconResId, String notificAppName, Class<? extends Activity> notificActivity) {
        return onPushReceived(context, intent, notificIconResId, notificAppName, notificActivity);
    }

    /**
     * Alias of the Map variant of onPushReceived.
     */
    public static boolean onGCMPushReceived(Context applicationContext, Map<String, String> data, int notificIconResId, String notificAppName, Class<? extends Activity> notificActivity) {
        return onPushReceived(applicationContext, data, notificIconResId, notificAppName, notificActivity);
    }

    /**
     * Forwards with icon 0 and a null app name and activity for the notification settings.
     */
    public static boolean onPushReceived(Context context, Intent intent) {
        return onPushReceived(context, intent, 0, null, null);
    }

    public static boolean onPushReceived(Context applicationContext, Map<String, String> data) {
        return onPushReceived(applicationContext, data, 0, null, null);
    }

    /**
     * Reads type and message from the Intent's string extras; a null Intent returns false before
     * any other check.
     */
    public static boolean onPushReceived(Context context, Intent intent, int notificIconResId, String notificAppName, Class<? extends Activity> notificActivity) {
        if (intent == null)
            return false;

        String type = intent.getStringExtra("type");
        String message = intent.getStringExtra("message");
        return dispatchPush(context, type, message, notificIconResId, notificAppName, notificActivity);
    }

    /**
     * Map variant of the Intent path, reading the same two keys; a null map returns false.
     */
    public static boolean onPushReceived(Context applicationContext, Map<String, String> data, int notificIconResId, String notificAppName, Class<? extends Activity> notificActivity) {
        if (data == null)
            return false;

        String type = data.get("type");
        String message = data.get("message");
        return dispatchPush(applicationContext, type, message, notificIconResId, notificAppName, notificActivity);
    }

    /**
     * Returns true only when the SDK is enabled, both fields are non-null and the type is "invite"
     * or "message". In that case the payload and notification settings are copied into an Intent
     * and TokTvPushIntentService is started. For example, type "invite" with any non-null message
     * starts the service, while type "other" returns false and starts nothing.
     */
    private static boolean dispatchPush(Context context, String type, String message, int notificIconResId, String notificAppName, Class<? extends Activity> notificActivity) {
        if (!AppConfig.isEnabled())
            return false;

        if (type == null)
            return false;

        if (message == null)
            return false;

        if ("invite".equals(type)|| "message".equals(type)) {
            Intent intent = new Intent(context, TokTvPushIntentService.class);
            intent.putExtra("type", type);
            intent.putExtra("message", message);
            intent.putExtra("notificationIconResId", notificIconResId);
            intent.putExtra("notificationAppName", notificAppName);
            // The activity Class travels as a Serializable extra, which java.lang.Class
            // implements.
            intent.putExtra("notificationActivity", notificActivity);

            context.startService(intent);
            return true;
        }

        return false;
    }

    /**
     * Unlike the identity methods, this needs only the main process and not init;
     * CustomVariables.set receives the name and value as given.
     */
    public static void setCustomVariable(Context context, String name, String value) {
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            CustomVariables.set(context, name, value);
        } else {
            throw new IllegalStateException("TOK.tv SDK setCustomVariable method could be called only from main process");
        }
    }

    /**
     * Clears by passing a null value through the same CustomVariables.set call.
     */
    public static void clearCustomVariable(Context context, String name) {
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            CustomVariables.set(context, name, null);
        } else {
            throw new IllegalStateException("TOK.tv SDK clearCustomVariable method could be called only from main process");
        }
    }

    /**
     * In the main process this returns a context carrying the SDK's chosen language; otherwise it
     * returns the base context unchanged. isMainProcess is set only in onApplicationCreate, so
     * until that runs this also returns baseContext.
     */
    public static Context onAttachBaseContext(Context baseContext) {
        if (!AppConfig.isEnabled())
            return baseContext;

        if (isMainProcess) {
            return resolveLocalizedContext(baseContext);
        } else {
            return baseContext;
        }
    }

    /**
     * The order of steps matters. getAppCodename reads AppConfig.appContext, the log tags derive
     * from the codename before anything logs, and the revision migration runs before UserSession
     * and FriendCheck are initialized.
     */
    public static void onApplicationCreate(Application application) {
        // Computed before the enabled check, so the process guards elsewhere hold even when the
        // SDK is disabled.
        isMainProcess = AppConfig.checkMainProcess(application);
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            if (sdkInited)
                return;

            sdkInited = true;

            // On Android N and later, resolveLocalizedContext may already have set
            // AppConfig.appContext to a configuration context; the null check below keeps that
            // context.
            Context context = resolveLocalizedContext(application.getApplicationContext());
            Resources res = context.getResources();

            if (AppConfig.appContext == null)
                AppConfig.appContext = context;

            // Must follow the appContext assignment, because getAppCodename reads its resource
            // through AppConfig.appContext and throws if no valid characters remain.
            AppConfig.codename = getAppCodename();
            AppConfig.packageName = context.getPackageName();
            try {
                // getLongVersionCode exists only from API 28; older devices read the int field,
                // widened to long.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(AppConfig.packageName, 0);
                AppConfig.versionName = packageInfo.versionName;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AppConfig.versionCode = packageInfo.getLongVersionCode();
                } else {
                    //noinspection deprecation
                    AppConfig.versionCode = packageInfo.versionCode;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                AppConfig.versionName = "NA";
                AppConfig.versionCode = 0L;
            }
            // sdkRevision is the value stored under toktv_sdk_revision and compared with the
            // previous run's value below.
            AppConfig.sdkVersion = "4.0.9";
            AppConfig.sdkRevision = 209;

            try {
                // Appends codename/versionName to the default WebView user agent; any failure is
                // swallowed so the next step can try another way.
                AppConfig.userAgent = WebSettings.getDefaultUserAgent(context) + " " + AppConfig.codename + "/" + AppConfig.versionName;
            } catch (Throwable ignored) {
            }

            // The second attempt builds a WebView instance. If that also throws, the JVM
            // http.agent property is used without the app suffix.
            if (AppConfig.userAgent == null) {
                try {
                    AppConfig.userAgent = new WebView(context).getSettings().getUserAgentString() + " " + AppConfig.codename + "/" + AppConfig.versionName;
                } catch (Throwable ignored) {
                    AppConfig.userAgent = System.getProperty("http.agent");
                }
            }

            // The log tag is the sanitized codename, and chat logs use it with a ".Chat" suffix.
            AppConfig.logTag = AppConfig.codename;
            AppConfig.chatTag = AppConfig.logTag + ".Chat";

            SharedPreferences prefs = AppConfig.getDefaultPreferences(context);
            // A random UUID is hashed once and persisted, so the device id stays the same across
            // launches for as long as the preferences survive.
            AppConfig.deviceId = prefs.getString("toktv_device_id", null);
            if (AppConfig.deviceId == null) {
                AppConfig.deviceId = HashUtils.hash(UUID.randomUUID().toString());

                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("toktv_device_id", AppConfig.deviceId);
                prefsEditor.apply();
            }

            // Logging switches live in their own toktv_logging preferences file, separate from the
            // default preferences.
            SharedPreferences loggingPrefs = context.getSharedPreferences("toktv_logging", Context.MODE_PRIVATE);

            // Регистрируем писатель логов
            if (loggingPrefs.getBoolean("saveLogcat", false) && PermissionHelper.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                File logsDir = new File(Environment.getExternalStorageDirectory(), "TOK.tv Logs");
                logsDir.mkdirs();

                // The name joins the codename and the launch time in yyyy-MM-dd_HH.mm.ss with
                // Locale.US digits, so each launch writes a new file.
                File logFile = new File(logsDir, AppConfig.codename + "_" + new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.US).format(new Date()) + ".txt");
                try {
                    // logcat runs as a separate process writing to the file through -f; the
                    // returned Process is not kept, and an IOException only prints its stack
                    // trace.
                    Runtime.getRuntime().exec(new String[]{"logcat", "-f", logFile.getAbsolutePath()});
                } catch (IOException exc){
                    exc.printStackTrace();
                }
            }
            // LogManager is initialized whether or not logcat capture started.
            LogManager.init(context);

            // Restores the flag persisted by optOutLocationServices and optInLocationServices.
            AppConfig.geolocationOptOut = prefs.getBoolean("geolocation.optout", false);

            // Bridges conference start and end into the host's call listeners through the
            // main-thread notify methods.
            ConferenceManager.addListener(new ConferenceManager.ConferenceListener() {
                @Override
                public void onStarted(boolean group, User[] members) {
                    notifyCallStarted();
                }

                @Override
                public void onEnded() {
                    notifyCallEnded();
                }
            }, false);

            // A stored value of 0, the default when the key is absent, records the current
            // revision without migrating. A lower non-zero value, for example 11, runs
            // migrateStoredState(context, 11) and then stores 209. An equal or higher value leaves
            // everything unchanged.
            int prevSdkRevision = prefs.getInt("toktv_sdk_revision", 0);
            boolean sdkRevisionChanged = false;
            if (prevSdkRevision == 0) {
                sdkRevisionChanged = true;
            } else if (prevSdkRevision < AppConfig.sdkRevision) {
                sdkRevisionChanged = true;

                migrateStoredState(context, prevSdkRevision);
            }

            if (sdkRevisionChanged) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putInt("toktv_sdk_revision", AppConfig.sdkRevision);
                prefsEditor.apply();
            }

            String[] abis;
            // From API 21, SUPPORTED_ABIS lists the device ABIs in preference order; older devices
            // report only the single CPU_ABI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                abis = Build.SUPPORTED_ABIS;
            } else {
                //noinspection deprecation
                abis = new String[]{Build.CPU_ABI};
            }

            String[] supportedAbis = res.getStringArray(R.array.toktv_supported_abis);

            String removedAbisText = res.getString(R.string.toktv_removed_abis);
            String[] removedAbis;
            // The removed list is one string split on whitespace, so "x86 mips" yields two entries
            // and an empty string yields none.
            if (!StringUtils.isEmpty(removedAbisText)) {
                removedAbis = removedAbisText.split("\\s+");
            } else {
                removedAbis = new String[0];
            }

            // first device ABI that is supported and not removed
            String matchedAbi = null;
            // Device order decides the match. With device ABIs arm64-v8a then armeabi-v7a, both
            // supported, and removed text "arm64-v8a", the outer loop skips arm64-v8a and picks
            // armeabi-v7a.
            for (String abi : abis) {
                boolean abiFound = false;
                for (String supportedAbi : supportedAbis) {
                    if (supportedAbi.equals(abi)) {
                        boolean removed = false;

                        for (String removedAbi : removedAbis) {
                            if (removedAbi.equals(abi)) {
                                removed = true;
                                break;
                            }
                        }

                        if (!removed) {
                            abiFound = true;
                            break;
                        }
                    }
                }

                if (abiFound) {
                    matchedAbi = abi;
                    break;
                }
            }

            // abiMatched is false when no device ABI passes both filters, for example an x86-only
            // device whose supported list holds only ARM entries.
            AppConfig.abiMatched = matchedAbi != null;
            // Also requires API 21 or later, so a matched ABI on an older device still leaves
            // abiEnabled false.
            AppConfig.abiEnabled = AppConfig.abiMatched && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

            // Probes for the Facebook SDK with Class.forName. On success it sets facebookAvailable
            // and initializes the SDK unless it already is; ClassNotFoundException marks Facebook
            // unavailable instead.
            try {
                Class.forName("com.facebook.FacebookSdk");
                AppConfig.facebookAvailable = true;

                AppConfig.log(AppConfig.logTag, "Facebook SDK available, going to initialize it...");

                if (!FacebookSdk.isInitialized())
                    FacebookSdk.sdkInitialize(context);
            } catch (ClassNotFoundException ignored) {
                AppConfig.facebookAvailable = false;

                AppConfig.log(AppConfig.logTag, "Facebook SDK not available, all Facebook releated features will be deactivated");
            }

            // Values stored in the SDK preferences override the NTP defaults already in AppConfig,
            // which act as fallbacks; NtpClient.init runs after they are read.
            SharedPreferences settings = AppConfig.getPreferences(context);
            AppConfig.ntpEnabled = settings.getBoolean("ntp.enabled", AppConfig.ntpEnabled);
            AppConfig.ntpHost = settings.getString("ntp.host", AppConfig.ntpHost);
            AppConfig.ntpPort = settings.getInt("ntp.port", AppConfig.ntpPort);

            NtpClient.init(context);

            Tracker.initialize(context);

            AdManager.getInstance().initialize(context);
            Downloader.initialize(context);

            // Clears the storage directory for the false variant on every main-process start;
            // onApplicationTerminate clears the same directory.
            IoUtils.deleteRecursive(AppConfig.getStorageDir(context, false));

            CustomVariables.init(context);

            UserManager.init(context);
            UserSession.initialize(context);
            FriendCheck.init(context);

            SoundRegistry.initialize(context);

            // The client is built after the user, session and friend setup, and becomes the shared
            // instance that setPushDeviceToken later uses.
            TokTvClient.setInstance(new TokTvClient(context));

            // Both receivers are registered on the application-level context and stay registered
            // for the life of the process.
            ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
            TrackingReceiver trackingReceiver = new TrackingReceiver();
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityReceiver.ACTION));
            // From API 33 the tracking receiver is registered as not exported, so only broadcasts
            // from this app or the system reach it; the connectivity receiver uses the
            // two-argument form on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(trackingReceiver, new IntentFilter(TrackingReceiver.requestAction), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(trackingReceiver, new IntentFilter(TrackingReceiver.requestAction));
            }

            TokTvAnalyticsHelper.trackSDKInit(context);
        }
    }

    public static void onApplicationTerminate(Application application) {
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            // Only the main process clears the storage directory that onApplicationCreate also
            // clears.
            IoUtils.deleteRecursive(AppConfig.getStorageDir(application.getBaseContext(), false));
        }
    }

    private static Context resolveLocalizedContext(Context context) {
        // Once a language has been chosen, every later call returns the cached
        // AppConfig.appContext, whatever context is passed in.
        if (AppConfig.preferredLanguage != null)
            return AppConfig.appContext;

        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        String[] supportedLanguages = res.getStringArray(R.array.toktv_supported_languages);

        SharedPreferences prefs = AppConfig.getDefaultPreferences(context);

        // A stored app.language wins if it is in the supported list; failing that, the system
        // language if it is supported; failing that, the first supported entry.
        String preferredLanguage = prefs.getString("app.language", null);
        boolean preferredSupported = false;
        for (String sl : supportedLanguages) {
            if (sl.equals(preferredLanguage)) {
                preferredSupported = true;
                break;
            }
        }

        boolean systemSupported = false;
        // Only the language part of the system locale is compared, so en_GB matches a supported
        // "en".
        String systemLanguage = ColorResolver.getLocale(config).getLanguage();
        for (String sl : supportedLanguages) {
            if (sl.equals(systemLanguage)) {
                systemSupported = true;
                break;
            }
        }

        if (preferredSupported) {
            if (!preferredLanguage.equals(systemLanguage)) {
                // For example, a stored "it" on an English system builds a Locale with language it
                // and the default country, then sets it as the JVM default and in the
                // configuration.
                Locale locale = new Locale(preferredLanguage, Locale.getDefault().getCountry());
                Locale.setDefault(locale);
                ColorResolver.setLocale(config, locale);
                // From API 24 a configuration context is created, cached in AppConfig.appContext
                // and returned at once. Earlier versions update the resources in place and return
                // the original context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    config = res.getConfiguration();
                    config.setLocale(locale);
                    AppConfig.appContext = context.createConfigurationContext(config);
                    AppConfig.preferredLanguage = preferredLanguage;
                    return AppConfig.appContext;
                } else {
                    //noinspection deprecation
                    res.updateConfiguration(config, res.getDisplayMetrics());
                }
            }
            AppConfig.preferredLanguage = preferredLanguage;
        } else if (systemSupported) {
            AppConfig.preferredLanguage = systemLanguage;
        } else {
            // supportedLanguages must not be empty here, or indexing its first entry throws
            // ArrayIndexOutOfBoundsException.
            AppConfig.preferredLanguage = supportedLanguages[0];
        }

        return context;
    }

    /**
     * Keeps only ASCII letters and digits of the configured codename, so "my-app 2" becomes
     * "myapp2". A result with no such characters throws RuntimeException, which stops
     * onApplicationCreate partway through.
     */
    private static String getAppCodename() {
        String validCharsStr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        String configuredCodename = AppConfig.appContext.getString(R.string.toktv_app_codename);
        StringBuilder codename = new StringBuilder();

        for (int i = 0; i < configuredCodename.length(); i++) {
            char ch = configuredCodename.charAt(i);
            if (validCharsStr.indexOf(ch) != -1) {
                codename.append(ch);
            }
        }

        if (codename.length() == 0)
            throw new RuntimeException("Invalid TOK.tv App Codename, please use alphabet " + validCharsStr);

        return codename.toString();
    }

    /**
     * Creates and tracks an overlay with style 0 for both the button and the overlay. In a
     * non-main process it does nothing; in the main process before init it throws. A second call
     * for the same Activity replaces its overlay in the map.
     */
    public static void onActivityCreate(Activity activity, Bundle savedInstanceState) {

        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            if (sdkInited) {
                TokTvOverlay panel = new TokTvOverlay(activity, 0, 0);
                socialPanels.put(activity, panel);
            } else {
                throw new RuntimeException("TokTv framework not inited. Please call TokTv.onApplicationCreate(this) in your Application.onCreate() method.");
            }
        }
    }

    /**
     * Same as the other overload, but passes the caller's button and overlay styles to
     * TokTvOverlay.
     */
    public static void onActivityCreate(Activity activity, int buttonStyle, int overlayStyle, Bundle savedInstanceState) {

        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            if (sdkInited) {
                TokTvOverlay panel = new TokTvOverlay(activity, buttonStyle, overlayStyle);
                socialPanels.put(activity, panel);
            } else {
                throw new RuntimeException("TokTv framework not inited. Please call TokTv.onApplicationCreate(this) in your Application.onCreate() method.");
            }
        }
    }

    /**
     * Walks every tracked overlay: the resumed Activity's overlay gets onStart, and every other
     * one gets onHostPaused.
     */
    public static void onActivityResume(Activity activity) {
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            for (Activity panelActivity: socialPanels.keySet()) {
                TokTvOverlay panel = socialPanels.get(panelActivity);

                if (panel != null) {
                    if (panelActivity == activity) {
                        panel.onStart();
                    } else {
                        panel.onHostPaused();
                    }
                }
            }
        }
    }

    /**
     * Pausing stops only this Activity's overlay; the other overlays are left as they are.
     */
    public static void onActivityPause(Activity activity) {
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            TokTvOverlay panel = socialPanels.get(activity);
            if (panel != null)
                panel.onStop();
        }
    }

    public static void onActivityDestroy(Activity activity) {
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            // Removing the entry before stopping the overlay means later panel commands and
            // setters no longer reach it.
            TokTvOverlay panel = socialPanels.remove(activity);
            if (panel != null) {
                panel.onStop();
            }
        }
    }

    /**
     * Returns true when the Activity's overlay consumed the back press. It returns false when
     * there is no overlay, the SDK is disabled, or the process is not the main one.
     */
    public static boolean onActivityBackPressed(Activity activity) {
        if (!AppConfig.isEnabled())
            return false;

        if (isMainProcess) {
            TokTvOverlay panel = socialPanels.get(activity);
            if (panel != null)
                return panel.onBackPressed();

            return false;
        }

        return false;
    }

    /**
     * Returns the overlay's answer on whether it handled the result, or false when this Activity
     * has no overlay.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (!AppConfig.isEnabled())
            return false;

        if (isMainProcess) {
            TokTvOverlay panel = socialPanels.get(activity);
            if (panel != null)
                return panel.handleActivityResult(requestCode, resultCode, data);

            return false;
        }

        return false;
    }

    public static void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            TokTvOverlay panel = socialPanels.get(activity);
            if (panel != null)
                panel.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Makes no process or init check; ConferenceManager answers directly.
     */
    public static boolean isInCall() {
        if (!AppConfig.isEnabled())
            return false;

        return ConferenceManager.isInConference();
    }

    /**
     * Outside the main process a registration is silently ignored rather than rejected with an
     * exception.
     */
    public static void addPanelListener(TokTvPanelListener panelListener) {
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            synchronized (panelListeners) {
                if (!panelListeners.contains(panelListener))
                    panelListeners.add(panelListener);
            }
        }
    }

    /**
     * Removing a listener that was never added leaves the list unchanged.
     */
    public static void removePanelListener(TokTvPanelListener panelListener) {
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            synchronized (panelListeners) {
                panelListeners.remove(panelListener);
            }
        }
    }

    public static void addCallListener(TokTvCallListener callListener) {
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            synchronized (callListeners) {
                if (!callListeners.contains(callListener))
                    callListeners.add(callListener);
            }
        }
    }

    public static void removeCallListener(TokTvCallListener callListener) {
        if (!AppConfig.isEnabled())
            return;

        if (isMainProcess) {
            synchronized (callListeners) {
                callListeners.remove(callListener);
            }
        }
    }

    /**
     * Updates the in-memory flag and persists it for onApplicationCreate to read back on the next
     * start; there is no init or process check.
     */
    public static void optOutLocationServices(Context context) {
        if (!AppConfig.isEnabled())
            return;

        AppConfig.geolocationOptOut = true;

        SharedPreferences prefs = AppConfig.getDefaultPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putBoolean("geolocation.optout", true);

        prefsEditor.apply();
    }

    /**
     * The counterpart of optOutLocationServices, writing false to the same key.
     */
    public static void optInLocationServices(Context context) {
        if (!AppConfig.isEnabled())
            return;

        AppConfig.geolocationOptOut = false;

        SharedPreferences prefs = AppConfig.getDefaultPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putBoolean("geolocation.optout", false);

        prefsEditor.apply();
    }

    /**
     * Passes the handler straight to BotManager, with no enabled or process check.
     */
    public static void addURLHandler(TokTvURLHandler handler) {
        BotManager.getInstance().registerHandler(handler);
    }

    protected static void notifyPanelOpened() {
        // Posts to the main thread and iterates while holding the list lock; an exception from one
        // listener is logged and the remaining listeners still run.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (panelListeners) {
                    for (TokTvPanelListener panelListener: panelListeners) {
                        try {
                            panelListener.onPanelOpened();
                        } catch (Throwable exc) {
                            Log.e(AppConfig.logTag, "Unhandled exception in registered panel listener", exc);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same delivery scheme as notifyPanelOpened, for the close event.
     */
    protected static void notifyPanelClosed() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (panelListeners) {
                    for (TokTvPanelListener panelListener: panelListeners) {
                        try {
                            panelListener.onPanelClosed();
                        } catch (Throwable exc) {
                            Log.e(AppConfig.logTag, "Unhandled exception in registered panel listener", exc);
                        }
                    }
                }
            }
        });
    }

    /**
     * Called from the conference listener installed in onApplicationCreate; delivery is posted, so
     * listeners run asynchronously relative to that conference callback.
     */
    private static void notifyCallStarted() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (callListeners) {
                    for (TokTvCallListener callListener: callListeners) {
                        try {
                            callListener.onCallStarted();
                        } catch (Throwable exc) {
                            Log.e(AppConfig.logTag, "Unhandled exception in registered call listener", exc);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same delivery scheme as notifyCallStarted, for the end event.
     */
    private static void notifyCallEnded() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (callListeners) {
                    for (TokTvCallListener callListener: callListeners) {
                        try {
                            callListener.onCallEnded();
                        } catch (Throwable exc) {
                            Log.e(AppConfig.logTag, "Unhandled exception in registered call listener", exc);
                        }
                    }
                }
            }
        });
    }

    /**
     * Each block applies when the previous revision is below its threshold, so the blocks add up.
     * A previous revision of 30 runs the 39 and 50 blocks, while 45 runs only the 50 block.
     */
    private static void migrateStoredState(Context context, int prevSdkRevision) {
        // Before revision 12, a stored injected Facebook token moves to the fb.token key, and the
        // existing password state is stored again with the Facebook provider. Nothing happens
        // without both a password state and a non-empty token.
        if (prevSdkRevision < 12) {
            PasswordState passwordState = UserSession.getPasswordState();
            if (passwordState != null) {
                SharedPreferences prefs = AppConfig.getPreferences(context);
                String fbToken = prefs.getString("toktv.injectedFacebookAuthToken", null);
                if (!StringUtils.isEmpty(fbToken)) {
                    SharedPreferences.Editor prefsEditor = prefs.edit();

                    prefsEditor.remove("toktv.injectedFacebookAuthToken");
                    prefsEditor.putString("fb.token", fbToken);

                    prefsEditor.apply();

                    UserSession.storeCredentials(context, passwordState, IDENTITY_PROVIDER_FACEBOOK);
                }
            }
        }

        if (prevSdkRevision < 39) {
            // Removes the avatar cache under the account's directory inside the app cache folder.
            File avatarsDir = new File(context.getCacheDir(), AppSettings.get(context).getAccountDir() + "/toktv-avatars");
            IoUtils.deleteRecursive(avatarsDir);
        }

        if (prevSdkRevision < 50) {
            // Revisions before 50 drop the cached friend data.
            FriendCache.clear(context);
        }
    }
}
