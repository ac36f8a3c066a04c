/*
 * Receives the request broadcasts from Tracker, rebuilds the hit from its JSON extra and sends it
 * with HitSender on a background thread. The endpoint comes from a stored preference, falling back
 * to a resource string; the retry limit and delay come from resources. A failed send is
 * rescheduled through Tracker, one attempt number higher, while it is below the limit.
 */
package tv.tok.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONObject;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.util.StringUtils;

public class TrackingReceiver extends BroadcastReceiver {
  public static final String requestAction = AppConfig.packageName + ".ACTION_TOKTV_PW_REQUEST";

  @Override
  public void onReceive(final Context context, final Intent intent) {
    String type = intent.getStringExtra("pw_type");
    final String tracketStr = intent.getStringExtra("pw_trackable");
    // A missing or blank payload is dropped silently; an unknown pw_type or bad JSON is printed
    // and dropped.
    if (StringUtils.isBlank(tracketStr)) {
      return;
    }
    final Hit trackable;
    try {
      JSONObject json = new JSONObject(tracketStr);
      if ("screen_view".equals(type)) {
        trackable = new ScreenView().fromJson(json);
      } else if ("event".equals(type)) {
        trackable = new Event().fromJson(json);
      } else {
        throw new Exception("invalid type " + type);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    }

    final Resources res = context.getResources();
    final String endpointUrl = AppConfig.getPreferences(context).getString("pw.endpointUrl", res.getString(R.string.toktv_pw_endpointUrl));
    final int maxRetryNumber = res.getInteger(R.integer.toktv_pw_maxRetryOnFailureAttempts);
    final long retryDelay = res.getInteger(R.integer.toktv_pw_retryOnFailureDelay);
    // Example: with a limit of 3, failures on attempts 1 and 2 are retried after retryDelay
    // milliseconds, and a failure on attempt 3 ends delivery.
    final int attemptNumber = intent.getIntExtra("pw_attempt_number", 1);
    // The network call runs off the main thread. A partial wake lock keeps the CPU on until it
    // finishes and is always released in finally, as is the broadcast that goAsync keeps open.
    final PendingResult pendingResult = goAsync();
    new Thread() {
      @Override
      public void run() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pw");
        wl.acquire();
        try {
          HitSender.send(trackable, endpointUrl);
        } catch (Throwable error) {
          Log.w(AppConfig.logTag + ".PWReceiver", "error", error);
          if (attemptNumber < maxRetryNumber) {
      			// Tracker.initialize must have run in this process, since the retry goes through
      			// the singleton.
      			Tracker.getInstance().send(trackable, attemptNumber+1, retryDelay);
          }
        } finally {
          wl.release();
          pendingResult.finish();
        }
      }
    }.start();
  }
}
