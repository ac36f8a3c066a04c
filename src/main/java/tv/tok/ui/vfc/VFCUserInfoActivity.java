/*
 * Shows a user's profile for the jid extra, with avatar, display name and an add-friend button
 * that is offered only when there is no friend relationship. A missing or invalid jid ends with an
 * error toast and finish. UserManager.fetch is called after the views are bound to the user. A tap
 * is handled by AddFriendClickListener, which reads user from this activity.
 */
package tv.tok.ui.vfc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.StringUtils;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;

public class VFCUserInfoActivity extends BaseActivity {

	/**
	 * Package-private so AddFriendClickListener can read it. It is set in onCreate before the
	 * button is wired.
	 */
	User user;

	public VFCUserInfoActivity() {
		super(R.layout.toktv_activity_vfc_user_info);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (redirectIfNeeded())
			return;

		Intent intent = getIntent();

		String jid = intent.getStringExtra("jid");

		if (StringUtils.isEmpty(jid)) {
			Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		try {
			user = UserManager.getUser(this, jid);
		} catch (InvalidJidException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		setHomeEnabled(true);
		setToolbarTitle(StringUtils.nullToEmpty(getString(R.string.toktv_vfc_user_info_title)));
		AvatarView avatar = findViewById(R.id.toktv_user_info_picture);
		avatar.setUser(user);
		final UserDisplayNameView name = findViewById(R.id.toktv_vfc_user_info_name);
		name.setUser(user);
		UserManager.fetch(this, user);

		View addFriends = findViewById(R.id.toktv_user_info_add_as_friend);
		addFriends.setOnClickListener(new AddFriendClickListener(this, addFriends));

		// Visibility is set once, from the status at creation; this code does not update it after
		// fetch. A successful request hides the view through AddFriendCallback.
		switch (user.getFriendStatus()) {
		case NONE:
			addFriends.setVisibility(View.VISIBLE);
			break;
		default:
			addFriends.setVisibility(View.GONE);
			break;
		}
		
		TokTvAnalyticsHelper.trackScreenView(this, "VFC - User Profile");
    }
}
