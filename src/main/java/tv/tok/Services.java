/*
 * Holds the SDK's shared device services as static singletons. The single AudioSession is created
 * when the class loads and is handed out by getAudioSession.
 */
package tv.tok;

import android.content.Context;
import android.media.AudioManager;

/**
 * Shared device services of the SDK.
 */
public class Services {
    private static final AudioSession audioSession = new AudioSession();

    public static AudioSession getAudioSession() {
        return audioSession;
    }

    /**
     * Holds the audio focus while a voice message is being recorded, so other playback pauses.
     * Nested begin/end pairs keep the focus until the last end.
     */
    public static class AudioSession {
        /**
         * Focus changes are ignored here. The same listener instance is still needed, because
         * requestAudioFocus and abandonAudioFocus identify the focus request by it.
         */
        private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };
        /**
         * Counts the beginRecording calls that have no matching end yet. It is only touched inside
         * the synchronized methods.
         */
        private int recordings;

        /**
         * Returns null until AppConfig.appContext is set. In that case no focus call is made, but
         * the count still changes.
         */
        private AudioManager audioManager() {
            Context context = AppConfig.appContext;
            return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        public synchronized void beginRecording() {
            recordings++;
            // Only the step from 0 to 1 asks for focus. For example, begin, begin, end leaves the
            // count at 1, so focus is kept.
            if (recordings == 1) {
                AudioManager manager = audioManager();
                if (manager != null) {
                    manager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
                }
            }
        }

        public synchronized void endRecording() {
            // An end with no open begin is ignored, so the count never goes below zero.
            if (recordings == 0) {
                return;
            }
            recordings--;
            if (recordings == 0) {
                AudioManager manager = audioManager();
                if (manager != null) {
                    manager.abandonAudioFocus(focusListener);
                }
            }
        }
    }
}
