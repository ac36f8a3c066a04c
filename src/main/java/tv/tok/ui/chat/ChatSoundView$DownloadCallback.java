package tv.tok.ui.chat;

import android.graphics.BitmapFactory;

import java.io.File;

import tv.tok.media.Downloader;
import tv.tok.progress.ProgressListener;

/**
 * Handles the first download. It decodes the file as the sound icon, then fetches path, reporting
 * into the 33-100 range of the same listener. Either failure shows the download button.
 */
class ChatSoundView$DownloadCallback implements Downloader.Callback {
    final ChatSoundView view;
    final String cacheKey;
    final String path;
    final String url;
    final ProgressListener progress;

    ChatSoundView$DownloadCallback(ChatSoundView view, String cacheKey, String path, String url, ProgressListener progress) {
        this.view = view;
        this.cacheKey = cacheKey;
        this.path = path;
        this.url = url;
        this.progress = progress;
    }

    @Override
    public void onDownloaded(File file) {
        synchronized (view.lock) {
            if (cacheKey.equals(view.cacheKey)) {
                // decodeFile returns null for an undecodable file, which leaves the icon empty.
                view.soundIcon.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));

                Downloader.download(view.getContext(), path, new ChatSoundView$DownloadCallback$FileCallback(this), progress.mapRange(33, 100));
            }
        }
    }

    @Override
    public void onFailed() {
        view.showDownloadButton(cacheKey, url, path);
    }
}
