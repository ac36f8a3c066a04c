package tv.tok;

import tv.tok.ads.AdItem;
import tv.tok.ads.AdType.BannerAd;
import tv.tok.analytics.Analytics;
import tv.tok.sound.SoundPlayer;
import tv.tok.util.AdFeedback;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

/**
 * Runs after the slide-in. A button tap then dismisses the banner, and the banner auto-dismisses
 * after its duration.
 */
class AdBannerDisplay implements Runnable
{
	final Runnable dismiss;
	final BannerAd bannerAd;
	final AdItem adItem;
	final TokTvOverlay overlay;

	AdBannerDisplay(TokTvOverlay overlay, Runnable dismiss, BannerAd bannerAd, AdItem adItem)
	{
		this.overlay = overlay;
		this.dismiss = dismiss;
		this.bannerAd = bannerAd;
		this.adItem = adItem;
	}

	@Override
	public void run()
	{
		// display ad
		overlay.pendingClickAction = new AdBannerClickTask(this);
		// play an audio bit if there is one
		String sound = StringUtils.safeTrim(bannerAd.getSound());
		// The sound URL is trimmed, so blank values play nothing.
		if (!StringUtils.isEmpty(sound))
		{
			SoundPlayer.play(overlay.activity, 1, sound);
		}
		// schedule finisher runnable after the ad duration has elapsed
		overlay.postDelayed(dismiss, bannerAd.getDurationSeconds() * 1000L);
		// give user feedback
		AdFeedback.vibrate(overlay.activity);
		// send analytics events
		TokTvAnalyticsHelper.trackEvent(overlay.activity, "Advertising", "Display", adItem.getId(), false);
		Analytics.log(overlay.activity, LogAdvertisingEvent.BANNER_IMPRESSION, adItem.getId());
	}
}
