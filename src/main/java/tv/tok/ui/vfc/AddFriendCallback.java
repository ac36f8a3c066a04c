/*
 * Reports the result of a friend request started by AddFriendClickListener. Both outcomes dismiss
 * the busy dialog that the listener showed and toast a message. Success also hides the add-friend
 * view, so it can't be tapped again.
 */
package tv.tok.ui.vfc;

import android.view.View;
import android.widget.Toast;

import tv.tok.BusyDialog;
import tv.tok.R;
import tv.tok.xmpp.TokTvClient;

class AddFriendCallback implements TokTvClient.RequestCallback<Void, Exception> {
	final BusyDialog busyDialog;
	final AddFriendClickListener listener;

	AddFriendCallback(AddFriendClickListener listener,
			final BusyDialog busyDialog) {
		this.listener = listener;
		this.busyDialog = busyDialog;
	}

	@Override
	public void onSuccess(Void value) {
		// The dialog is dismissed only while its activity is not finishing.
		if (!listener.activity.isFinishing()) {
			busyDialog.dismiss();
		}
		listener.view.setVisibility(View.GONE);

		Toast.makeText(listener.activity, R.string.toktv_addfriends_inviteuser_requestsent,
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onError(Exception value) {
		if (!listener.activity.isFinishing()) {
			busyDialog.dismiss();
		}
		Toast.makeText(listener.activity, R.string.toktv_toast_general_error,
				Toast.LENGTH_LONG).show();
	}
}
