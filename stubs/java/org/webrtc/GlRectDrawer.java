package org.webrtc;

/**
 * Stand-in for WebRTC's rectangle drawer: draws nothing.
 */
public class GlRectDrawer implements RendererCommon.GlDrawer {
}
