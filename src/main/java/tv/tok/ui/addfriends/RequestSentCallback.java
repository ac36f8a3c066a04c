/*
 * Finishes a friend request once it has been sent, reaching the activity through UserFoundCallback
 * and its FriendRequestListener. Success hides progress, shows a toast and drops the invited user
 * from the activity's server matches before refreshing the adapter. Failure hides progress and
 * shows a general error toast.
 */
package tv.tok.ui.addfriends;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.search.ContactSearcher;
import tv.tok.xmpp.TokTvClient;

class RequestSentCallback implements TokTvClient.RequestCallback<Void, Exception> {

    final UserFoundCallback userFound;

    RequestSentCallback(UserFoundCallback userFound) {
        this.userFound = userFound;
    }

    @Override
    public void onSuccess(Void aVoid) {

        // notify user
        userFound.listener.activity.hideProgress();
        Toast.makeText(userFound.listener.activity, R.string.toktv_addfriends_inviteuser_requestsent, Toast.LENGTH_LONG).show();

        // remove the newly invited contact from most recent match list
        List<ContactSearcher.UserItem> filteredMatchedContacts = new ArrayList<>();
        // Matches are compared by email with the address from the dialog; if none remain, or there
        // were none, an empty array is stored rather than null.
        if (userFound.listener.activity.matchedContacts != null) {
            for (ContactSearcher.UserItem contact : userFound.listener.activity.matchedContacts) {
                if (!userFound.listener.email.equals(contact.getEmail())) {
                    filteredMatchedContacts.add(contact);
                }
            }
        }
        userFound.listener.activity.matchedContacts = filteredMatchedContacts.toArray(new ContactSearcher.UserItem[filteredMatchedContacts.size()]);

        // update adapter with new list
        userFound.listener.activity.contactsAdapter.update(userFound.listener.activity.matchedContacts, userFound.listener.activity.contactsCursor, userFound.listener.activity.query);
    }

    @Override
    public void onError(Exception e) {
        // show error
        userFound.listener.activity.hideProgress();
        // The toast uses the application context from AppConfig rather than the activity.
        Toast.makeText(AppConfig.appContext, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
    }
}
