/*
 * On each timer run, asks the JanusSocket reached through ConnectCallback to send a ping.
 */
package tv.tok.conference.janus;

import java.util.TimerTask;

class PingTask extends TimerTask {

    final ConnectCallback connectCallback;

    PingTask(ConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    @Override
    public void run() {
        connectCallback.janusSocket.sendPing();
    }
}
