package tv.tok;

import tv.tok.net.ImageLoader;

/**
 * Cleanup after the slide-out. adBusy must be false before showNextAd, or the next ad would just
 * reschedule itself.
 */
class AdBannerRemoveTask implements Runnable
{
	final AdBannerRemover remover;

	AdBannerRemoveTask(AdBannerRemover remover)
	{
		this.remover = remover;
	}

	@Override
	public void run()
	{
		// remove view & release the ad bitmap
		remover.overlay.overpanelArea.removeView(remover.view);
		ImageLoader.release(remover.bitmap);
		// set button invisible and check for another ad
		remover.overlay.setForcedVisible(false);
		remover.overlay.adBusy = false;
		remover.overlay.showNextAd();
	}
}
