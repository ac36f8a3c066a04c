/*
 * Click handler for the send button while a picture is attached. It starts a SendPictureTask on a
 * new thread and at once returns the activity's editor to text mode.
 */
package tv.tok.ui.vfc;

import android.net.Uri;
import android.view.View;

class SendPictureClickListener implements View.OnClickListener {

    final VFCActivity activity;
    final Uri uri;
    final int width;
    final int height;
    final int orientation;

    /**
     * The constructor takes orientation before width and height, unlike the field order; callers
     * pass arguments in this order.
     */
    SendPictureClickListener(final VFCActivity activity, final Uri uri, final int orientation, final int width, final int height) {
        this.activity = activity;
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    @Override
    public void onClick(final View view) {
        // The upload runs off the UI thread, and the reset right after it does not wait for the
        // send to finish.
        new Thread(new SendPictureTask(this)).start();

        activity.resetPictureAttachment();
    }
}
