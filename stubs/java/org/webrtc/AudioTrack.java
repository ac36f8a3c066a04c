package org.webrtc;

/**
 * Stand-in for WebRTC's microphone track: no capture, only the on/off state.
 */
public class AudioTrack {

    private boolean enabled = true;

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public boolean enabled() {
        return enabled;
    }
}
