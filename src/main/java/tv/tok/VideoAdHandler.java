package tv.tok;

import android.content.res.Resources;
import android.widget.RelativeLayout;

import tv.tok.ads.AdType.VideoAd;
import tv.tok.view.VideoAdView;

/**
 * Maps video view callbacks onto the overlay. Only the first terminal callback (finished or
 * failed) acts.
 */
class VideoAdHandler implements VideoAdView.VideoAdViewCallback
{
	/**
	 * Becomes true at onAdStarted. A terminal callback then posts the finish task instead of just
	 * moving on.
	 */
	private boolean videoLoaded;
	private boolean finished;
	final VideoAd videoAd;
	final Runnable show;
	final Runnable finish;
	final TokTvOverlay overlay;

	VideoAdHandler(TokTvOverlay overlay, VideoAd videoAd, Runnable show, Runnable finish)
	{
		this.overlay = overlay;
		this.videoAd = videoAd;
		this.show = show;
		this.finish = finish;

		videoLoaded = false;
		finished = false;
	}

	@Override
	public void onAdReady()
	{
		// A skipped ad is released and never shown. The slot is freed for the next one.
		if (videoAd.isSkipped())
		{
			// forget about this ad, release view and load the next one
			overlay.videoAdView.release();
			overlay.adBusy = false;
			overlay.showNextAd();
		}
		else
		{
			// show overlay
			overlay.buttonHighlighter.stopHighlight();
			// Keeps the button shown while the video is up.
			overlay.setForcedVisible(true);
			// add video view - depending on device width, either match whole screen
			// or limit width to meaningful amount
			Resources res = overlay.activity.getResources();
			RelativeLayout.LayoutParams lp;
			if (overlay.landscape || overlay.largeScreen)
			{
				lp = new RelativeLayout.LayoutParams(
					Math.round(res.getDimension(R.dimen.toktv_ad_width)), RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			else
			{
				lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			overlay.overpanelArea.addView(overlay.videoAdView, lp);
			// re-render with new video view
			overlay.post(new VideoAdShowRunnable(this));
		}
	}

	@Override
	public void onAdStarted()
	{
		videoLoaded = true;
		// Posted so the slide-in runs on the UI thread.
		overlay.post(new VideoAdLoadedRunnable(this));
	}

	@Override
	public void onAdFinished()
	{
		// Guards against a second terminal callback, finished or failed.
		if (finished) return;
		finished = true;

		if (videoLoaded)
		{
			// run the finisher on the UI thread
			overlay.post(finish);
		}
		else
		{
			// the video never played, move on to the next ad
			overlay.adBusy = false;
			overlay.showNextAd();
		}
	}

	@Override
	public void onAdFailed()
	{
		if (finished) return;
		finished = true;

		if (videoLoaded)
		{
			// finish if applicable
			overlay.post(finish);
		}
		else
		{
			// failed, consider advancing
			overlay.adBusy = false;
			overlay.showNextAd();
		}
	}
}
