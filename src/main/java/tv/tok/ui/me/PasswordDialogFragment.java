/*
 * Shows a password prompt built on AlertDialog and passes a valid entry to a listener supplied by
 * the caller. The title depends on UserSession's password state. The OK handler reads the inflated
 * field, checks it with StringUtils.isValidPassword and calls the listener, while Cancel only
 * closes the dialog. setListener must be called before OK is pressed, or the entry is dropped.
 */
package tv.tok.ui.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import tv.tok.R;
import tv.tok.util.StringUtils;
import tv.tok.session.PasswordState;
import tv.tok.session.UserSession;

public class PasswordDialogFragment extends DialogFragment {

    public interface OnPasswordEnteredListener {
        void onPasswordEntered(String password);
    }

    /**
     * Held only in this instance field, not in the fragment arguments; if it is null when OK is
     * pressed, the entry is ignored.
     */
    private OnPasswordEnteredListener listener;
    private EditText passwordField;

    public static PasswordDialogFragment newInstance() {
        return new PasswordDialogFragment();
    }

    public void setListener(OnPasswordEnteredListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                R.style.TokTv_Dialog));
        PasswordState passState = UserSession.getPasswordState();
        // A null state counts as having no password yet, so the title offers to set one; otherwise
        // it offers to change it.
        if (passState == null || passState.needsPasswordSetup()) {
            builder.setTitle(R.string.toktv_profile_action_password_set);
        } else {
            builder.setTitle(R.string.toktv_profile_action_password_change);
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // AlertDialog closes on any button press, so each early return here discards the
                // entry along with the dialog.
                if (listener == null)
                    return;
                String password = passwordField.getText().toString();
                if (!StringUtils.isValidPassword(password))
                    return;
                listener.onPasswordEntered(password);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.toktv_dialog_password_check, null);
        // setImportantForAutofill exists from API 26; this flag keeps the whole inflated layout,
        // the password field included, out of autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // Assigned before create() returns, and clicks can only happen once the dialog is shown,
        // so the OK handler finds it set.
        passwordField = v.findViewById(R.id.password_field);
        builder.setView(v);

        return builder.create();
    }
}
