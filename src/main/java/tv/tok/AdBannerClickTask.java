package tv.tok;

/**
 * Button tap while a banner is up. Tap value 3 marks an ad dismissed from the button.
 */
class AdBannerClickTask implements Runnable
{
	final AdBannerDisplay display;

	AdBannerClickTask(AdBannerDisplay display)
	{
		this.display = display;
	}

	@Override
	public void run()
	{
		// dismiss the banner when the button is tapped
		display.dismiss.run();
		TokTvAnalyticsHelper.trackEvent(display.overlay.activity, "User", "Social Button", "Tap", 3L);
	}
}
