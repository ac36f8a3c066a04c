/*
 * Reports a scanned image URI to the panel's listener, with the size and orientation that
 * MediaUtils reads from it.
 */
package tv.tok.ui.chat;

import android.net.Uri;

import tv.tok.util.MediaUtils;

class ScanCompleteRunnable implements Runnable {
    final MediaScanListener listener;
    final Uri uri;

    ScanCompleteRunnable(MediaScanListener listener, Uri uri) {
        this.listener = listener;
        this.uri = uri;
    }

    @Override
    public void run() {
        // It reports nothing if the listener has been cleared or if MediaUtils returns no info.
        if (listener.panel.listener != null) {
            MediaUtils.MediaInfo info = MediaUtils.getMediaInfo(listener.panel.activity, uri);

            if (info != null) {
                listener.panel.listener.onImageChosen(uri, info.width, info.height, info.orientation);
            }
        }
    }
}
