/*
 * Sends the first password field to UserSession.updatePassword when done is pressed, showing
 * progress until PasswordChangeCallback hides it; the second field is not read, because the
 * watcher already required both to match.
 */
package tv.tok.ui.me;

import android.view.View;

import tv.tok.session.UserSession;

class SubmitClickListener implements View.OnClickListener {
    final ChangePasswordActivity activity;

    SubmitClickListener(ChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showProgress();
        String password = activity.firstPassword.getText().toString();
        UserSession.updatePassword(activity, password, false, true, new PasswordChangeCallback(this));
    }
}
