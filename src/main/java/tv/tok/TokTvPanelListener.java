/*
 * Callbacks the host app implements to hear when the panel opens and closes.
 */
package tv.tok;

public interface TokTvPanelListener {
    void onPanelOpened();

    void onPanelClosed();
}
