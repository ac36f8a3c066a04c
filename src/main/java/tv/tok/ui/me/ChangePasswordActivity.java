/*
 * Lets the user set or change the account password by typing it twice. The done button stays
 * disabled until both fields match and hold at least six characters. Pressing it hands the first
 * field to SubmitClickListener, and its PasswordChangeCallback later closes the screen through
 * finishWithResult. Back and the ready callback close the screen as cancelled.
 */
package tv.tok.ui.me;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.session.PasswordState;
import tv.tok.session.UserSession;
import tv.tok.util.StringUtils;

public class ChangePasswordActivity extends BaseActivity {
    /**
     * Package-private so that SubmitClickListener can read the typed password.
     */
    EditText firstPassword;
    private EditText secondPassword;
    private Button doneAction;

    public ChangePasswordActivity() {
        super(R.layout.toktv_activity_change_password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (redirectIfNeeded()) {
            return;
        }

        final PasswordState passwordState = UserSession.getPasswordState();
        // A missing password state counts as an existing password, so the title offers a change
        // rather than a first setup.
        final boolean needsSetup = passwordState != null && passwordState.needsPasswordSetup();
        setToolbarTitle(needsSetup ? R.string.toktv_profile_action_password_set :
                R.string.toktv_profile_action_password_change);
        setHomeEnabled(true);
        // Whenever the base class calls this ready callback, the screen closes as cancelled
        // without submitting.
        setReadyCallback(new ReadyCallback() {
            @Override
            public void onReady() {
                finishWithResult(Activity.RESULT_CANCELED);
            }
        });

        firstPassword = findViewById(R.id.toktv_password1);
        secondPassword = findViewById(R.id.toktv_password2);
        doneAction = findViewById(R.id.toktv_action_done);
        // Starts disabled because both fields begin empty; only the watcher can enable it.
        doneAction.setEnabled(false);
        firstPassword.addTextChangedListener(new PasswordTextWatcher());
        // Both fields get the same check, since an edit in either one can make them match or
        // differ.
        secondPassword.addTextChangedListener(new PasswordTextWatcher());
        doneAction.setOnClickListener(new SubmitClickListener(this));
    }

    @Override
    public void onBackPressed() {
        finishWithResult(Activity.RESULT_CANCELED);
    }

    /**
     * Package-private so PasswordChangeCallback can close the screen with RESULT_OK after a
     * successful update.
     */
    void finishWithResult(int result) {
        setResult(result);
        finish();
    }

    private class PasswordTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            String password1 = firstPassword.getText().toString();
            String password2 = secondPassword.getText().toString();
            // The button is disabled first and re-enabled only when every rule holds: for example
            // "abc12" in both fields stays disabled at five characters, while "abc123" in both
            // enables it.
            doneAction.setEnabled(false);
            if (StringUtils.isNotEmpty(password1) && StringUtils.isNotEmpty(password2) &&
                    password1.equals(password2) && password1.length() >= 6) {
                doneAction.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }
}
