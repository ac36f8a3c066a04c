package tv.tok;

/**
 * Ends a video ad (played out or closed from the button): slides the video out and removes it,
 * frees the ad slot and drops the video view reference before trying the next queued ad.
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
		// taps go back to the panel; stop the video, slide it out and remove it
		overlay.pendingClickAction = null;
		final android.view.View view = overlay.videoAdView;
		if (view != null) overlay.videoAdView.release();
		overlay.requestHideOverpanel(new Runnable()
		{
			@Override
			public void run()
			{
				overlay.overpanelArea.removeView(view);
				overlay.setForcedVisible(false);
			}
		});
		// set non-busy and check for another ad
		overlay.adBusy = false;
		overlay.videoAdView = null;
		overlay.showNextAd();
	}
}
