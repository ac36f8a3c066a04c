/*
 * Receives the Facebook LoginManager result for FacebookLoginActivity, and acts on success only
 * while the activity's loginStep is 1. Success is handed on through LoginSuccessRunnable on the
 * main handler. A declined public_profile or email permission, an error, or a cancel finishes the
 * activity instead, and only the error path shows a toast.
 */
package tv.tok.ui.login;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.Set;

import tv.tok.R;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {

	final FacebookLoginActivity activity;

	FacebookLoginCallback(final FacebookLoginActivity activity) {
		this.activity = activity;
	}


	@Override
	public void onSuccess(LoginResult result) {
		if (activity.loginStep == 1) {
			// Actually, if the user denies some of permissions,
			// it will still trigger onSuccess callback, with the recently denied permissions.
			Set<String> declinedPermissions = result.getRecentlyDeniedPermissions();
			// Declining only user_friends still proceeds; the check applies to permissions just
			// denied in this login.
			if (declinedPermissions!=null && declinedPermissions.size()>0) {
				if (declinedPermissions.contains("public_profile") || declinedPermissions.contains("email")) {
					// report error and exit
					activity.hideLoader();
					activity.finish();
					return;
				}
			}

			// Posted rather than run directly, so onAccessTokenReceived runs from the main
			// handler's queue.
			FacebookLoginActivity.getMainHandler().post(new LoginSuccessRunnable(this, result));
		}
	}

	@Override
	public void onError(FacebookException ex) {
		Log.w(FacebookLoginActivity.logTag, "facebook login error", ex);
		activity.hideLoader();
		activity.finish();
		activity.showToast(R.string.toktv_toast_general_error);
	}

	@Override
	public void onCancel() {
		activity.hideLoader();
		activity.finish();
	}
}
