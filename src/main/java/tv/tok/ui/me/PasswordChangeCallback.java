/*
 * Receives the result of the password update started by SubmitClickListener: success hides the
 * progress indicator and closes the screen with RESULT_OK, while an error hides it, shows a
 * general error toast and leaves the screen open for another try.
 */
package tv.tok.ui.me;

import android.app.Activity;
import android.widget.Toast;

import tv.tok.R;
import tv.tok.session.UserSession;

class PasswordChangeCallback implements UserSession.ResultListener {
    final SubmitClickListener submitListener;

    PasswordChangeCallback(SubmitClickListener submitListener) {
        this.submitListener = submitListener;
    }

    @Override
    public void onSuccess() {
        submitListener.activity.hideProgress();
        submitListener.activity.finishWithResult(Activity.RESULT_OK);
    }

    @Override
    public void onError(Exception e) {
        submitListener.activity.hideProgress();
        Toast.makeText(submitListener.activity, R.string.toktv_toast_general_error, Toast.LENGTH_SHORT).show();
    }
}
