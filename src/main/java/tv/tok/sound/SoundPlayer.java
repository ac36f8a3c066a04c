/*
 * Plays sounds through MediaPlayer with at most one live Playback per channel in a static map.
 * Each play call first stops whatever the channel holds and builds a player for the source. start
 * then registers the new Playback before preparing asynchronously, and the prepared, completion
 * and error callbacks act only if their Playback is still the channel's current one. While a sound
 * plays, its Playback reposts itself to report progress, and notifyState passes state changes to
 * the listeners registered under the channel and key.
 */
package tv.tok.sound;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.AppConfig;
import tv.tok.media.Downloader;

/**
 * Plays one sound at a time on each numbered channel: 1 SDK notifications, 2 previews and the
 * carousel, 3 sounds played into a call, 4 chat sounds and voice messages. A sound is a registry
 * sound id, a file path, a URL or a raw resource. Listeners are keyed by channel and source and
 * are called on the main thread.
 */
public class SoundPlayer {

    public interface PlaybackStateListener {
        void onPlaybackStateChanged(boolean playing);

        default void onPlaybackProgress(float position, float duration) {
        }
    }

    private static final String TAG = "TokTv.SoundPlayer";
    /**
     * Progress is reported every 100 ms, ten times a second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 100L;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each channel to its current Playback; stop removes the entry, which is how stale
     * players learn they were replaced.
     */
    private static final Map<Integer, Playback> playbacks = new HashMap<>();
    /**
     * Keyed by listenerKey; for example, channel 4 and source ding give 4:ding.
     */
    private static final Map<String, List<PlaybackStateListener>> listeners = new HashMap<>();

    private static class Playback implements Runnable {
        final int channel;
        final String key;
        final MediaPlayer player;
        /**
         * Set only once the player is prepared and started; register reads it so that a sound
         * still preparing is not reported as playing.
         */
        boolean started;

        Playback(int channel, String key, MediaPlayer player) {
            this.channel = channel;
            this.key = key;
            this.player = player;
        }

        @Override
        public void run() {
            // Ends the repost loop once this Playback has been stopped or replaced.
            if (playbacks.get(channel) != this) {
                return;
            }
            // An IllegalStateException from a player in the wrong state skips this tick, but the
            // loop keeps going.
            try {
                // Converts milliseconds to seconds: 2500 ms gives 2.5.
                float position = player.getCurrentPosition() / 1000f;
                float duration = player.getDuration() / 1000f;
                for (PlaybackStateListener listener : listenersOf(channel, key)) {
                    listener.onPlaybackProgress(position, duration);
                }
            } catch (IllegalStateException ignored) {
            }
            mainHandler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
        }
    }

    public static void play(Context context, int channel, String source) {
        play(context, channel, source, false);
    }

    /**
     * Plays the source over and over when looping is true, until the channel is stopped.
     */
    public static void play(Context context, int channel, String source, boolean looping) {
        // Stopping first releases the old player and tells its listeners false before anything new
        // is built, even when source is null.
        stop(channel);
        if (source == null) {
            return;
        }
        Context app = context.getApplicationContext();
        MediaPlayer player = new MediaPlayer();
        try {
            SoundRegistry.Sound sound = SoundRegistry.getSound(source);
            // A registry sound wins; only an unknown source is tried as a raw resource name, and
            // anything else is handed to MediaPlayer as a path or URL.
            Uri resource = sound == null ? resourceUri(app, source) : null;
            if (resource != null) {
                player.setDataSource(app, resource);
            } else {
                String location = sound != null ? sound.soundUrl : source;
                // A registry sound plays its soundUrl, from the downloaded copy when one is
                // cached.
                File cached = Downloader.getCachedFile(location);
                player.setDataSource(cached != null ? cached.getAbsolutePath() : location);
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot play " + source, e);
            player.release();
            // Listeners of this source hear false, as they do for any failed start.
            notifyState(channel, source, false);
            return;
        }
        player.setLooping(looping);
        start(app, channel, source, player);
    }

    public static void play(Context context, int channel, int resourceId) {
        stop(channel);
        Context app = context.getApplicationContext();
        MediaPlayer player = new MediaPlayer();
        // Resource playbacks use res:<id> as their key, so listeners must register with that
        // string as the source.
        String key = "res:" + resourceId;
        try {
            player.setDataSource(app, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + app.getPackageName() + "/" + resourceId));
        } catch (Exception e) {
            Log.w(TAG, "cannot play resource " + resourceId, e);
            player.release();
            return;
        }
        start(app, channel, key, player);
    }

    public static void stop(int channel) {
        // Removing the entry first makes the playback stale for every callback still pending on
        // it.
        Playback playback = playbacks.remove(channel);
        if (playback != null) {
            mainHandler.removeCallbacks(playback);
            release(playback.player);
            notifyState(channel, playback.key, false);
        }
    }

    /**
     * Hears the given source on the given channel; called at once with the current state.
     */
    public static void register(int channel, String source, PlaybackStateListener listener) {
        String key = listenerKey(channel, source);
        List<PlaybackStateListener> list = listeners.get(key);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(key, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
        Playback playback = playbacks.get(channel);
        // True only when the channel's playback has started and was played from exactly this
        // source.
        listener.onPlaybackStateChanged(playback != null && playback.started && playback.key.equals(source));
    }

    public static void unregister(int channel, String source, PlaybackStateListener listener) {
        String key = listenerKey(channel, source);
        List<PlaybackStateListener> list = listeners.get(key);
        if (list != null) {
            list.remove(listener);
            if (list.isEmpty()) {
                listeners.remove(key);
            }
        }
    }

    public static int getVolume(Context context, int channel) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Returns the volume index of the channel's stream, or 0 when no AudioManager is
        // available.
        return audioManager == null ? 0 : audioManager.getStreamVolume(streamOf(channel));
    }

    /**
     * A Uri a notification can play for a bundled raw sound name or a registry sound id, or null.
     */
    public static Uri getSoundUri(String name) {
        Context context = AppConfig.appContext;
        if (context == null || name == null) {
            return null;
        }
        // A bundled raw sound wins over a registry sound; a registry sound is returned only once
        // its file is cached, as a file Uri from AppConfig.
        Uri resource = resourceUri(context, name);
        if (resource != null) {
            return resource;
        }
        SoundRegistry.Sound sound = SoundRegistry.getSound(name);
        if (sound != null) {
            File file = Downloader.getCachedFile(sound.soundUrl);
            if (file != null) {
                return AppConfig.getFileUri(context, file);
            }
        }
        return null;
    }

    private static void start(Context context, final int channel, final String key, final MediaPlayer player) {
        final Playback playback = new Playback(channel, key, player);
        // Registered before prepareAsync, so a stop during preparation removes it and onPrepared,
        // seeing another Playback or none, does nothing.
        playbacks.put(channel, playback);
        // Must be set before preparing; channel 3, for example, routes to the voice-call stream.
        player.setAudioStreamType(streamOf(channel));
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (playbacks.get(channel) != playback) {
                    return;
                }
                mp.start();
                playback.started = true;
                notifyState(channel, key, true);
                // Starts the progress loop on the main thread.
                mainHandler.post(playback);
            }
        });
        MediaPlayer.OnCompletionListener done = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (playbacks.get(channel) == playback) {
                    stop(channel);
                }
            }
        };
        player.setOnCompletionListener(done);
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "playback error " + what + "/" + extra + " on " + key);
                if (playbacks.get(channel) == playback) {
                    stop(channel);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            // prepareAsync throws IllegalStateException when the player is in the wrong state; the
            // entry is then dropped and listeners are told false.
            player.prepareAsync();
        } catch (IllegalStateException e) {
            Log.w(TAG, "cannot prepare " + key, e);
            playbacks.remove(channel);
            release(player);
            notifyState(channel, key, false);
        }
    }

    private static Uri resourceUri(Context context, String name) {
        // Names with a slash or colon are taken as paths or URLs and are never looked up;
        // getIdentifier returns 0 for an unknown raw name.
        if (name.indexOf('/') >= 0 || name.indexOf(':') >= 0) {
            return null;
        }
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id == 0) {
            return null;
        }
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id);
    }

    private static int streamOf(int channel) {
        // Channel 1 uses the notification stream, channel 3 the voice-call stream, and channels 2,
        // 4 or any other number the music stream.
        switch (channel) {
            case 1:
                return AudioManager.STREAM_NOTIFICATION;
            case 3:
                return AudioManager.STREAM_VOICE_CALL;
            default:
                return AudioManager.STREAM_MUSIC;
        }
    }

    private static void release(MediaPlayer player) {
        try {
            // stop throws for a player in a state that cannot stop, such as one never prepared;
            // the exception is ignored so release still runs.
            player.stop();
        } catch (IllegalStateException ignored) {
        }
        player.release();
    }

    private static String listenerKey(int channel, String source) {
        return channel + ":" + source;
    }

    private static List<PlaybackStateListener> listenersOf(int channel, String source) {
        List<PlaybackStateListener> list = listeners.get(listenerKey(channel, source));
        // Always returns a copy, so listeners may unregister during a notification.
        return list == null ? new ArrayList<PlaybackStateListener>() : new ArrayList<>(list);
    }

    private static void notifyState(final int channel, final String key, final boolean playing) {
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                for (PlaybackStateListener listener : listenersOf(channel, key)) {
                    listener.onPlaybackStateChanged(playing);
                }
            }
        };
        // Runs inline on the main thread and is posted from any other thread, so these
        // notifications run on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            mainHandler.post(notify);
        }
    }
}
