/*
 * Handles the only button of the non-cancelable login-failure dialog from LoginCallback. It leaves
 * the email field as it is, clears the password, and refocuses that field with the keyboard raised
 * for another attempt.
 */
package tv.tok.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class RetryDialogListener implements android.content.DialogInterface.OnClickListener {

	final LoginCallback callback;

	RetryDialogListener(LoginCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		callback.activity.passwordField.setText("");
		callback.activity.passwordField.requestFocus();

		InputMethodManager imm = (InputMethodManager) callback.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(callback.activity.passwordField, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
