package tv.tok.ui.vfc;

import tv.tok.progress.ProgressListener;

/**
 * Shows a transfer's progress on the picture cell's bar, on the UI thread.
 */
class CellProgressListener extends ProgressListener {

    final VFCChatCell_Picture cell;

    CellProgressListener(VFCChatCell_Picture cell) {
        this.cell = cell;
    }

    @Override
    protected void onProgress(int progressPercent) {
        cell.post(new ProgressUpdater(this, progressPercent));
    }
}
