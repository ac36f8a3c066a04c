package tv.tok;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AppSettings {
    private static AppSettings instance;

    private final Context context;

    private AppSettings(Context context) {
        this.context = context;
    }

    public static synchronized AppSettings get(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new AppSettings(appContext != null ? appContext : context);
        }
        return instance;
    }

    public String getAppId() {
        return AppConfig.codename != null ? AppConfig.codename : context.getPackageName();
    }

    public String getUserId() {
        if (AppConfig.deviceId != null) {
            return AppConfig.deviceId;
        }
        return AppConfig.getDefaultPreferences(context).getString("toktv_device_id", null);
    }

    public String getAccountDir() {
        return getAppId();
    }

    public boolean isLoggingEnabled() {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return context.getSharedPreferences("toktv_logging", Context.MODE_PRIVATE).getBoolean("enabled", debuggable);
    }
}
