/*
 * Posted by FacebookLoginCallback and passes the Facebook access token string to
 * onAccessTokenReceived, which moves loginStep to 2 and either opens the privacy policy or starts
 * registration.
 */
package tv.tok.ui.login;

import com.facebook.login.LoginResult;

class LoginSuccessRunnable implements Runnable {

	final FacebookLoginCallback callback;
	final LoginResult result;

	LoginSuccessRunnable(FacebookLoginCallback callback, LoginResult result) {
		this.callback = callback;
		this.result = result;
	}

	@Override
	public void run() {
		callback.activity.onAccessTokenReceived(result.getAccessToken().getToken());
	}
}
