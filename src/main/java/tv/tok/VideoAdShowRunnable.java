/*
 * Prepares the video over-panel off screen after the view is added: it recomputes the rectangles
 * and parks the area just past the right edge at its target height, so the later slide-in starts
 * from there.
 */
package tv.tok;

import android.view.View;

class VideoAdShowRunnable implements Runnable
{
	final VideoAdHandler handler;

	VideoAdShowRunnable(VideoAdHandler handler)
	{
		this.handler = handler;
	}

	@Override
	public void run()
	{
		handler.overlay.computeRects();
		// set overpanel area on screen and layout
		handler.overlay.overpanelArea.setVisibility(View.VISIBLE);
		handler.overlay.overpanelArea.setX(handler.overlay.getWidth());
		handler.overlay.overpanelArea.setY(handler.overlay.overpanelRect.posY);
		handler.overlay.requestLayout();
	}
}
