package tv.tok;

/**
 * Frees the ad slot and drops the video view reference before trying the next queued ad.
 */
class VideoAdFinishRunnable implements Runnable
{
	final TokTvOverlay overlay;

	VideoAdFinishRunnable(TokTvOverlay overlay)
	{
		this.overlay = overlay;
	}

	@Override
	public void run()
	{
		// set non-busy and check for another ad
		overlay.adBusy = false;
		overlay.videoAdView = null;
		overlay.showNextAd();
	}
}
