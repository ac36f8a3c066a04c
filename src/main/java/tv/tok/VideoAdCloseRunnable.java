/*
 * Click action installed while a video ad plays: tapping the button ends the ad through the finish
 * task, then records the user close and a button-tap event.
 */
package tv.tok;

import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

class VideoAdCloseRunnable implements Runnable
{
	final VideoAdRunnable show;

	VideoAdCloseRunnable(VideoAdRunnable show)
	{
		this.show = show;
	}

	@Override
	public void run()
	{
		// finish & track close event
		show.finish.run();
		tv.tok.analytics.Analytics.log(show.overlay.activity, LogAdvertisingEvent.VIDEO_CLOSE, show.adItem.getId());
		TokTvAnalyticsHelper.trackEvent(show.overlay.getContext(), "Advertising", "AdVideoUserClose", show.adItem.getId(), false);
		TokTvAnalyticsHelper.trackEvent(show.overlay.activity, "User", "Social Button", "Tap", 3L);
	}
}
