package tv.tok.ui.chat;

import java.io.File;

import tv.tok.media.Downloader;

/**
 * Handles the second download. It binds the player to the file only if the view still shows the
 * same sound. On failure, the button restarts both downloads.
 */
class ChatSoundView$DownloadCallback$FileCallback implements Downloader.Callback {
    final ChatSoundView$DownloadCallback callback;

    ChatSoundView$DownloadCallback$FileCallback(ChatSoundView$DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDownloaded(File file) {
        synchronized (this.callback.view.lock) {
            if (this.callback.cacheKey.equals(this.callback.view.cacheKey)) {
                this.callback.view.showPlayer(this.callback.cacheKey, file);
            }
        }
    }

    @Override
    public void onFailed() {
        this.callback.view.showDownloadButton(this.callback.cacheKey, this.callback.url, this.callback.path);
    }
}
