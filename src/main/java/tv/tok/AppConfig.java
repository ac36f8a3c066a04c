package tv.tok;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

/**
 * Server addresses are defaults that the getPreferences store overrides: "xmpp.host", "xmpp.port",
 * "xmpp.domain" and "conference.url" through the getters below, "ntp.enabled", "ntp.host" and
 * "ntp.port" in TokTv.onApplicationCreate, "pw.endpointUrl" (tracking) in TrackingReceiver,
 * "chat.upload.url" (chat attachments) through getChatUploadUrl, "sounds.url" (the sound list)
 * through getSoundsUrl.
 */
public class AppConfig {
    public static Context appContext;

    public static String logTag = "TokTv";
    public static String chatTag = logTag + ".Chat";

    public static String packageName;
    public static String codename;
    public static String versionName;
    public static long versionCode;
    public static String sdkVersion;
    public static int sdkRevision;
    public static String userAgent;
    public static String deviceId;
    public static String preferredLanguage;

    public static boolean geolocationOptOut = false;
    public static boolean abiMatched = false;
    public static boolean abiEnabled = false;
    public static boolean facebookAvailable = false;
    public static boolean talkEnabled = true;
    public static boolean VIDEO_ENABLED = true;

    public static boolean ntpEnabled = true;
    public static String ntpHost = "ntp.acme.example";
    public static int ntpPort = 123;

    public static String xmppHost = "chat.acme.example";
    public static int xmppPort = 5222;
    public static String xmppDomain = "acme.example";
    public static String conferenceUrl = "wss://webrtc.conference.example:9031";

    private static final String PREFERENCES_NAME = "toktv";
    private static final String FILE_PROVIDER_SUFFIX = ".toktv.fileprovider";

    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean checkMainProcess(Application application) {
        String processName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        }
        if (processName == null) {
            ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
            if (processes != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        processName = info.processName;
                        break;
                    }
                }
            }
        }
        String mainProcessName = application.getApplicationInfo().processName;
        if (mainProcessName == null) {
            mainProcessName = application.getPackageName();
        }
        return processName == null || processName.equals(mainProcessName);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getXmppHost(Context context) {
        return getPreferences(context).getString("xmpp.host", xmppHost);
    }

    public static int getXmppPort(Context context) {
        return getPreferences(context).getInt("xmpp.port", xmppPort);
    }

    public static String getXmppDomain(Context context) {
        return getPreferences(context).getString("xmpp.domain", xmppDomain);
    }

    public static String getConferenceUrl(Context context) {
        return getPreferences(context).getString("conference.url", conferenceUrl);
    }

    /**
     * A persistent directory survives restarts; the other one is wiped at every SDK start.
     */
    public static File getStorageDir(Context context, boolean persistent) {
        File base = persistent ? context.getFilesDir() : context.getCacheDir();
        File dir = new File(base, persistent ? "toktv" : "toktv-tmp");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * A content Uri through the SDK's FileProvider when the manifest declares one, else a file Uri.
     */
    public static Uri getFileUri(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, file);
        } catch (Exception noProvider) {
            return Uri.fromFile(file);
        }
    }

    public static void log(String tag, String message) {
        Context context = appContext;
        if (context == null || AppSettings.get(context).isLoggingEnabled()) {
            Log.d(tag.startsWith(".") ? logTag + tag : tag, message);
        }
    }

    public static String soundsUrl = "https://media.streamhost.example/sounds.json";

    public static String getSoundsUrl(Context context) {
        return getPreferences(context).getString("sounds.url", soundsUrl);
    }

    public static String chatUploadUrl = "https://media.streamhost.example/upload";

    public static String getChatUploadUrl(Context context) {
        return getPreferences(context).getString("chat.upload.url", chatUploadUrl);
    }
}
