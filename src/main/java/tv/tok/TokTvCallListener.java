/*
 * Callbacks the host app implements to hear when a call starts and ends.
 */
package tv.tok;

public interface TokTvCallListener {
    void onCallStarted();

    void onCallEnded();
}
