/*
 * Shows a chat sound attachment as an icon with a circular progress ring and download, play and
 * stop buttons. setSound derives a key from the URL and name and starts a two-step download
 * through Downloader: the URL is decoded as the icon, then the name is fetched as the sound file,
 * and showPlayer wires play and stop to SoundPlayer. Each callback, progress update and playback
 * change takes lock and compares its captured key with cacheKey, so work for an earlier sound is
 * dropped once setSound or reset changes the key. A failed step shows a download button that
 * restarts both steps.
 */
package tv.tok.ui.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import tv.tok.R;
import tv.tok.media.Downloader;
import tv.tok.sound.SoundPlayer;
import tv.tok.progress.ProgressListener;
import tv.tok.util.HashUtils;
import tv.tok.view.CircularProgressBar;

public class ChatSoundView extends FrameLayout {

    /**
     * Guards cacheKey, localPath, playbackListener and the child views against the download
     * callbacks and posted updates. Java monitors are reentrant, so nested calls such as
     * FileCallback into showPlayer do not block.
     */
    final Object lock = new Object();

    /**
     * Set by showPlayer; with playbackListener it forms the SoundPlayer registration that reset,
     * attach and detach undo or redo. Both are non-null only after the sound file arrives.
     */
    private String localPath;
    private SoundPlayer.PlaybackStateListener playbackListener;

    /**
     * Key of the sound now bound, null after reset. The nested callbacks compare their own key
     * with it.
     */
    String cacheKey;
    CircularProgressBar progressBar;
    ImageView soundIcon;
    private ImageView downloadIcon;
    private ImageView playIcon;
    private ImageView stopIcon;

    public ChatSoundView(Context context) {
        super(context);
        init(context, null);
    }

    public ChatSoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ChatSoundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.toktv_view_chat_sound, this, true);

        progressBar = findViewById(R.id.toktv_chat_attachment_sound_progress);

        soundIcon = findViewById(R.id.toktv_chat_attachment_sound_icon);

        downloadIcon = findViewById(R.id.toktv_chat_attachment_sound_download);
        playIcon = findViewById(R.id.toktv_chat_attachment_sound_play);
        stopIcon = findViewById(R.id.toktv_chat_attachment_sound_stop);

        int foregroundColor = Color.BLACK;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TokTvChatSound);
            if (a.hasValue(R.styleable.TokTvChatSound_toktvForegroundColor)) {
                foregroundColor = a.getColor(R.styleable.TokTvChatSound_toktvForegroundColor, Color.BLACK);
            }
            a.recycle();
        }

        // Applied before reset so the icons carry the tint even while hidden.
        setForegroundColor(foregroundColor);

        // Leaves no key, progress at zero and all buttons hidden, the state setSound starts from.
        reset();
    }

    // downloads the icon first (0-33%), then the sound itself (33-100%)
    private void startDownload(String key, String url, String path) {
        // Both steps report into one ProgressReporter, and the callback carries the key, so late
        // results for another sound are ignored.
        synchronized (lock) {
            ProgressListener newProgressListener = new ProgressReporter(this, key);
            Downloader.download(getContext(), url, new DownloadCallback(this, key, path, url, newProgressListener), newProgressListener.mapRange(0, 33));
        }
    }

    /**
     * Called from either onFailed. The click handler hides the button and removes itself before
     * restarting, so a second tap cannot start a second download.
     */
    final void showDownloadButton(final String key, final String url, final String path) {
        synchronized (lock) {
            if (key.equals(cacheKey)) {
                soundIcon.setImageBitmap(null);
                progressBar.setProgress(0.0f);
                downloadIcon.setVisibility(VISIBLE);
                downloadIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadIcon.setVisibility(INVISIBLE);
                        downloadIcon.setOnClickListener(null);
                        startDownload(key, url, path);
                    }
                });
            }
        }
    }

    /**
     * showPlayer itself makes neither icon visible; that happens when the registered listener
     * reports a state, showing stop while playing and play otherwise. Every SoundPlayer call in
     * this class passes 4 as its first argument.
     */
    void showPlayer(final String key, File file) {
        synchronized (lock) {
            if (key.equals(cacheKey)) {
                localPath = file.getAbsolutePath();

                playbackListener = new SoundPlayer.PlaybackStateListener() {
                    @Override
                    public void onPlaybackStateChanged(boolean playing) {
                        synchronized (lock) {
                            if (key.equals(cacheKey)) {
                                if (playing) {
                                    playIcon.setVisibility(View.INVISIBLE);
                                    stopIcon.setVisibility(View.VISIBLE);
                                } else {
                                    playIcon.setVisibility(View.VISIBLE);
                                    stopIcon.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                };

                playIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Play is hidden right away so it cannot be tapped twice; stop appears
                        // once the listener reports playing. A zero volume only shows a toast, and
                        // playback is still requested.
                        playIcon.setVisibility(View.INVISIBLE);

                        Context context = getContext();

                        if (SoundPlayer.getVolume(context, 4) <= 0) {
                            Toast.makeText(context, R.string.toktv_audio_volume, Toast.LENGTH_SHORT).show();
                        }

                        SoundPlayer.play(context, 4, localPath);
                    }
                });

                stopIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopIcon.setVisibility(View.INVISIBLE);

                        SoundPlayer.stop(4);
                    }
                });

                SoundPlayer.register(4, localPath, playbackListener);
            }
        }
    }

    public void setForegroundColor(int foregroundColor) {
        progressBar.setBorderColor(foregroundColor);
        progressBar.setProgressColor(foregroundColor);

        PorterDuffColorFilter filter = new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
        downloadIcon.setColorFilter(filter);
        playIcon.setColorFilter(filter);
        stopIcon.setColorFilter(filter);
    }

    public void setSound(String url, String name) {
        synchronized (lock) {
            // The same hash as the current key returns without restarting. Any other resets first,
            // which unregisters from SoundPlayer and hides the buttons. name is passed on as the
            // path of the second download.
            String key = HashUtils.hash(url + '-' + name);

            if (cacheKey != null) {
                if (key.equals(cacheKey)) {
                    return;
                } else {
                    reset();
                }
            }

            cacheKey = key;

            startDownload(key, url, name);
        }
    }

    /**
     * Unregisters only when showPlayer ran. Clearing the click listeners keeps a hidden button
     * from acting for the old sound.
     */
    public void reset() {
        synchronized (lock) {
            if (localPath != null && playbackListener != null) {
                SoundPlayer.unregister(4, localPath, playbackListener);
                localPath = null;
                playbackListener = null;
            }

            cacheKey = null;

            progressBar.setProgress(0.0f);

            soundIcon.setImageBitmap(null);

            downloadIcon.setVisibility(INVISIBLE);
            playIcon.setVisibility(INVISIBLE);
            stopIcon.setVisibility(INVISIBLE);

            downloadIcon.setOnClickListener(null);
            playIcon.setOnClickListener(null);
            stopIcon.setOnClickListener(null);
        }
    }

    /**
     * onDetachedFromWindow unregisters but keeps localPath and playbackListener, so a view
     * reattached with the same sound registers again here.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (lock) {
            if (localPath != null && playbackListener != null) {
                SoundPlayer.register(4, localPath, playbackListener);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        synchronized (lock) {
            if (localPath != null && playbackListener != null) {
                SoundPlayer.unregister(4, localPath, playbackListener);
            }
        }
    }

    /**
     * First step. It keeps the key, path and URL so a failure can rebuild the download button and
     * the second step can reuse the same progress listener.
     */
    static class DownloadCallback implements Downloader.Callback {
        final ChatSoundView view;
        final String cacheKey;
        final String path;
        final String url;
        final ProgressListener progress;

        DownloadCallback(ChatSoundView view, String cacheKey, String path, String url, ProgressListener progress) {
            this.view = view;
            this.cacheKey = cacheKey;
            this.path = path;
            this.url = url;
            this.progress = progress;
        }

        @Override
        public void onDownloaded(File file) {
            synchronized (view.lock) {
                // A result for a key that is no longer bound is ignored, so no second download
                // starts.
                if (cacheKey.equals(view.cacheKey)) {
                    view.soundIcon.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));

                    Downloader.download(view.getContext(), path, new FileCallback(this), progress.mapRange(33, 100));
                }
            }
        }

        @Override
        public void onFailed() {
            view.showDownloadButton(cacheKey, url, path);
        }

        /**
         * Second step. It reads everything from the outer callback and checks the key under lock
         * before showPlayer, which checks it again.
         */
        static class FileCallback implements Downloader.Callback {
            final DownloadCallback callback;

            FileCallback(DownloadCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onDownloaded(File file) {
                synchronized (this.callback.view.lock) {
                    if (this.callback.cacheKey.equals(this.callback.view.cacheKey)) {
                        this.callback.view.showPlayer(this.callback.cacheKey, file);
                    }
                }
            }

            @Override
            public void onFailed() {
                this.callback.view.showDownloadButton(this.callback.cacheKey, this.callback.url, this.callback.path);
            }
        }
    }

    /**
     * Takes progress from both steps and hands each value to view.post, so the ring is updated on
     * the UI thread.
     */
    static class ProgressReporter extends ProgressListener {
        final ChatSoundView view;
        final String cacheKey;

        ProgressReporter(ChatSoundView view, String cacheKey) {
            super();
            this.view = view;
            this.cacheKey = cacheKey;
        }

        @Override
        protected void onProgress(int progress) {
            view.post(new ProgressUpdate(this, progress));
        }

        static class ProgressUpdate implements Runnable {
            final ProgressReporter reporter;
            final int progress;

            ProgressUpdate(ProgressReporter reporter, int progress) {
                this.reporter = reporter;
                this.progress = progress;
            }

            @Override
            public void run() {
                synchronized (reporter.view.lock) {
                    // Updates arriving after the sound changed are dropped, so they cannot move
                    // the new sound's ring.
                    if (reporter.cacheKey.equals(reporter.view.cacheKey)) {
                        reporter.view.progressBar.setProgress(progress);
                    }
                }
            }
        }
    }
}
