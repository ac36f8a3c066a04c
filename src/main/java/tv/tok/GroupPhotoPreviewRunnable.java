/*
 * Dismiss task for the group photo preview, run after its five-second delay or on tap; it asks the
 * overlay to slide the over-panel out and then clean up.
 */
package tv.tok;

import android.graphics.Bitmap;
import android.view.View;

class GroupPhotoPreviewRunnable implements Runnable
{
	final View view;
	final Bitmap bitmap;
	final TokTvOverlay overlay;

	GroupPhotoPreviewRunnable(TokTvOverlay overlay, View view, Bitmap bitmap)
	{
		this.overlay = overlay;
		this.view = view;
		this.bitmap = bitmap;
	}

	@Override
	public void run()
	{
		overlay.requestHideOverpanel(new GroupPhotoPreviewDismissRunnable(this));
	}
}
