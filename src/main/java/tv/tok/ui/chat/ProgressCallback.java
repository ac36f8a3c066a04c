package tv.tok.ui.chat;

import tv.tok.progress.ProgressListener;

/**
 * Moves transfer progress of a picture message onto its cell's progress bar, on the UI thread.
 */
class ProgressCallback extends ProgressListener {
    final ChatCell_Picture picture;

    ProgressCallback(ChatCell_Picture picture) {
        this.picture = picture;
    }

    @Override
    protected void onProgress(int progressPercent) {
        picture.post(new ProgressUpdater(this, progressPercent));
    }
}
