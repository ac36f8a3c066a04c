/*
 * Draws a voice message as a bubble with a play button, a progress slider and the length, plus an
 * error line for outgoing messages. updateContent binds the cell to SoundPlayer channel 4 under
 * the message's local path. The stateTracker callbacks then drive the button icon and the slider.
 * While no local copy exists, a tap starts the attachment download instead of playback. bindPlayer
 * and unbindPlayer move the registration when the cell shows another message, and release drops
 * it.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import tv.tok.R;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.sound.SoundPlayer;

/**
 * A voice message: play/stop, a slider following the playback, and the length. A received message
 * is downloaded on the first play.
 */
@SuppressLint("ViewConstructor")
class ChatCell_Audio extends ChatCell {
    private LinearLayout bubble;
    ImageView playButton;
    private ChatAudioPlayerSliderView slider;
    private TextView durationView;
    private TextView errorView;
    /**
     * The path stateTracker is registered under; null when it is not registered.
     */
    private String playingPath;

    /**
     * Mirrors the last reported state; a tap uses it to choose between stop and play.
     */
    boolean playing;

    private final SoundPlayer.PlaybackStateListener stateTracker = new SoundPlayer.PlaybackStateListener() {
        @Override
        public void onPlaybackStateChanged(boolean isPlaying) {
            playing = isPlaying;
            playButton.setImageResource(isPlaying ? R.drawable.toktv_chat_stop : R.drawable.toktv_chat_play);
            slider.setPlaying(isPlaying);
            if (!isPlaying) {
                slider.setSliderPosition(0);
            }
        }

        @Override
        public void onPlaybackProgress(float sourceBuffered, float sourceDuration) {
            if (sourceDuration > 0) {
                // Progress is clamped to 0 to 1; 3000 of 12000 gives 0.25.
                slider.setSliderPosition(Math.min(1f, Math.max(0f, sourceBuffered / sourceDuration)));
            }
        }
    };

    ChatCell_Audio(Activity activity, Message.Direction direction, boolean isInGroupChat) {
        super(activity, direction, isInGroupChat);
    }

    private int dp(int value) {
        // Converts dp to pixels; 36 dp at density 2 gives 72.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    @Override
    protected void addContent(LinearLayout container) {
        bubble = new LinearLayout(activity);
        bubble.setOrientation(HORIZONTAL);
        bubble.setGravity(Gravity.CENTER_VERTICAL);
        bubble.setPadding(dp(8), dp(6), dp(12), dp(6));
        // The balloon picked here is tinted later in updateContent.
        bubble.setBackgroundResource(direction == Message.Direction.IN ? R.drawable.toktv_chat_baloon_in_bg : R.drawable.toktv_chat_baloon_out_bg);

        playButton = new ImageView(activity);
        playButton.setImageResource(R.drawable.toktv_chat_play);
        playButton.setColorFilter(new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN));
        bubble.addView(playButton, new LinearLayout.LayoutParams(dp(36), dp(36)));

        slider = new ChatAudioPlayerSliderView(activity);
        slider.setSliderColor(foregroundColor);
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(dp(140), dp(28));
        sliderParams.leftMargin = dp(6);
        bubble.addView(slider, sliderParams);

        durationView = new TextView(activity);
        durationView.setTextColor(foregroundColor);
        LinearLayout.LayoutParams durationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        durationParams.leftMargin = dp(8);
        bubble.addView(durationView, durationParams);

        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bubbleParams.gravity = direction == Message.Direction.IN ? Gravity.START : Gravity.END;
        container.addView(bubble, bubbleParams);

        // Only outgoing messages get an error line and retry; for incoming ones errorView stays
        // null.
        if (direction == Message.Direction.OUT) {
            errorView = (TextView) LayoutInflater.from(activity).inflate(R.layout.toktv_view_chat_cell_error, this, false);
            LinearLayout.LayoutParams errorParams = (LinearLayout.LayoutParams) errorView.getLayoutParams();
            errorParams.gravity = Gravity.END;
            container.addView(errorView, errorParams);
        }

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClicked();
            }
        });
    }

    private String localPath() {
        Message.Content.Audio audio = (Message.Content.Audio) message.getContent();
        if (audio.getUri() == null) {
            return null;
        }
        Uri uri = Uri.parse(audio.getUri());
        return "file".equals(uri.getScheme()) ? uri.getPath() : audio.getUri();
    }

    private void onPlayClicked() {
        if (message == null) {
            return;
        }
        String path = localPath();
        // With no local copy, the download starts unless one is already running; the tap does
        // nothing more.
        if (path == null) {
            if (!ChatManager.isReceiving(message)) {
                ChatManager.receiveAttachment(activity, chat, message);
            }
            return;
        }
        if (playing) {
            // Channel 4 is used for every call here, so stop applies to that channel.
            SoundPlayer.stop(4);
            return;
        }
        // Zero volume only shows a hint; playback still starts.
        if (SoundPlayer.getVolume(activity, 4) <= 0) {
            Toast.makeText(activity, R.string.toktv_audio_volume, Toast.LENGTH_SHORT).show();
        }
        SoundPlayer.play(activity, 4, path);
    }

    private void bindPlayer(String path) {
        // Same path keeps the registration, so a redraw does not reset the progress shown.
        if (path != null && path.equals(playingPath)) {
            return;
        }
        // The old registration is dropped and the controls reset before binding the new path.
        unbindPlayer();
        playingPath = path;
        if (path != null) {
            SoundPlayer.register(4, path, stateTracker);
        }
    }

    private void unbindPlayer() {
        if (playingPath != null) {
            SoundPlayer.unregister(4, playingPath, stateTracker);
            playingPath = null;
        }
        playing = false;
        playButton.setImageResource(R.drawable.toktv_chat_play);
        slider.setPlaying(false);
        slider.setSliderPosition(0);
    }

    @Override
    protected void updateContent() {
        Message.Status status = message.getStatus();
        Message.Content.Audio audio = (Message.Content.Audio) message.getContent();
        bubble.getBackground().setColorFilter(new PorterDuffColorFilter(status == Message.Status.ERROR ? errorColor : backgroundColor, PorterDuff.Mode.MULTIPLY));
        // Milliseconds are rounded to seconds: 65400 gives 65, shown as 1:05.
        long seconds = Math.round(audio.getDuration() / 1000.0);
        durationView.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        // The path can change from null to a file once a download finishes, which rebinds here.
        bindPlayer(localPath());
        if (errorView == null) {
            return;
        }
        if (status == Message.Status.ERROR) {
            errorView.setText(R.string.toktv_chat_status_error);
            errorView.setVisibility(View.VISIBLE);
            // On error the whole cell retries on tap; the listener is cleared otherwise so a cell
            // showing another message does not retry.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatManager.retryMessage(activity, chat, message);
                }
            });
        } else {
            errorView.setText("");
            errorView.setVisibility(View.GONE);
            setOnClickListener(null);
        }
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        super.setOnLongClickListener(listener);
        // The bubble gets the same listener so a long press on it also reaches the handler.
        bubble.setOnLongClickListener(listener);
    }

    @Override
    protected void release() {
        // Unregisters from SoundPlayer so the cell no longer receives playback callbacks.
        unbindPlayer();
    }
}
