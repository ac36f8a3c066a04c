/*
 * Logs the user out for the recent-list handler; when the session reports completion, it hides any
 * progress dialog and dismisses the busy dialog shown before logout began.
 */
package tv.tok;

import tv.tok.session.UserSession;

class LogoutRunnable implements Runnable
{
	final TokTvOverlay.RecentListHandler handler;
	final BusyDialog dialog;

	LogoutRunnable(TokTvOverlay.RecentListHandler handler, BusyDialog dialog)
	{
		this.handler = handler;
		this.dialog = dialog;
	}

	@Override
	public void run()
	{
		UserSession.logout(handler.overlay.activity,
			new UserSession.LogoutCallback() {
			@Override public void callback() {
				handler.overlay.hideProgressAsync();
				dialog.dismiss();
			}
		});
	}
}
