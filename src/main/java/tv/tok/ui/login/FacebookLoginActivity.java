package tv.tok.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.session.PasswordState;
import tv.tok.session.UserSession;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.IntentLauncher;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.registrationfacebook.FacebookRegistrationResult;

/**
 * Facebook sign-in driven by loginStep: 1 Facebook login, 2 token received, 3 server registration,
 * 4 login with the returned credentials. Every failure finishes the activity, and success finishes
 * with RESULT_OK.
 */
public class FacebookLoginActivity extends BaseActivity {

	static final String logTag = AppConfig.logTag+".FacebookLoginActivity";

	private static final String[] facebookPermissions = {"public_profile", "email", "user_friends"};

	private View loaderView;

	private CallbackManager callbackManager;
	private LoginManager loginManager;

	// privacy choices returned by the privacy policy activity, passed on registration
	private String privacySetting;

	// facebook access token, passed to xmpp on registration
	private String accessToken;
	/**
	 * Package-private so FacebookLoginCallback can ignore callbacks outside step 1.
	 * onActivityResult acts on request 106 only at step 2.
	 */
	int loginStep;




	public FacebookLoginActivity() {
		super(R.layout.toktv_activity_login_facebook);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (redirectIfNeeded()) return;

		loaderView = findViewById(R.id.toktv_loader);

		accessToken = null;
		privacySetting = null;
		loginStep = 0;

		callbackManager = CallbackManager.Factory.create();
		loginManager = LoginManager.getInstance();
		// Registered before login starts, because Facebook results are delivered through
		// callbackManager in onActivityResult.
		loginManager.registerCallback(callbackManager, new FacebookLoginCallback(this));
		startFacebookLogin();
	}

	@Override
	protected void onStart() {
		super.onStart();
		TokTvClient.getInstance().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TokTvClient.getInstance().unregister(this);
	}




	/**
	 * Facebook login is started with LoginManager
	 * onSuccess is implemented after a successful FB login
	 * onCancel is implemented if the login is cancelled
	 * onError is implemented if an error occurs
	 */
	private void startFacebookLogin() {
		AppConfig.log(logTag, "Performing doFacebookSignUpStep1");

		// first ensure that we are at login step one
		loginStep = 1;

		try {
			// Any current Facebook session is dropped first, so the login below starts with no
			// token. Failures here are ignored.
			if (AccessToken.getCurrentAccessToken()!=null) {
				LoginManager.getInstance().logOut();
			}
		}
		catch(Exception ex) {
			// ignore
		}

		List<String> permissionNeeds = new ArrayList<>();
		Collections.addAll(permissionNeeds, facebookPermissions);
		loginManager.logInWithReadPermissions(this, permissionNeeds);
	}





	final void onAccessTokenReceived(String accessToken) {
		AppConfig.log(logTag, "Performing doFacebookSignUpStep2");
		// The loader stays visible until the privacy result arrives or registration starts.
		showLoader();

		// store the value of access token as it will be needed in the registration call afterwards
		loginStep = 2;
		this.accessToken = accessToken;

		boolean isPrivacyPolicy = getResources().getBoolean(R.bool.toktv_privacy_policy);
		if (isPrivacyPolicy) {
			// if we need to support privacy policy, then we first start an activity to ask for privacy choices
			Intent intent = new Intent(this, PrivacyPolicyLoginActivity.class);
			IntentLauncher.startActivityForResult(this, intent, 106);

		}
		else {
			// if we don't need privacy policy, the registration step is started.
			registerWithFacebook();
		}
	}





	private void registerWithFacebook() {
		AppConfig.log(logTag, "Performing doFacebookSignUpStep3");

		loginStep = 3;
		showLoader();

		// register the facebook user to obtain its jid
		// if failed then show error and exit
		TokTvClient.getInstance().registerFacebook(
				accessToken,
				privacySetting,
				new TokTvClient.RequestCallback<FacebookRegistrationResult, Exception>() {

					@Override
					public void onSuccess(final FacebookRegistrationResult result) {
						try {
							User user = UserManager.getUser(FacebookLoginActivity.this, result.getJid());
							String token = result.getRegistrationId();

							TokTvAnalyticsHelper.trackEvent(AppConfig.appContext, "User", "Authentication", "Facebook", 1L);
							// The registration id is used as the password. privacySetting is null
							// when no policy was shown.
							loginAfterRegistration(user, token, privacySetting);
						}
						catch (Exception ex) {
							Log.e(logTag, "unable to handle success facebook registration response", ex);
							onError(new Exception("unable to handle success facebook registration response", ex));
							finish();
						}
					}

					@Override
					public void onError(final Exception error) { // NOPMD
						hideLoader();

						TokTvAnalyticsHelper.trackEvent(AppConfig.appContext, "User", "Authentication", "Facebook", 0L);

						Log.e(logTag, "unable to register with facebook", error);
						showToast(R.string.toktv_toast_general_error);
						finish();
					}
				});
	}


	/**
	 * Any outcome other than success shows the general error and finishes.
	 */
	private void loginAfterRegistration(final User user, final String token, final String privacyId) {
		AppConfig.log(logTag, "Performing doFacebookSignUpStep4");

		loginStep = 4;
		showLoader();

		// try to login
		PasswordState user_state = new PasswordState(
				user.getJid(),
				token,
				null,
				true,
				false);

		// login
		UserSession.login(this, user_state, new UserSession.LoginListener() {

			@Override
			public void onLoginSuccess() {
				onRegistrationCompleted(privacyId);
			}

			@Override
			public void onLoginRejected() {
				Log.e(logTag, "login error: server said wrong credentials, but this is odd since the server " +
						"itself returned this credentials after a facebook registration process...");
				hideLoader();
				showToast(R.string.toktv_toast_general_error);
				finish();
			}

			@Override
			public void onLoginError(Exception error) {
				hideLoader();
				showToast(R.string.toktv_toast_general_error);
				finish();
			}
		});
	}


	/**
	 * privacyId is the privacy choice string. Logging it is fire-and-forget, and the activity
	 * finishes right away.
	 */
	private void onRegistrationCompleted(String privacyId) {
		AppConfig.log(logTag, "Performing onRegistrationCompleted");

		if (privacyId != null) {
			TokTvClient.getInstance().logEmailRegistration(privacyId, new TokTvClient.RequestCallback<Void, Exception>() {

				@Override
				public void onSuccess(final Void result) {
					// no need
				}

				@Override
				public void onError(final Exception error) { // NOPMD
					Log.e(logTag, "unable to log email registration", error);
				}
			});
		}
		// done
		hideLoader();
		setResult(Activity.RESULT_OK);
		finish();
	}



	private void showLoader() {
		loaderView.setVisibility(View.VISIBLE);
	}

	final void hideLoader() {
		loaderView.setVisibility(View.INVISIBLE);
	}

	void showToast(final int message) {
		try {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} catch(Throwable th) {
			// ignore
		}
	}

	// gives the facebook callback access to the main thread handler
	static Handler getMainHandler() {
		return mainHandler;
	}


	@Override
	public void onBackPressed() {
		// Window closing is prohibited, so this method is left blank.
	}





	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Hidden on every result. Later steps show it again as needed.
		hideLoader();

		// Facebook results are consumed first; only results it does not handle reach the switch.
		if (callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data)) {
			return;
		}

		switch(requestCode) {
		case 106:
			// Privacy results arriving outside step 2 are stale and ignored.
			if (loginStep!=2) {
				break;
			}

			if (resultCode == Activity.RESULT_OK) {
				this.privacySetting = data.getStringExtra("privacy") ;
				// Posted, so registration runs after onActivityResult returns.
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						registerWithFacebook();
					}
				});
			}
			else {
				// user did not accept the privacy policy
				finish();
			}
			break;
		default:
			break;
		}
	}
}
