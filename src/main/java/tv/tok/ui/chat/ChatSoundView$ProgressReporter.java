package tv.tok.ui.chat;

import tv.tok.progress.ProgressListener;

/**
 * Posts each progress value to the UI thread, tagged with the key of the download that produced
 * it.
 */
class ChatSoundView$ProgressReporter extends ProgressListener {
    final ChatSoundView view;
    final String cacheKey;

    ChatSoundView$ProgressReporter(ChatSoundView view, String cacheKey) {
        super();
        this.view = view;
        this.cacheKey = cacheKey;
    }

    @Override
    protected void onProgress(int progress) {
        view.post(new ChatSoundView$ProgressReporter$ProgressUpdate(this, progress));
    }
}
