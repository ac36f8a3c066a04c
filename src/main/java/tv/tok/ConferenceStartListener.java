/*
 * Handles the result of starting a new conference: both outcomes hide the progress dialog; joining
 * refreshes the conference state, which may open the panel, while an error shows a general error
 * toast.
 */
package tv.tok;

import android.widget.Toast;

import tv.tok.conference.ConferenceManager;

class ConferenceStartListener implements ConferenceManager.CallCallback
{
	final ConferenceStarter starter;

	ConferenceStartListener(ConferenceStarter starter)
	{
		this.starter = starter;
	}

	@Override
	public void onConferenceJoined()
	{
		starter.overlay.hideProgressAsync();
		starter.overlay.refreshConferenceState();
	}

	@Override
	public void onConferenceError(Exception error)
	{
		starter.overlay.hideProgressAsync();
		Toast.makeText(starter.overlay.activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
	}
}
