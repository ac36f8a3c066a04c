/*
 * Holds one progress value and, when run, writes it into the progress bar of the cell its listener
 * holds.
 */
package tv.tok.ui.vfc;

class ProgressUpdater implements Runnable {

    final CellProgressListener listener;
    final int progress;

    ProgressUpdater(CellProgressListener listener, int progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void run() {
        listener.cell.progressBar.setProgress(progress);
    }

}
