/*
 * Runs after the over-panel slides out: refreshes visibility, removes the group photo preview,
 * frees the ad slot, recycles the bitmap and drops the forced button visibility.
 */
package tv.tok;

class GroupPhotoPreviewDismissRunnable implements Runnable
{
	final GroupPhotoPreviewRunnable preview;

	GroupPhotoPreviewDismissRunnable(GroupPhotoPreviewRunnable preview)
	{
		this.preview = preview;
	}

	@Override
	public void run()
	{
		preview.overlay.updateVisibility();
		preview.overlay.overpanelArea.removeView(preview.view);
		preview.overlay.adBusy = false;
		preview.bitmap.recycle();
		// set button invisible
		preview.overlay.setForcedVisible(false);
	}
}
