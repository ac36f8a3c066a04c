package tv.tok.util;

import android.app.AlertDialog;
import android.content.Context;

public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * A dialog with a title, a message and an OK button that dismisses it. Not shown yet.
     */
    public static AlertDialog createAlertDialog(Context context, int titleResId, int messageResId) {
        return new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
