/*
 * Runs once the video over-panel has slid in: it sends button taps to the close action and then
 * vibrates as feedback. The finish task clears that tap redirect again.
 */
package tv.tok;

import tv.tok.util.AdFeedback;

class VideoAdRunnable implements Runnable
{
	final Runnable finish;
	final tv.tok.ads.AdItem adItem;
	final TokTvOverlay overlay;

	VideoAdRunnable(TokTvOverlay overlay, Runnable finish, tv.tok.ads.AdItem adItem)
	{
		this.overlay = overlay;
		this.finish = finish;
		this.adItem = adItem;
	}

	@Override
	public void run()
	{
		overlay.pendingClickAction = new VideoAdCloseRunnable(this);
		// send ad feedback
		AdFeedback.vibrate(overlay.activity);
	}
}
