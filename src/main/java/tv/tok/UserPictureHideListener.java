package tv.tok;

import tv.tok.view.anim.AnimationSet;

/**
 * Final step of the animated hide.
 */
class UserPictureHideListener implements AnimationSet.Listener
{
	final UserPictureHideRunnable hide;

	UserPictureHideListener(UserPictureHideRunnable hide)
	{
		this.hide = hide;
	}

	@Override
	public void onAnimationEnd(AnimationSet animation)
	{
		// at this point the view is guaranteed not to be visible, so
		// we can remove it from the parent button component
		hide.overlay.button.removeView(hide.picture);
		// Cleared only after removal, so a new picture can't be added while this one is still
		// attached.
		hide.overlay.userPictureShowing = false;
	}
}
