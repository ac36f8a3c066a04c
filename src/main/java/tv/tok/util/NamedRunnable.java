/*
 * Template for background work: run renames the current thread, holds a partial wake lock, and
 * calls the subclass's runTask. It releases the lock and restores the old thread name in finally,
 * even when runTask throws. run is final so subclasses can't skip this wrapping.
 */
package tv.tok.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * A Runnable whose thread carries its name, and which keeps the CPU awake while it runs.
 */
public abstract class NamedRunnable implements Runnable {

    private final Context context;
    private final String name;

    protected NamedRunnable(Context context, String name) {
        // Keeping the application context avoids holding an Activity; with a null context the task
        // runs without a wake lock.
        this.context = context != null ? context.getApplicationContext() : null;
        this.name = name;
    }

    @Override
    public final void run() {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(name);
        PowerManager.WakeLock wakeLock = null;
        if (context != null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
                // Not reference-counted, so the single release below drops the lock however often
                // it was acquired.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
        try {
            runTask();
        } finally {
            if (wakeLock != null)
                wakeLock.release();
            // Pooled threads are reused, so the previous name is put back.
            thread.setName(oldName);
        }
    }

    protected abstract void runTask();
}
