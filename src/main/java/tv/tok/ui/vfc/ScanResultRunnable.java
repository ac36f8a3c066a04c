/*
 * Reports an image found by the media scan to the panel reached through MediaScanListener, after
 * reading its orientation and size. Nothing is reported if the panel has no listener or MediaUtils
 * returns no info.
 */
package tv.tok.ui.vfc;

import android.net.Uri;

import tv.tok.util.MediaUtils;

/**
 * 图片扫描结果设置返回，回调listener。
 */
class ScanResultRunnable implements Runnable {

    final MediaScanListener scanListener;
    final Uri uri;

    ScanResultRunnable(MediaScanListener scanListener, Uri uri) {
        this.scanListener = scanListener;
        this.uri = uri;
    }

    @Override
    public void run() {
        if (this.scanListener.panel.listener != null) {
            MediaUtils.MediaInfo mi = MediaUtils.getMediaInfo(scanListener.panel.activity, this.uri);
            if (mi != null) {
                this.scanListener.panel.listener.onImageSelected(this.uri, mi.orientation, mi.width, mi.height);
            }
        }
    }
}
