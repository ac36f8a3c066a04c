/*
 * A process-wide registry of ad listeners. Adding the same listener again is ignored, and
 * notifyAdReceived hands each received ad to a snapshot of the registered listeners.
 */
package tv.tok.ads;

import java.util.ArrayList;
import java.util.List;

public class AdListenerRegistry {

    public interface AdListener {
        void onAdReceived(AdItem ad);
    }

    private static final AdListenerRegistry instance = new AdListenerRegistry();

    /**
     * Guarded by its own monitor; every method below synchronizes on this list.
     */
    private final List<AdListener> listeners = new ArrayList<>();

    public static AdListenerRegistry getInstance() {
        return instance;
    }

    public void addListener(AdListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(AdListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns the number of listeners that got the ad.
     */
    public int notifyAdReceived(AdItem ad) {
        // The list is copied under the lock and the listeners are called outside it. A listener
        // may therefore add or remove listeners during its callback without a
        // ConcurrentModificationException.
        List<AdListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (AdListener listener : copy) {
            listener.onAdReceived(ad);
        }
        // This is the size of the snapshot, so 0 means no listener heard the ad.
        return copy.size();
    }
}
