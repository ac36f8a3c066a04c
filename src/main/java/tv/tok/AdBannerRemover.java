package tv.tok;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Dismisses a banner. The button click action is cleared first so taps go back to toggling the
 * panel.
 */
class AdBannerRemover implements Runnable
{
	final View view;
	final Bitmap bitmap;
	final TokTvOverlay overlay;

	AdBannerRemover(TokTvOverlay overlay, View view, Bitmap bitmap)
	{
		this.overlay = overlay;
		this.view = view;
		this.bitmap = bitmap;
	}

	@Override
	public void run()
	{
		// A dismissal from the button comes before the delayed one, which is then dropped.
		overlay.removeCallbacks(this);
		overlay.pendingClickAction = null;
		overlay.requestHideOverpanel(new AdBannerRemoveTask(this));
	}
}
