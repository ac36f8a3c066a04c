package tv.tok;

import android.view.View;

/**
 * Re-applies the button's position and margins (after forceButtonPosition/forceButtonMargins),
 * then moves the button once the placeholder has been laid out again. While an animation holds
 * the lock, its end re-snaps the rects instead.
 */
class PostRefreshRunnable implements Runnable {
    final TokTvOverlay overlay;

    PostRefreshRunnable(TokTvOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void run() {
        overlay.buttonPlaceholder.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                synchronized (overlay.pendingAnimations) {
                    if (!overlay.animating) {
                        overlay.computeRects();
                        overlay.applyRects();
                    }
                }
            }
        });
        overlay.applyButtonLayout(overlay.buttonPlaceholder);
    }
}
