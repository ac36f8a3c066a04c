/*
 * Keeps one process-wide list of connection listeners and passes progress and connect
 * notifications on to them. notifyProgress and notifyConnected each post a task to the main
 * looper. That task copies the list under its lock and then calls the listeners without holding
 * the lock. A listener may therefore add or remove listeners inside a callback, and the change
 * takes effect from the next notification. isConnected does not use these events; it asks the
 * client singleton for its current status.
 */
package tv.tok.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection state of the XMPP link as the overlay sees it: progress while connecting, then
 * connected. Events come from TokTvClient and are delivered on the main thread.
 */
public class XmppConnection {

    public interface XmppStateListener {
        void onConnectionProgress(float progress);

        void onConnected();
    }

    /**
     * Shared by every caller and guarded by its own monitor; listeners are called in the order
     * they were added.
     */
    private static final List<XmppStateListener> listeners = new ArrayList<>();
    /**
     * Bound to the main looper when the class loads, so callbacks run on the main thread whichever
     * thread calls notify.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private XmppConnection() {
    }

    public static boolean isConnected(Context context) {
        TokTvClient client = TokTvClient.getInstance();
        // Returns false while no client instance exists, so callers need no null check.
        return client != null && client.getConnectionStatus() == TokTvClient.ConnectionStatus.CONNECTED;
    }

    public static void addListener(XmppStateListener listener) {
        synchronized (listeners) {
            // A listener is never stored twice, so it gets each event once and a single
            // removeListener call drops it.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(XmppStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    static void notifyProgress(final float progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy taken when the task runs, so a listener added after posting
                // but before the task runs still hears this event.
                for (XmppStateListener l : snapshot()) {
                    l.onConnectionProgress(progress);
                }
            }
        });
    }

    static void notifyConnected() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (XmppStateListener l : snapshot()) {
                    l.onConnected();
                }
            }
        });
    }

    /**
     * Holding the lock only for the copy keeps the callbacks from running inside the lock.
     */
    private static List<XmppStateListener> snapshot() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }
}
