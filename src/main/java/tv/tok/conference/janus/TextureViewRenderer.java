/*
 * Draws WebRTC video frames into a TextureView through an EglRenderer. Frames arriving in
 * renderFrame update the stored rotated frame size under frameLock and are then handed to the
 * EglRenderer. Measure, layout and surface-texture callbacks run on the main thread, where they
 * create and release the EGL surface and can shrink the texture buffer to the drawn size. A
 * frame-size change posts updateSurfaceSize and requestLayout to the main thread so onMeasure can
 * use the new aspect ratio. init sets up the EglRenderer with a shared EGL context, and release
 * frees it.
 */
package tv.tok.conference.janus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.concurrent.CountDownLatch;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoRenderer;

import tv.tok.AppConfig;

public class TextureViewRenderer extends TextureView implements TextureView.SurfaceTextureListener, VideoRenderer.Callbacks {

    /**
     * Resource entry name plus ": ", or empty when the id has no resource name; it prefixes log
     * lines and names the EglRenderer.
     */
    private final String tag;
    private final RendererCommon.VideoLayoutMeasure layoutMeasure = new RendererCommon.VideoLayoutMeasure();
    private final EglRenderer renderer;
    private RendererCommon.RendererEvents events;
    /**
     * Guards the frame size, rotation and first-frame flag, which are written on the
     * frame-delivery path and read on the main thread; it also guards the surface sizes in
     * updateSurfaceSize.
     */
    private final Object frameLock = new Object();
    /**
     * These hold rotated dimensions, so a 640x480 frame at 90 degrees is stored as 480x640.
     */
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    /**
     * When false, updateSurfaceSize only zeroes surfaceWidth and surfaceHeight and never resizes
     * the buffer.
     */
    private boolean enableHardwareScaler;
    private int surfaceWidth;
    private int surfaceHeight;
    private String rendererId;
    private boolean firstFrameReported;

    /**
     * Set when the texture becomes available; updateSurfaceSize uses it to resize the buffer.
     */
    SurfaceTexture surfaceTexture;


    public TextureViewRenderer(Context context, String rendererId) {
        super(context);
        this.rendererId = rendererId;
        this.tag = this.getResourceName();
        this.renderer = new EglRenderer(this.tag);
        // Registering as its own listener ties EGL surface creation and release to the texture
        // lifecycle.
        this.setSurfaceTextureListener(this);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }

    /**
     * Zeroing the frame size makes the next frame differ from the stored values, so reportFrame
     * reports it and triggers a relayout. firstFrameReported is not reset here.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        ThreadUtils.checkIsOnMainThread();
        this.events = rendererEvents;

        synchronized(this.frameLock) {
            this.frameWidth = 0;
            this.frameHeight = 0;
            this.frameRotation = 0;
        }

        this.renderer.init(sharedContext, configAttributes, drawer);
    }


    public void release() {
        this.renderer.release();
    }


    public void setEnableHardwareScaler(boolean enabled) {
        ThreadUtils.checkIsOnMainThread();
        this.enableHardwareScaler = enabled;
        // Recomputes the buffer size immediately, using the current frame and view sizes.
        this.updateSurfaceSize();
    }


    public void setMirror(boolean mirror) {
        this.renderer.setMirror(mirror);
    }


    public void setScalingType(RendererCommon.ScalingType scalingType) {
        ThreadUtils.checkIsOnMainThread();
        this.layoutMeasure.setScalingType(scalingType);
    }


    public void setFpsReduction(float fps) {
        this.renderer.setFpsReduction(fps);
    }



    // VideoRenderer.Callbacks interface.

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        this.reportFrame(frame);
        this.renderer.renderFrame(frame);
    }



    // View Override

    protected void onMeasure(int widthSpec, int heightSpec) {
        ThreadUtils.checkIsOnMainThread();
        Point measure;
        synchronized(this.frameLock) {
            // Before the first frame the stored frame size is 0x0, and layoutMeasure measures with
            // that.
            measure = this.layoutMeasure.measure(widthSpec, heightSpec, this.frameWidth, this.frameHeight);
        }

        this.setMeasuredDimension(measure.x, measure.y);
        this.log("onMeasure(). New size: " + measure.x + "x" + measure.y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ThreadUtils.checkIsOnMainThread();
        // For example, a 1080x1920 layout gives a ratio of 0.5625, which the EglRenderer uses to
        // crop frames to the view shape.
        this.renderer.setLayoutAspectRatio((float)(right - left) / (bottom - top));
        this.updateSurfaceSize();
    }


    // TextureView.SurfaceTextureListener interface

    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {

        surfaceTexture = texture;

        ThreadUtils.checkIsOnMainThread();
        this.renderer.createEglSurface(this.surfaceTexture);
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.updateSurfaceSize();
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        this.surfaceWidth = width;
        // Only records the new size; it does not call updateSurfaceSize.
        this.surfaceHeight = height;
        ThreadUtils.checkIsOnMainThread();
        this.log("onSurfaceTextureSizeChanged: size: " + width + " x " + height);
    }

    /**
     * Blocks the main thread until the render thread has released the EGL surface, so nothing
     * draws into the texture after this returns. Returning false leaves releasing the
     * SurfaceTexture to the app, per the TextureView contract.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        ThreadUtils.checkIsOnMainThread();
        final CountDownLatch completionLatch = new CountDownLatch(1);
        this.renderer.releaseEglSurface(new Runnable() {
            public void run() {
                completionLatch.countDown();
            }
        });
        ThreadUtils.awaitUninterruptibly(completionLatch);
        return false;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }




    /**
     * A view with no resource name makes getResourceEntryName throw NotFoundException, which
     * yields an empty tag.
     */
    private String getResourceName() {
        try {
            return this.getResources().getResourceEntryName(this.getId()) + ": ";
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }


    /**
     * The first-frame event fires once per instance. The change check compares rotated sizes, but
     * the event receives unrotated ones: 640x480 at 90 degrees reports (640, 480, 90) and stores
     * 480x640.
     */
    private void reportFrame(VideoRenderer.I420Frame frame) {
        synchronized(this.frameLock) {
            if (!this.firstFrameReported) {
                this.firstFrameReported = true;
                this.log("Reporting first rendered frame.");
                if (this.events != null) {
                    this.events.onFirstFrameRendered();
                }
            }

            if (this.frameWidth != frame.rotatedWidth() || this.frameHeight != frame.rotatedHeight() || this.frameRotation != frame.rotationDegree) {
                this.log("Reporting frame resolution changed size:" + frame.width + "x" + frame.height + " with rotation " + frame.rotationDegree);
                if (this.events != null) {
                    this.events.onFrameResolutionChanged(frame.width, frame.height, frame.rotationDegree);
                }

                this.frameWidth = frame.rotatedWidth();
                this.frameHeight = frame.rotatedHeight();
                this.frameRotation = frame.rotationDegree;
                // View methods must run on the main thread, so the resize and relayout are posted
                // from the frame path.
                this.post(new Runnable() {
                    public void run() {
                        TextureViewRenderer.this.updateSurfaceSize();
                        TextureViewRenderer.this.requestLayout();
                    }
                });
            }

        }
    }

    /**
     * Crops the frame to the view's aspect ratio, then caps the result at the view size. For
     * example, a 1280x720 frame (1.78) in a 540x960 view (0.5625) draws 405x720, giving min(540,
     * 405) x min(960, 720) = 405x720.
     */
    private void updateSurfaceSize() {
        ThreadUtils.checkIsOnMainThread();
        synchronized(this.frameLock) {
            if (this.enableHardwareScaler && this.frameWidth != 0 && this.frameHeight != 0 && this.getWidth() != 0 && this.getHeight() != 0) {
                float frameAspectRatio = (float)this.frameWidth / this.frameHeight;
                float desiredAspectRatio = (float)this.getWidth() / this.getHeight();
                int drawnFrameWidth;
                int drawnFrameHeight;
                if (frameAspectRatio > desiredAspectRatio) {
                    drawnFrameWidth = (int)(this.frameHeight * desiredAspectRatio);
                    drawnFrameHeight = this.frameHeight;
                } else {
                    drawnFrameWidth = this.frameWidth;
                    drawnFrameHeight = (int)(this.frameWidth / desiredAspectRatio);
                }

                int requestedWidth = Math.min(this.getWidth(), drawnFrameWidth);
                int requestedHeight = Math.min(this.getHeight(), drawnFrameHeight);
                this.log("updateSurfaceSize. Layout size: " + this.getWidth() + "x" + this.getHeight() + ", frame size: " + this.frameWidth + "x" + this.frameHeight + ", requested surface size: " + requestedWidth + "x" + requestedHeight + ", old surface size: " + this.surfaceWidth + "x" + this.surfaceHeight);
                // The buffer is resized only when the requested size differs from the recorded
                // one.
                if (requestedWidth != this.surfaceWidth || requestedHeight != this.surfaceHeight) {
                    this.surfaceWidth = requestedWidth;
                    this.surfaceHeight = requestedHeight;
                    if (this.surfaceTexture != null) {
                        this.surfaceTexture.setDefaultBufferSize(requestedWidth, requestedHeight);
                    }
                }
            } else {
                // With the scaler off or any size still zero, only the recorded size is set to 0;
                // the texture buffer is left untouched.
                this.surfaceHeight = this.surfaceWidth = 0;
            }

        }
    }


    /**
     * Every line carries the view tag and renderer id, so logs from several renderers can be told
     * apart.
     */
    private void log(String string) {
        AppConfig.log(".TextureViewRenderer", this.tag + " ID: " + this.rendererId + ". " + string);
    }

}
