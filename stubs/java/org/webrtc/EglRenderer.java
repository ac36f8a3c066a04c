package org.webrtc;

import android.graphics.SurfaceTexture;

/**
 * Stand-in for WebRTC's EGL renderer: no GL, no media. It keeps the surface it is given and counts
 * the frames handed to it while it has one.
 */
public class EglRenderer {

    private final String name;
    private boolean initialized;
    private Object surface;
    private boolean mirror;
    private float fpsReduction = Float.POSITIVE_INFINITY;
    private float layoutAspectRatio;
    private int framesRendered;

    public EglRenderer(String name) {
        this.name = name;
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        initialized = true;
    }

    public synchronized void release() {
        initialized = false;
        surface = null;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setFpsReduction(float fps) {
        this.fpsReduction = fps;
    }

    public void setLayoutAspectRatio(float layoutAspectRatio) {
        this.layoutAspectRatio = layoutAspectRatio;
    }

    public synchronized void createEglSurface(SurfaceTexture surfaceTexture) {
        surface = surfaceTexture;
    }

    /**
     * The callback runs at once on the calling thread; WebRTC's renderer releases the surface on
     * its render thread first.
     */
    public void releaseEglSurface(Runnable completionCallback) {
        synchronized (this) {
            surface = null;
        }
        completionCallback.run();
    }

    public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
        if (initialized && surface != null && fpsReduction > 0) {
            framesRendered++;
        }
    }
}
