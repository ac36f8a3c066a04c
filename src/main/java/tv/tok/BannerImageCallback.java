/*
 * Receives the outcome of loading a banner ad image and passes it back to the overlay on the UI
 * thread: a loaded bitmap is shown as a banner, and a failure moves on to the next queued ad.
 */
package tv.tok;

import android.graphics.Bitmap;
import android.util.Log;

import tv.tok.ads.AdItem;
import tv.tok.ads.AdType.BannerAd;
import tv.tok.net.ImageLoader;

class BannerImageCallback implements ImageLoader.Callback
{
	final AdItem adItem;
	final BannerAd bannerAd;
	final TokTvOverlay overlay;

	BannerImageCallback(TokTvOverlay overlay, AdItem adItem, BannerAd bannerAd)
	{
		this.overlay = overlay;
		this.adItem = adItem;
		this.bannerAd = bannerAd;
	}

	@Override
	public void onBitmapLoaded(String url, Bitmap bitmap)
	{
		// show the banner on the UI thread
		overlay.post(new BitmapLoadSuccessRunnable(this, bitmap));
	}

	@Override
	public void onError(String url)
	{
		// The failed item was already taken off the queue by showNextAd, so it is not tried again.
		Log.e("View", "unable to load bitmap at URL: " + url);
		// move on to the next ad
		overlay.post(new BitmapLoadErrorRunnable(this));
	}
}
