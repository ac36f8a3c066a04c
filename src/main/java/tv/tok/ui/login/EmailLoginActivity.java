/*
 * Signs a user in or registers them with an email address on one screen. The email field is
 * prefilled from the last address saved by LoginCallback. Register calls
 * TokTvClient.registerEmail. On success the returned registration id becomes the password for
 * UserSession.login, sometimes after a PrivacyPolicyLoginActivity round trip. On an isConflict
 * error the screen reveals the password field instead. Login sends the typed password to the same
 * login path. LoginCallback then calls back into onEmailRegistered or finishWithResult, which both
 * end the activity with RESULT_OK.
 */
package tv.tok.ui.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import tv.tok.AppConfig;
import tv.tok.AppSettings;
import tv.tok.BaseActivity;
import tv.tok.BusyDialog;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.session.PasswordState;
import tv.tok.session.UserSession;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.DialogUtils;
import tv.tok.util.IntentLauncher;
import tv.tok.util.StringUtils;
import tv.tok.view.anim.Animator2;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.registrationemail.EmailRegistrationResult;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;

public class EmailLoginActivity extends BaseActivity {

	private static final String logTag = AppConfig.logTag+".EmailLoginActivity";

	private EditText emailField;
	/**
	 * Package-private because RetryDialogListener clears and refocuses this field after a rejected
	 * login.
	 */
	EditText passwordField;
	private View forgotPasswordButton;
	private View registerButton;
	private View loginButton;



	/**
	 * One BusyDialog is created lazily and reused, so showProgress and hideProgress always act on
	 * the same instance.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Holds the registration result while PrivacyPolicyLoginActivity is open; it is read back only
	 * in onActivityResult for request code 106.
	 */
	private User pendingUser;
	private String pendingToken;


	public EmailLoginActivity() {
		super(R.layout.toktv_activity_login_email);
	}


	/**
	 * Switches the screen from registration to password entry: register fades out while the
	 * password field, forgot-password and login buttons fade in.
	 */
	private void showLoginForm() {
		FadeOut.of(registerButton).start();

		// Focus and the soft keyboard are requested in the finish callback, so they happen once
		// the field's fade-in ends; the completed flag is not checked.
		FadeIn.create(passwordField, null, new Animator2.OnAnimationFinished() {
			@Override
			public void onFinished(Animator2 animator, boolean completed) {
				passwordField.requestFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}).start();

		FadeIn.of(forgotPasswordButton).start();
		FadeIn.of(loginButton).start();
	}


	private void onRegisterClicked() {
		// check if the entered email address is valid
		// Lowercased with Locale.US before validation, as UserManager and TokTvClient lowercase
		// addresses, so an I never becomes a dotless ı. Login does the same, so both paths send
		// the same form of the address.
		String email = emailField.getText().toString().toLowerCase(Locale.US);
		if (!StringUtils.isValidEmail(email)) {
			showToast(R.string.toktv_login_toast_invalid_email);
			return;
		}

		registerEmail(email);
	}


	private void onLoginClicked() {
		// check if the entered email address is valid
		String email = emailField.getText().toString().toLowerCase(Locale.US);
		// The password is neither trimmed nor lowercased, unlike the email.
		String password = passwordField.getText().toString();

		if (!StringUtils.isValidEmail(email)) {
			Toast.makeText(this, R.string.toktv_login_toast_invalid_email, Toast.LENGTH_SHORT).show();
			return;
		}

		if (!StringUtils.isValidPassword(password)) {
			Toast.makeText(this, R.string.toktv_login_toast_missing_password, Toast.LENGTH_SHORT).show();
			return;
		}
		// Keyboard is hidden before the progress dialog appears, using the content view's window
		// token.
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
		}
		User user = UserManager.getUserByEmail(this, email);
		// False marks this as a plain login, so on success LoginCallback goes straight to
		// finishWithResult; no privacy id is forwarded.
		loginUser(user, password, false, null);
	}


	private void onForgotPasswordClicked() {
		// only if an email address was entered
		String email = emailField.getText().toString();
		// Only emptiness is checked here, and the address is used as typed, without the validation
		// or lowercasing of the other two buttons.
		if (!StringUtils.isEmpty(email)) {
			showProgress();
			// The progress dialog shown before the request is hidden in both callbacks before the
			// result dialog appears.
			TokTvClient.getInstance().requestPasswordReset(UserManager.getUserByEmail(this, email), new TokTvClient.RequestCallback<Void, Exception>() {
				@Override
				public void onSuccess(Void result) {
                    hideProgress();
					DialogUtils.createAlertDialog(EmailLoginActivity.this, R.string.toktv_login_alert_password_reset_title, R.string.toktv_login_alert_password_reset_success).show();
				}
				@Override
				public void onError(Exception error) {
                    hideProgress();
					DialogUtils.createAlertDialog(EmailLoginActivity.this, R.string.toktv_login_alert_password_reset_title, R.string.toktv_login_alert_password_reset_failure).show();
				}
			});

			// Tracked when the request is sent, whatever its outcome.
			TokTvAnalyticsHelper.trackEvent(this, "User", "Recover Password", null, null);
		}
	}


	public void showProgress() {
		// Nothing is shown once the activity is finishing; any failure while creating or showing
		// the dialog is swallowed.
		if (!isFinishing()){
			try {
				if (progressDialog == null){
					progressDialog = new BusyDialog(this);
				}
				// The isShowing guard makes repeated calls harmless; registerEmail and then
				// loginUser both call this while one dialog stays up.
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			} catch(Throwable thr){
				// ignore
			}
		}
	}


	public final void hideProgress() {
		try {
			// Safe to call when no dialog was ever created or it is already dismissed.
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		} catch(Throwable th) {
			// ignore
		}
	}


	void showToast(final int message) {
		try {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} catch(Throwable th) {
			// ignore
		}
	}


	private void registerEmail(final String email) {
		showProgress();
		// The success path never hides progress itself; the dialog stays up through the privacy
		// policy screen and login until LoginCallback or onActivityResult hides it.
		TokTvClient.getInstance().registerEmail(email, null, null, new TokTvClient.RequestCallback<EmailRegistrationResult, RegistrationEmailException>() {

			@Override
			public void onSuccess(EmailRegistrationResult result) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
				}
				try {
					User user = UserManager.getUser(EmailLoginActivity.this, result.getJid());
					String token = result.getRegistrationId();

					TokTvAnalyticsHelper.trackEvent(EmailLoginActivity.this, "User", "Registration", "Email", 1L);

					// A resource flag chooses between the privacy policy detour and logging in
					// immediately with the new credentials.
					boolean isPrivacyPolicy = getResources().getBoolean(R.bool.toktv_privacy_policy);
					if (isPrivacyPolicy) {
						pendingUser = user;
						pendingToken = token;

						Intent intent = new Intent(EmailLoginActivity.this, PrivacyPolicyLoginActivity.class);
						// The request code must match the case in onActivityResult, which resumes
						// login with pendingUser and pendingToken.
						IntentLauncher.startActivityForResult(EmailLoginActivity.this, intent, 106);

					} else {
						// The registration id stands in as the password, and true makes
						// LoginCallback call onEmailRegistered on success.
						loginUser(user, token, true, null);
					}
				}
				catch (Exception ex) {
					Log.e(logTag, "unable to handle success email registration response", ex);
					// Any failure while handling the response is rerouted into onError, so
					// progress is hidden and an error toast is shown.
					onError(new RegistrationEmailException("unable to handle success email registration response", ex));
				}
			}

			@Override
			public void onError(RegistrationEmailException error) {
				hideProgress();
				// A conflict toasts and reveals the password form, so the user can log in with the
				// address they typed.
				if (error != null && error.isConflict()) {
					showToast(R.string.toktv_login_alert_registration_msg_conflict);
					showLoginForm();
				}
				else {
					Log.e(logTag, "unable to register with email", error);

					TokTvAnalyticsHelper.trackEvent(EmailLoginActivity.this, "User", "Registration", "Email", 0L);
					showToast(R.string.toktv_toast_general_error);
				}
			}
		});
	}


	/**
	 * Also called with the registration token as password after registering. justRegistered goes
	 * into both the PasswordState and the LoginCallback, whose flag decides how success is
	 * finished.
	 */
	private void loginUser(User user, String password, boolean justRegistered, String privacyId) {
		showProgress();
		// try to login
		PasswordState user_state = new PasswordState(
				user.getJid(),
				password,
				null,
				justRegistered,
				true);
		UserSession.login(this, user_state, new LoginCallback(this, user, justRegistered, privacyId));
	}



	/**
	 * The privacy choices are logged fire-and-forget: the activity finishes without waiting for
	 * the callback, and failures are only logged.
	 */
	final void onEmailRegistered(String privacyId) {

		if (privacyId != null) {
			TokTvClient.getInstance().logEmailRegistration(privacyId, new TokTvClient.RequestCallback<Void, Exception>() {

				@Override
				public void onSuccess(Void result) {
					// do nothing
				}
				@Override
				public void onError(Exception error) {
					Log.e(logTag, "unable to log email registration", error);
				}
			});
		}

		finishWithResult();
	}


	/**
	 * Reached from LoginCallback on every successful login and from onEmailRegistered after
	 * registering.
	 */
	final void finishWithResult() {
		hideProgress();
		setResult(Activity.RESULT_OK);
		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When redirectIfNeeded returns true, no views are bound and no listeners are attached.
		if (redirectIfNeeded()) return;

		setHomeEnabled(true);

		setToolbarTitle(R.string.toktv_login_title_email);

		forgotPasswordButton = findViewById(R.id.toktv_forgot_password);
		registerButton = findViewById(R.id.toktv_action_register);
		loginButton = findViewById(R.id.toktv_action_login);

		emailField = findViewById(R.id.toktv_email);
		passwordField = findViewById(R.id.toktv_password);

		// set default last login values
		String lastLoginUsername = AppConfig.getPreferences(this).getString("lastLoginUsername." + AppSettings.get(this).getUserId(), null);
		// The key matches the one LoginCallback writes on success, scoped by AppSettings user id,
		// so each user id gets its own remembered address.
		if (!StringUtils.isEmpty(lastLoginUsername)) {
			emailField.setText(lastLoginUsername);
		}

		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRegisterClicked();
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onLoginClicked();
			}
		});

		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onForgotPasswordClicked();
			}
		});
	}




	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 106:
			// Both pending values are set only in the privacy branch of registerEmail, so a stray
			// 106 result without them falls to the else branch.
			if (resultCode == Activity.RESULT_OK && pendingUser != null && pendingToken != null) {
				// The extra comes from PrivacyPolicyLoginActivity.acceptPolicy; for example
				// sharing checked and marketing unchecked gives "none|sharing".
				String privacyId = data.getStringExtra("privacy") ;
				loginUser(pendingUser, pendingToken, true, privacyId);

			}
			else {
				// user did not accept the privacy policy
				hideProgress();
			}
			break;
		}
	}

}
