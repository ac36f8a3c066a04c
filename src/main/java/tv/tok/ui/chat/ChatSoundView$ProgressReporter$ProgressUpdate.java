package tv.tok.ui.chat;

/**
 * Runs on the UI thread. The value is dropped if the view now shows a different sound than the
 * reporter's.
 */
class ChatSoundView$ProgressReporter$ProgressUpdate implements Runnable {
    final ChatSoundView$ProgressReporter reporter;
    final int progress;

    ChatSoundView$ProgressReporter$ProgressUpdate(ChatSoundView$ProgressReporter reporter, int progress) {
        this.reporter = reporter;
        this.progress = progress;
    }

    @Override
    public void run() {
        synchronized (reporter.view.lock) {
            if (reporter.cacheKey.equals(reporter.view.cacheKey)) {
                reporter.view.progressBar.setProgress(progress);
            }
        }
    }
}
