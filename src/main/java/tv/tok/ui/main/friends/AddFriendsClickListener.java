/*
 * Opens the add-friends screen when its view is clicked, taking the activity from the task's
 * fragment at click time and doing nothing once the fragment has no activity.
 */
package tv.tok.ui.main.friends;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import tv.tok.ui.addfriends.AddFriendsActivity;
import tv.tok.util.IntentLauncher;

class AddFriendsClickListener implements View.OnClickListener {
    final FabSetupTask task;
    AddFriendsClickListener(FabSetupTask t) {
        task = t;
    }
    @Override
    public void onClick(View v) {
        FragmentActivity activity = task.fragment.getActivity();
        if (activity != null) {
            IntentLauncher.launch(activity, new Intent(activity, AddFriendsActivity.class));
        }
    }
}
