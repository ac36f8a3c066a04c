/*
 * Keeps this service registered with the TokTvClient singleton while start commands keep arriving,
 * and stops itself 15 seconds after the last one.
 */
package tv.tok.ui.conference;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import tv.tok.xmpp.TokTvClient;

public class RingtoneService extends Service
{
    private static final Handler handler = new Handler(Looper.getMainLooper());
    // stops the service when no new start command arrives in time
    private final Runnable stopRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            RingtoneService.this.stopSelf();
        }
    };

    private boolean started = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        started = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Registers once per service instance; later commands only restart the timer.
        if (!started) {
            started = true;
            TokTvClient.getInstance().register(this);
        }
        handler.removeCallbacks(stopRunnable);
        // Each command replaces the pending stop, so commands at 0 s and 10 s stop the service at
        // 25 s.
        handler.postDelayed(stopRunnable, 15 * 1000);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        started = false;
        TokTvClient.getInstance().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
