package org.webrtc;

/**
 * Stand-in for WebRTC's EGL holder: no GL, no media. It only carries the members the SDK calls.
 */
public class EglBase {

    public static final int[] CONFIG_PLAIN = new int[0];

    public interface Context {
    }
}
