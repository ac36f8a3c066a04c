package tv.tok;

import android.view.View;

import tv.tok.view.PictureView;
import tv.tok.view.anim.AnimationSet;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;

/**
 * Restores the button handle after a friend picture. Both paths end with userPictureShowing
 * cleared, which allows the next picture.
 */
class UserPictureHideRunnable implements Runnable
{
	final View handle;
	final PictureView picture;
	final TokTvOverlay overlay;

	UserPictureHideRunnable(TokTvOverlay overlay, View handle, PictureView picture)
	{
		this.overlay = overlay;
		this.handle = handle;
		this.picture = picture;
	}

	@Override
	public void run()
	{
		// Animates only if the button is on screen. Otherwise it swaps at once.
		if (overlay.button.getVisibility() == View.VISIBLE)
		{
			// button is currently visible, fade handle in and picture out,
			// then remove the picture in the animation listener
			AnimationSet as = new AnimationSet();
			as.add(FadeIn.of(handle));
			as.add(FadeOut.of(picture));
			as.setListener(new UserPictureHideListener(this));
			as.start();
		}
		else
		{
			// button isn't currently visible, simply show handle and remove picture
			handle.setVisibility(View.VISIBLE);
			overlay.button.removeView(picture);
			overlay.userPictureShowing = false;
		}
	}
}
