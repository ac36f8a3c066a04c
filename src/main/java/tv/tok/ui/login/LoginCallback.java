package tv.tok.ui.login;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;

import tv.tok.AppConfig;
import tv.tok.AppSettings;
import tv.tok.R;
import tv.tok.session.UserSession;
import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * Login listener shared by plain login and post-registration login. registering chooses between
 * onEmailRegistered and a plain finish. privacyId is only forwarded.
 */
class LoginCallback implements UserSession.LoginListener {

	final EmailLoginActivity activity;
	final User user;
	final boolean registering;
	final String privacyId;

	LoginCallback(EmailLoginActivity activity, User user, boolean registering, String privacyId) {
		this.activity = activity;
		this.user = user;
		this.registering = registering;
		this.privacyId = privacyId;
	}

	@Override
	public void onLoginSuccess() {
		 // save preferences for username used when connecting directly
		SharedPreferences.Editor editor = AppConfig.getPreferences(activity).edit();
		// The address (the jid's local part) is what EmailLoginActivity prefills next time.
		editor.putString("lastLoginUsername." + AppSettings.get(activity).getUserId(), UserManager.unescapeLocalpart(user.getUsername()));
		editor.apply();

		if (registering) {
			activity.onEmailRegistered(privacyId);
		}
		else {
			// done, back to the login page
			activity.finishWithResult();
		}
	}

	@Override
	public void onLoginRejected() {
		activity.hideProgress();
		// Not cancelable, so the only way out is the close button. That button runs
		// RetryDialogListener, which resets the password field.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.TokTv_Dialog));
		builder.setTitle(R.string.toktv_login_alert_login_failure_title);
		builder.setMessage(R.string.toktv_login_alert_login_failure_msg);
		builder.setPositiveButton(R.string.toktv_close, new RetryDialogListener(this));
		builder.setCancelable(false);
		builder.show();
	}

	@Override
	public void onLoginError(Exception error) {
		activity.hideProgress();
		activity.showToast(R.string.toktv_toast_general_error);
	}
}
