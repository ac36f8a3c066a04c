/*
 * Drives one MediaPlayer into a TextureView inside a frame whose height follows the video's shape.
 * Playback needs three things at once: a prepared player, an attached view and no release. Both
 * onPrepared and onAttachedToWindow post the same starter, and whichever comes last succeeds. The
 * surface comes separately from the TextureView listener and is handed to the player whenever both
 * exist. release() frees the player and surface and turns later player callbacks into no-ops.
 */
package tv.tok.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import tv.tok.ads.AdItem;
import tv.tok.ads.AdType.VideoAd;
import tv.tok.conference.ConferenceManager;

/**
 * Plays a video ad: load() prepares it and reports ready; it starts playing once the view is on
 * screen, and reports the end of playback or a failure. A video ad arriving during a call is
 * marked skipped, so it is never shown over the call.
 */
public class VideoAdView extends FrameLayout {

    public interface VideoAdViewCallback {
        void onAdReady();
        void onAdStarted();
        void onAdFinished();
        void onAdFailed();
    }

    /**
     * Height over width; 9/16 gives a landscape 16:9 box until the real video size is known.
     */
    private static final float DEFAULT_ASPECT = 9.0F / 16.0F;

    private final TextureView textureView;
    private MediaPlayer player;
    private VideoAdViewCallback callback;
    private Surface surface;
    private boolean prepared;
    private boolean started;
    /**
     * Set once by release() and never cleared; the prepared, completion and error listeners check
     * it, so nothing reaches the callback object after release.
     */
    private boolean released;
    private float aspect = DEFAULT_ASPECT;
    private final Runnable starter = new Runnable() {
        @Override
        public void run() {
            startIfReady();
        }
    };

    public VideoAdView(Context context) {
        super(context);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new SurfaceListener());
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void load(AdItem item, VideoAd ad, VideoAdViewCallback callback) {
        this.callback = callback;
        // In a conference no player is created: the ad is marked skipped and reported ready at
        // once, and because prepared stays false, startIfReady never starts anything.
        if (ConferenceManager.isInConference()) {
            ad.setSkipped(true);
            callback.onAdReady();
            return;
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (released)
                    return;
                prepared = true;
                if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                    // For example, a 1280×720 video gives 720/1280 = 0.5625, and requestLayout
                    // makes onMeasure apply it.
                    aspect = (float) mp.getVideoHeight() / mp.getVideoWidth();
                    requestLayout();
                }
                VideoAdView.this.callback.onAdReady();
                // Posted rather than run directly, so the start happens after this callback
                // returns; it does nothing until the view is attached.
                post(starter);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!released)
                    VideoAdView.this.callback.onAdFinished();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (!released)
                    VideoAdView.this.callback.onAdFailed();
                // Returning true marks the error handled, so the player does not go on to call the
                // completion listener.
                return true;
            }
        });
        try {
            player.setDataSource(getContext(), Uri.parse(ad.getVideoUrl()));
            player.prepareAsync();
        } catch (Exception e) {
            Log.e("TokTv.VideoAdView", "unable to load video ad " + item.getId(), e);
            // This failure is reported synchronously, before load returns.
            callback.onAdFailed();
        }
    }

    private void startIfReady() {
        if (prepared && !started && !released && isAttachedToWindow()) {
            started = true;
            // The surface may not exist yet; in that case the texture listener hands it over when
            // it becomes available.
            if (surface != null)
                player.setSurface(surface);
            player.start();
            callback.onAdStarted();
        }
    }

    public void release() {
        if (released)
            return;
        released = true;
        if (player != null) {
            try {
                // stop() is only valid once playback has started; the catch covers a player left
                // in another state, for example after an error.
                if (started)
                    player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(starter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height follows width alone: a width of 1080 with the default 0.5625 gives round(607.5) =
        // 608. The incoming height spec is ignored.
        int height = Math.round(width * aspect);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private class SurfaceListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            surface = new Surface(texture);
            if (player != null && !released)
                player.setSurface(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            if (player != null && !released)
                player.setSurface(null);
            if (surface != null) {
                surface.release();
                surface = null;
            }
            // Returning true lets the TextureView release the SurfaceTexture itself; the Surface
            // wrapper around it was released just above.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    }
}
