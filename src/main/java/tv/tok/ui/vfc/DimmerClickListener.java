package tv.tok.ui.vfc;

import android.view.View;

/**
 * A tap on the dimmed area closes the attachment panel.
 */
class DimmerClickListener implements View.OnClickListener {

    final AttachmentPermissionCallback callback;

    DimmerClickListener(AttachmentPermissionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        callback.activity.closeAttachments();
    }
}
