/*
 * Reapplies the computed rectangles after a layout change, but skips this while an animation owns
 * the views; releasing the animation lock recomputes and applies them anyway.
 */
package tv.tok;

class OverlayLayoutPositionRunnable implements Runnable
{
	final OverlayLayoutChangeListener listener;

	OverlayLayoutPositionRunnable(OverlayLayoutChangeListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run()
	{
		// re-position contents only when no animation is running
		synchronized (listener.overlay.pendingAnimations)
		{
			if (!listener.overlay.animating)
			{
				listener.overlay.computeRects();
				listener.overlay.applyRects();
			}
		}
	}
}
