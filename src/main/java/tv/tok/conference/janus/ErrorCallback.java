package tv.tok.conference.janus;

import com.koushikdutta.async.callback.CompletedCallback;

/**
 * Runs when the WebSocket closes. After JanusSocket.disconnect the ping timer is already gone and
 * the listener has heard onDisconnected, so only a close the client did not ask for is reported.
 */
class ErrorCallback implements CompletedCallback {

    final ConnectCallback connectCallback;

    ErrorCallback(ConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    @Override
    public void onCompleted(Exception ex) {
        JanusSocket janusSocket = connectCallback.janusSocket;
        boolean unexpected = janusSocket.pingTimer != null;
        if (unexpected) {
            janusSocket.pingTimer.cancel();
            janusSocket.pingTimer = null;
        }
        janusSocket.socket = null;
        if (janusSocket.listener != null) {
            if (ex != null) {
                janusSocket.listener.onError();
            } else if (unexpected) {
                janusSocket.listener.onDisconnected();
            }
        }
    }
}
