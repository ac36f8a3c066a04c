/*
 * Holds one progress value and applies it to the picture cell's progress bar when run.
 */
package tv.tok.ui.chat;

class ProgressUpdater implements Runnable {

    final ProgressCallback callback;
    final int progress;

    ProgressUpdater(ProgressCallback callback, int progress) {
        this.callback = callback;
        this.progress = progress;
    }

    @Override
    public void run() {
        callback.picture.progressBar.setProgress(progress);
    }
}
