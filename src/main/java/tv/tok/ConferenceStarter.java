/*
 * Continues a call request once the microphone permission is answered. On grant it either starts a
 * conference with the users or adds them to a running group call; on denial it shows a toast. The
 * progress dialog shown here stays up until the matching listener reports back.
 */
package tv.tok;

import android.widget.Toast;

import tv.tok.conference.ConferenceManager;
import tv.tok.permission.PermissionHelper;
import tv.tok.user.User;

/**
 * Conference starter simple callback.
 */
class ConferenceStarter implements PermissionHelper.PermissionCallback
{
	final User[] users;
	final TokTvOverlay overlay;

	ConferenceStarter(TokTvOverlay overlay, User[] users)
	{
		this.overlay = overlay;
		this.users = users;
	}

	@Override
	public void onGranted()
	{
		// make sure there is actually some user to call
		if (users == null || users.length <= 0) return;

		// There are three cases: with no conference, one is started; in a group call, the users
		// are added; in a one-to-one call nothing happens and no progress is shown.
		if (!ConferenceManager.isInConference())
		{
			// just start conference calling the user(s)
			overlay.showProgressAsync();
			ConferenceManager.startConference(overlay.activity, users, new ConferenceStartListener(this));
		}
		else if (ConferenceManager.isGroupCall())
		{
			overlay.showProgressAsync();
			ConferenceManager.addUsers(overlay.activity, users, new ConferenceJoinListener(this));
		}
	}

	@Override
	public void onDenied()
	{
		Toast.makeText(overlay.activity, R.string.toktv_permission_recordaudio_missing, Toast.LENGTH_LONG).show();
	}
}
