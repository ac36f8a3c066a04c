/*
 * Handles the result of the websocket connection started by JanusSocket.connect. On failure it
 * reports onError to the JanusSocket's listener. On success it stores the socket on the
 * JanusSocket, resets the missed-ping count and starts a five-second ping timer. It then wires the
 * socket's text, close, ping and pong callbacks before reporting onConnected.
 */
package tv.tok.conference.janus;

import android.util.Log;

import java.util.Timer;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

class ConnectCallback implements AsyncHttpClient.WebSocketConnectCallback {

    final JanusSocket janusSocket;

    ConnectCallback(JanusSocket janusSocket) {
        this.janusSocket = janusSocket;
    }

    @Override
    public void onCompleted(Exception ex, final WebSocket webSocket) {
        if (ex != null) {
            ex.printStackTrace();
            if (janusSocket.listener != null) {
                janusSocket.listener.onError();
            }
            return;
        }

        janusSocket.socket = webSocket;
        // Resetting here means a reconnect starts the keepalive count from zero rather than from a
        // count left by an earlier connection.
        janusSocket.missedPings = 0;

        // Launch ping/pong keepalive.
        janusSocket.pingTimer = new Timer("pingers", false);
        // The first tick comes 5000 ms after connecting, then one every 5000 ms. The timer thread
        // is non-daemon and keeps running until JanusSocket.disconnect cancels it.
        janusSocket.pingTimer.scheduleAtFixedRate(new PingTask(this), 5000, 5000);

        webSocket.setStringCallback(new DataCallback(this));

        webSocket.setClosedCallback(new ErrorCallback(this));

        webSocket.setPingCallback(new WebSocket.PingCallback() {
            @Override
            public void onPingReceived(String message) {
                Log.d(JanusSocket.TAG, "PING received " + message);
            }
        });

        webSocket.setPongCallback(new WebSocket.PongCallback() {
            @Override
            public void onPongReceived(String message) {
                Log.d(JanusSocket.TAG, "PONG received " + message);
            }
        });

        if (janusSocket.listener != null) {
            janusSocket.listener.onConnected();
        }
    }


}
