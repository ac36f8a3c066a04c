/*
 * Watches the scroller's layout changes to keep the overlay's geometry current. When the
 * orientation no longer matches the stored flag while attached, it rebuilds the panel, resizes any
 * video ad and posts a state refresh. Whenever the bounds change or a rebuild happened, it stores
 * new bounds and posts a reposition.
 */
package tv.tok;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;

class OverlayLayoutChangeListener implements View.OnLayoutChangeListener
{
	final Resources resources;
	final TokTvOverlay overlay;

	OverlayLayoutChangeListener(TokTvOverlay overlay, Resources res)
	{
		this.overlay = overlay;
		this.resources = res;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
		int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		// The configuration is read on each layout pass because the overlay's configuration-change
		// callback does nothing.
		Configuration config = resources.getConfiguration();
		boolean reLayout = false;
		// check for orientation changes
		if (overlay.landscape != (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			&& overlay.attached)
		{
			// orientation has changed, force panel relayout
			reLayout = true;

			overlay.landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

			// remove old view
			overlay.panel.setVisibility(View.INVISIBLE);
			// initPanel inflates into the panel again, so the old children must go first or both
			// layouts would stack.
			overlay.panel.removeAllViews();
			// inflate new layout
			overlay.initPanel();
			// change video ad width depending on current orientation
			if (overlay.videoAdView != null)
			{
				RelativeLayout.LayoutParams lp;
				// Same sizing rule as banner ads: a fixed ad width in landscape or on large
				// screens, full width otherwise.
				if (overlay.landscape || overlay.largeScreen)
				{
					lp = new RelativeLayout.LayoutParams(
						Math.round(resources.getDimension(R.dimen.toktv_ad_width)), RelativeLayout.LayoutParams.WRAP_CONTENT);
				}
				else
				{
					lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				}
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				overlay.videoAdView.setLayoutParams(lp);
			}
			// run post-refresh tasks
			overlay.post(new OverlayLayoutRefreshRunnable(this));
		}

		// detect whether position/size has changes
		if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom || reLayout)
		{
			// store new rects
			overlay.boundsRect = overlay.new FrameRect(
				0, 0, right - left, bottom - top);
			// set rects & apply
			overlay.post(new OverlayLayoutPositionRunnable(this));
		}
	}
}
