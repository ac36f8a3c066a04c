/*
 * Sends a friend request for the profile's user when the add-friend view is tapped. It shows a
 * busy dialog that the AddFriendCallback it creates later dismisses.
 */
package tv.tok.ui.vfc;

import android.view.View;

import tv.tok.BusyDialog;
import tv.tok.xmpp.TokTvClient;

class AddFriendClickListener implements View.OnClickListener {

	final VFCUserInfoActivity activity;
	final View view;

	AddFriendClickListener(VFCUserInfoActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		final BusyDialog busyDialog = new BusyDialog(activity);
		busyDialog.show();

		TokTvClient.getInstance().sendFriendRequest(activity.user,
				new AddFriendCallback(this, busyDialog));

	}
}
