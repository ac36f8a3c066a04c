/*
 * Handles the result of adding users to a running group call: both outcomes hide the progress
 * dialog, then success refreshes the call controls and recent list while failure shows a general
 * error toast.
 */
package tv.tok;

import android.widget.Toast;

import tv.tok.conference.ConferenceManager;

class ConferenceJoinListener implements ConferenceManager.AddCallback
{
	final ConferenceStarter starter;

	ConferenceJoinListener(ConferenceStarter starter)
	{
		this.starter = starter;
	}

	@Override
	public void onConferenceJoinedAfterStart()
	{
		starter.overlay.hideProgressAsync();
		starter.overlay.refreshConferenceState();
	}

	@Override
	public void onConferenceJoinError(Exception error)
	{
		starter.overlay.hideProgressAsync();
		Toast.makeText(starter.overlay.activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
	}
}
