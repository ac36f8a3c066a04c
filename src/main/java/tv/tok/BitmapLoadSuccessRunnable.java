/*
 * Runs on the UI thread with a loaded banner bitmap and hands it, with the callback's ad item and
 * banner data, to showAdBanner.
 */
package tv.tok;

import android.graphics.Bitmap;

class BitmapLoadSuccessRunnable implements Runnable
{
	final Bitmap bitmap;
	final BannerImageCallback callback;

	BitmapLoadSuccessRunnable(BannerImageCallback callback, Bitmap bitmap)
	{
		this.callback = callback;
		this.bitmap = bitmap;
	}

	@Override
	public void run()
	{
		callback.overlay.showAdBanner(callback.adItem, callback.bannerAd, bitmap);
	}
}
