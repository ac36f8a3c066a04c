/*
 * Forwards each text frame received on the WebSocket to handleMessage of the JanusSocket reached
 * through the shared ConnectCallback.
 */
package tv.tok.conference.janus;

import com.koushikdutta.async.http.WebSocket;

class DataCallback implements WebSocket.StringCallback {

    final ConnectCallback connectCallback;

    DataCallback(ConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    @Override
    public void onStringAvailable(String message) {
        connectCallback.janusSocket.handleMessage(message);
    }
}
