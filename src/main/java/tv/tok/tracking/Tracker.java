/*
 * Stamps hits with device, app and user data and hands them to TrackingReceiver as broadcasts.
 * getInstance returns null until initialize runs, and each initialize replaces the instance and
 * counts a new visit. track fills a hit and sends it at once as attempt 1. The receiver calls send
 * again with a higher attempt number and a delay to retry.
 */
package tv.tok.tracking;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.util.Random;

import tv.tok.AppConfig;
import tv.tok.AppSettings;
import tv.tok.session.UserSession;
import tv.tok.user.User;

public class Tracker {
	@SuppressLint("StaticFieldLeak")
	public static Tracker instance;

	public static synchronized void initialize(Context context) {
		instance = new Tracker(context);
	}

	public static synchronized Tracker getInstance() {
		return instance;
	}

	private Context context;
	/*
        - does not change
     */
	private String clientId;
	/*
        - taken from the app settings
     */
	private String appId;
	/*
        - standard Android package identifier
     */
	private String appPackage;
	/*
        - app name and version, separated by a slash
     */
	private String appVersion;
	/*
        - increases every run
     */
	private int visitCounter;
	/*
        - user's language
     */
	private String userLanguage;
	/*
        - screen resolution shorter side x longer side (eg. 480x800)
     */
	private String screenResolution;

	private Tracker(Context context) {
		this.context = context;

    SharedPreferences pref = AppConfig.getPreferences(context);
    SharedPreferences.Editor editor = pref.edit();

    // First run: a new 16-digit hex id is stored with counter 1. Later runs store the previous
    // counter plus one, e.g. 4 becomes 5. apply writes asynchronously.
    String clientId = pref.getString("pwClientId", null);
    int visitCounter = 1;
    if (clientId == null) {
      clientId = randomHex(16);
      editor.putString("pwClientId", clientId);
      editor.putInt("pwVisitCounter", visitCounter);
    } else {
      visitCounter = pref.getInt("pwVisitCounter", 1) + 1;
      editor.putInt("pwVisitCounter", visitCounter);
    }
    editor.apply();

    this.clientId = clientId;
    this.visitCounter = visitCounter;
		this.appId = AppSettings.get(context).getAppId();
		this.appPackage = AppConfig.packageName;
		this.appVersion = AppConfig.codename + '/' + AppConfig.versionName;
		this.userLanguage = AppConfig.preferredLanguage;

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      Point size = new Point();
      display.getSize(size);
      // Shorter side first whatever the orientation: an 800 by 480 size gives 480x800. With no
      // default display the value is an empty string.
      int width = Math.min(size.x, size.y);
      int height = Math.max(size.x, size.y);
      screenResolution = width + "x" + height;
    } else {
      screenResolution = "";
    }
	}

	/**
	 * Copies the values read at construction onto the hit and adds the current time and the
	 * logged-in user's id, which is null when no one is logged in. Retries resend the serialized
	 * hit, so they keep this first timestamp.
	 */
	private void populate(Hit hit) {
    String userId = null;
    if (UserSession.isLoggedIn()) {
      User loggedInUser = UserSession.getCurrentUser();
      if (loggedInUser != null) {
        userId = loggedInUser.getId();
      }
    }
    hit.setTimestamp(System.currentTimeMillis());
		hit.setClientId(this.clientId);
		hit.setUserId(userId);
		hit.setAppId(this.appId);
		hit.setAppPackage(this.appPackage);
		hit.setAppVersion(this.appVersion);
		hit.setVisitCounter(this.visitCounter);
		hit.setUserLanguage(this.userLanguage);
		hit.setScreenResolution(this.screenResolution);
	}

  /**
   * Each character is one of 0-9 or a-f, drawn from java.util.Random.
   */
  private String randomHex(int length) {
    StringBuilder builder = new StringBuilder();
    Random rand = new Random();
    for (int i=0; i < length; i++) {
      builder.append(Integer.toHexString(rand.nextInt(16)));
    }
    return builder.toString();
  }

	public void track(ScreenView screenView) {
		populate(screenView);
		send(screenView, 1, 0);
	}

	public void track(Event event) {
		populate(event);
		send(event, 1, 0);
	}

  /**
   * Puts the hit's kind in pw_type, which the receiver needs to rebuild a ScreenView or an Event.
   * Any other Hit gets no pw_type, and the receiver drops it.
   */
  void send(Hit hit, int attemptNumber, long delay) {
    Intent intent = new Intent(TrackingReceiver.requestAction);
    if (hit instanceof ScreenView) {
      intent.putExtra("pw_type", "screen_view");
    } else if (hit instanceof Event) {
      intent.putExtra("pw_type", "event");
    }
    intent.putExtra("pw_trackable", hit.toJson().toString());
    intent.putExtra("pw_attempt_number", attemptNumber);
    if (delay > 0) {
      // With a delay, the broadcast waits in AlarmManager. The request code is the hash of the
      // hit's JSON, so retries of different hits get their own PendingIntent unless the hashes
      // collide. RTC alarms do not wake a sleeping device.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, hit.toJson().toString().hashCode(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
      AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
    } else {
      this.context.sendBroadcast(intent);
    }
  }
}
