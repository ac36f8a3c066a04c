/*
 * Keeps process-wide progress sinks and watchers keyed by string, all guarded by one shared lock.
 * A producer obtains the sink for a key and dispatches values into it. The sink records the latest
 * value and forwards it to every listener added under that key. A listener added while a sink
 * exists gets that sink's latest value at once.
 */
package tv.tok.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgressRegistry {
  private static final Object lock = new Object();
  private static final Map<String, Progress> progresses = new HashMap<>();
  private static final Map<String, List<ProgressListener>> listeners = new HashMap<>();

  public static ProgressListener obtain(String key) {
    synchronized (lock) {
      Progress progress = progresses.get(key);
      if (progress == null) {
        progress = new Progress(key);
        progresses.put(key, progress);
      }
      return progress;
    }
  }

  /**
   * Removes the entry only if the given object is the very instance stored for key; any other
   * object, or an unknown key, is ignored. Listeners registered under the key stay, and the next
   * sink obtained for it dispatches to them.
   */
  public static void release(String key, ProgressListener progressListener) {
    synchronized (lock) {
      Progress progress = progresses.get(key);
      if ((progress != null) && (progress == progressListener)) {
        progresses.remove(key);
      }
    }
  }

  public static void addListener(String key, ProgressListener listener) {
    synchronized (lock) {
      List<ProgressListener> list = listeners.get(key);
      if (list == null) {
        list = new ArrayList<>();
        listeners.put(key, list);
      }
      // Adding the same listener twice keeps one entry, but it is still sent the current value
      // again.
      if (!list.contains(listener)) {
        list.add(listener);
      }
      Progress progress = progresses.get(key);
      if (progress != null) {
        listener.dispatchProgress(progress.getValue());
      }
    }
  }

  public static void removeListener(String key, ProgressListener listener) {
    synchronized (lock) {
      List<ProgressListener> list = listeners.get(key);
      if (list != null) {
        list.remove(listener);
      }
    }
  }

  private static class Progress extends ProgressListener {
    private String key;
    /**
     * Starts at 0, so a listener added after obtain but before any dispatch is told 0.
     */
    private int value;

    public Progress(String key) {
      this.key = key;
    }

    public int getValue() {
      return value;
    }

    @Override
    protected void onProgress(int progressPercent) {
      synchronized (lock) {
        this.value = progressPercent;
        List<ProgressListener> list = listeners.get(key);
        if (list != null) {
          // A copy, so a listener may remove itself from its own callback.
          for (ProgressListener l : new ArrayList<>(list)) {
            l.dispatchProgress(progressPercent);
          }
        }
      }
    }
  }
}
