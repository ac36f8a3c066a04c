/*
 * Receives the result of looking up a user by email. With a username present, it gets the local
 * user, stores the name and email from the result in its profile, and sends a friend request
 * handled by RequestSentCallback; otherwise it reports an error.
 */
package tv.tok.ui.addfriends;

import android.widget.Toast;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.model.UserSearchResult;

class UserFoundCallback implements TokTvClient.RequestCallback<UserSearchResult, Exception> {

    final FriendRequestListener listener;

    UserFoundCallback(FriendRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(UserSearchResult result) {

        // skip empty/null usernames
        if (StringUtils.isEmpty(result.getUsername())) {
            // An empty username is handled like a failed lookup: progress is hidden and a general
            // error toast is shown.
            onError(new Exception("empty/null username"));
            return;
        }

        // create user object from search result
        User user = UserManager.getUser(listener.activity, result.getUsername());
        UserManager.updateProfile(listener.activity, user.getJid(), result.getName(), result.getEmail(), null);

        // send friend request to user
        TokTvClient.getInstance().sendFriendRequest(user, new RequestSentCallback(this));
    }

    @Override
    public void onError(Exception e) {
        listener.activity.hideProgress();
        Toast.makeText(AppConfig.appContext, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
    }

}
