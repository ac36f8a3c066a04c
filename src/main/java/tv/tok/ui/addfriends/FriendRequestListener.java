/*
 * Handles the confirm button of the friend-request dialog: shows progress and asks the client to
 * find the user by email, passing itself to UserFoundCallback, which continues the request.
 */
package tv.tok.ui.addfriends;

import android.content.DialogInterface;

import tv.tok.xmpp.TokTvClient;

class FriendRequestListener implements DialogInterface.OnClickListener {

    final AddFriendsActivity activity;
    final String email;

    FriendRequestListener(AddFriendsActivity activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.showProgress();
        TokTvClient.getInstance().findUser(email, new UserFoundCallback(this));
    }

}
