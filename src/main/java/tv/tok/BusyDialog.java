package tv.tok;

import android.app.ProgressDialog;
import android.content.Context;

@SuppressWarnings("deprecation")
public class BusyDialog extends ProgressDialog {
    public BusyDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
