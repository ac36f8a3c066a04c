package tv.tok.ui.vfc;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Hands a scanned camera photo back to the attachment panel on the UI thread.
 */
class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

    final AttachmentPanel panel;

    MediaScanListener(AttachmentPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (uri != null) {
            panel.post(new ScanResultRunnable(this, uri));
        }
    }
}
