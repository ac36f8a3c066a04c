/*
 * Runs on the UI thread after a banner image fails to load and advances the overlay's ad queue.
 */
package tv.tok;

class BitmapLoadErrorRunnable implements Runnable
{
	final BannerImageCallback callback;

	BitmapLoadErrorRunnable(BannerImageCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void run()
	{
		callback.overlay.showNextAd();
	}
}
