/*
 * Carries progress as integer percentages. Callers push values through dispatchProgress, which
 * forwards them to the subclass's onProgress. combine sends one value to several listeners, and a
 * null or empty array gives a listener that does nothing. mapRange rescales 0..100 into a
 * sub-range of the receiving listener.
 */
package tv.tok.progress;

public abstract class ProgressListener {
  public static ProgressListener combine(final ProgressListener... listeners) {
    return new ProgressListener() {
      @Override
      protected void onProgress(int progressPercent) {
        if (listeners != null && listeners.length > 0) {
          for (ProgressListener listener : listeners) {
            listener.onProgress(progressPercent);
          }
        }
      }
    };
  }

  public void dispatchProgress(int progressPercent) {
    onProgress(progressPercent);
  }

  protected abstract void onProgress(int progressPercent);

  /**
   * Example: mapRange(50, 100) given 40 dispatches 50 + round(50 * 40 / 100f) = 70 to this
   * listener.
   */
  public ProgressListener mapRange(final int from, final int to) {
    return new ProgressListener() {
      @Override
      protected void onProgress(int progressPercent) {
        // maps 0..100 onto the range from..to
        ProgressListener.this.dispatchProgress(
            from + Math.round((to - from) * progressPercent / 100f));
      }
    };
  }
}
