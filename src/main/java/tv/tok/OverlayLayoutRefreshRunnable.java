/*
 * Runs after a panel rebuild to fill the freshly inflated views: user and call state, visibility,
 * and carousel and recent-list updates if the panel was open.
 */
package tv.tok;

class OverlayLayoutRefreshRunnable implements Runnable
{
	final OverlayLayoutChangeListener listener;

	OverlayLayoutRefreshRunnable(OverlayLayoutChangeListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run()
	{
		// refresh and visibility after panel re-layout
		listener.overlay.refreshUser();
		listener.overlay.refreshConferenceState();
		listener.overlay.updateVisibility();
		if (listener.overlay.panelOpen)
			listener.overlay.onPanelShown();
	}
}
