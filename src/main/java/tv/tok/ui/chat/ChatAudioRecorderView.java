/*
 * Records a short voice clip with MediaRecorder inside a pill-shaped custom View, draws a live bar
 * graph of its loudness while recording, and then lets a tap play the clip back with a moving
 * slider. A single Status field drives the flow. It is PREPARING until a layout gives a wide
 * enough size, then READY_TO_RECORD, then RECORDING while the main-thread handler samples
 * amplitude every 100 ms. A stop keeps the clip only if it lasted at least 2000 ms, moving to
 * READY_TO_PLAY, and tapping toggles PLAYING. Playback runs through SoundPlayer with id 4, whose
 * callbacks move the status, and each transition is reported to the optional RecorderListener.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.Services;
import tv.tok.sound.SoundPlayer;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatFiles;
import tv.tok.conference.ConferenceManager;

public class ChatAudioRecorderView extends View {
    /**
     * Static, so every instance shares one main-looper handler; removeCallbacks still only drops
     * this view's samples because each instance owns its own updateRunnable.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private int viewWidth;
    private int viewHeight;
    private RectF bounds;
    private float cornerRadius;
    private Paint backgroundPaint;
    private float barWidth;
    private float barMargin;
    private RectF barRect;
    private float barRadius;
    private Paint barPaint;
    private float emptyBarHeight;
    private float minBarHeight;
    private float maxBarHeight;
    private float sliderWidth;
    private float sliderHeight;
    private Paint sliderPaint;
    private RectF sliderRect;
    /**
     * Fraction from 0 to 1 across the bar strip where the slider sits; -1 hides it, because
     * drawSlider only draws values of 0 or more.
     */
    private float sliderPosition;
    private Status status;
    private File recordingFile;
    /**
     * When true, the next resetRecording leaves the file on disk; the reset then sets it back to
     * false, so it applies to one clear only.
     */
    private boolean preserveAudioFile;
    private long startTime;
    private long recordingDuration;
    /**
     * One normalised peak per 100 ms sample, roughly 0 to 1; null before the first recording and
     * after each reset.
     */
    private List<Float> amplitudes;
    private MediaRecorder recorder;
    /**
     * One height value per drawn bar, allocated in onLayout; a value of -1 draws an empty,
     * fixed-height bar.
     */
    private float[] barValues;
    private Drawable playIcon;
    private Drawable stopIcon;
    private RecorderListener listener;
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            sampleAmplitude();
        }
    };

    enum Status {
        PREPARING, READY_TO_RECORD, RECORDING, READY_TO_PLAY,
        PLAYING
    }

    public ChatAudioRecorderView(Context context) {
        super(context);
        initPaints(context);
    }

    public ChatAudioRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public ChatAudioRecorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    /**
     * Sets the starting status to PREPARING as well as the paints; maxBarHeight, sliderHeight and
     * barValues stay unset until onLayout sees a usable size.
     */
    private void initPaints(Context context) {
        status = Status.PREPARING;
        Resources res = context.getResources();
        bounds = new RectF();
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(getColorCompat(R.color.toktv_chat_audiorecorder_bg));
        backgroundPaint.setStyle(Paint.Style.FILL);
        barWidth = res.getDimension(R.dimen.toktv_chat_audiorecorder_bar_width);
        barMargin = res.getDimension(R.dimen.toktv_chat_audiorecorder_bar_margin);
        emptyBarHeight = res.getDimension(R.dimen.toktv_chat_audiorecorder_bar_empty_height);
        minBarHeight = res.getDimension(R.dimen.toktv_chat_audiorecorder_bar_sound_min_height);
        barRect = new RectF();
        barRadius = barWidth / 2;
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(getColorCompat(R.color.toktv_chat_audiorecorder_bars));
        barPaint.setStyle(Paint.Style.FILL);
        sliderWidth = res.getDimension(R.dimen.toktv_chat_audiorecorder_slider_width);
        sliderRect = new RectF();
        sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sliderPaint.setColor(getColorCompat(R.color.toktv_chat_audiorecorder_slider));
        sliderPaint.setStyle(Paint.Style.FILL);
        sliderPosition = 0;
        preserveAudioFile = false;
        setClickable(true);
    }

    /**
     * Removes pending samples first so sampleAmplitude never runs after the recorder is released
     * and nulled below.
     */
    private void stopRecording() {
        handler.removeCallbacks(updateRunnable);
        boolean stopped = true;
        try {
            recorder.stop();
        } catch (Throwable e) {
            // no valid data was recorded, for example after a recorder error
            stopped = false;
        }
        try {
            recorder.release();
        } catch (Throwable e) {
        }
        Services.getAudioSession().endRecording();
        // Worked example: a start at 10 000 ms and a stop at 11 500 ms give 1500 ms, which is
        // under 2000, so the clip is discarded and reported as cancelled.
        recordingDuration = SystemClock.elapsedRealtime() - startTime;
        startTime = 0;
        recorder = null;
        // A failed stop, a stop less than 2000 ms after start, or one when the status is no longer
        // RECORDING, discards the file and reports a cancel, not a finished recording.
        if (stopped && status == Status.RECORDING && recordingDuration >= 2000) {
            // recording completed
            PorterDuffColorFilter filter = new PorterDuffColorFilter(
                    getColorCompat(R.color.toktv_chat_audiorecorder_actions),
                    PorterDuff.Mode.MULTIPLY);
            playIcon = getDrawableCompat(R.drawable.toktv_chat_play);
            stopIcon = getDrawableCompat(R.drawable.toktv_chat_stop);
            playIcon.setColorFilter(filter);
            stopIcon.setColorFilter(filter);
            // Registers for playback callbacks on this file; resetRecording unregisters only from
            // READY_TO_PLAY, so a clip being played must be stopped first, as cancel does.
            SoundPlayer.register(4, recordingFile.getAbsolutePath(), playbackCallback);
            status = Status.READY_TO_PLAY;
            if (listener != null) {
                listener.onRecordingStopped();
            }
        }
        else {
            resetRecording();
            if (listener != null) {
                listener.onRecordingCancelled();
            }
        }
        invalidate();
    }

    /**
     * Ignored unless a kept clip is idle; the slider restarts at 0 for each play.
     */
    private void startPlayback() {
        if (status != Status.READY_TO_PLAY) {
            return;
        }
        status = Status.PLAYING;
        sliderPosition = 0;
        Context context = getContext();
        // A zero volume only shows a hint; playback still starts.
        if (SoundPlayer.getVolume(context, 4) <= 0) {
            Toast.makeText(context, R.string.toktv_audio_volume, Toast.LENGTH_SHORT).show();
        }
        SoundPlayer.play(context, 4, recordingFile.getAbsolutePath());
        invalidate();
    }

    private void stopPlayback() {
        if (status != Status.PLAYING) {
            return;
        }
        status = Status.READY_TO_PLAY;
        sliderPosition = 0;
        SoundPlayer.stop(4);
        invalidate();
    }

    /**
     * Returns the view to READY_TO_RECORD from any state and drops the samples, icons and file
     * reference. The file is deleted unless preservation was requested.
     */
    private void resetRecording() {
        if (status == Status.READY_TO_PLAY) {
            SoundPlayer.unregister(4, recordingFile.getAbsolutePath(), playbackCallback);
        }
        amplitudes = null;
        startTime = recordingDuration = 0;
        playIcon = stopIcon = null;
        if (recordingFile != null && recordingFile.exists() && !preserveAudioFile) {
            recordingFile.delete();
        }
        recordingFile = null;
        preserveAudioFile = false;
        status = Status.READY_TO_RECORD;
    }

    /**
     * getMaxAmplitude gives the peak since its previous call, so dividing by 32767 maps full scale
     * to 1.0; a peak of 16384 becomes about 0.5. The loop re-posts itself and ends on the first
     * run after status leaves RECORDING.
     */
    private void sampleAmplitude() {
        if (status != Status.RECORDING) {
            return;
        }
        amplitudes.add(recorder.getMaxAmplitude() / 32767.0f);
        invalidate();
        handler.postDelayed(updateRunnable, 100);
    }

    private SoundPlayer.PlaybackStateListener playbackCallback = new SoundPlayer.PlaybackStateListener() {
        @Override
        public void onPlaybackStateChanged(boolean playing) {
            ChatAudioRecorderView.this.onPlaybackStateChanged(playing);
        }

        @Override
        public void onPlaybackProgress(float sourceBuffered, float sourceDuration) {
            ChatAudioRecorderView.this.onPlaybackProgress(sourceBuffered, sourceDuration);
        }
    };

    /**
     * Acts only when the reported state differs from the current status, so repeated callbacks
     * neither re-notify the listener nor redraw. Stopping also rewinds the slider to 0.
     */
    private void onPlaybackStateChanged(boolean playing) {
        if (playing) {
            if (status != Status.PLAYING) {
                status = Status.PLAYING;
                if (listener != null) {
                    listener.onPlaybackStarted();
                }
                invalidate();
            }
        }
        else {
            if (status != Status.READY_TO_PLAY) {
                status = Status.READY_TO_PLAY;
                sliderPosition = 0;
                if (listener != null) {
                    listener.onPlaybackStopped();
                }
                invalidate();
            }
        }
    }

    /**
     * Maps progress to a slider fraction. Any negative input hides the slider (-1), and reaching
     * or passing the duration pins it at 1. Otherwise it is the ratio, so 3 of 12 gives 0.25; when
     * both are 0 the second branch gives 1.
     */
    private void onPlaybackProgress(float sourceBuffered, float sourceDuration) {
        if (sourceBuffered < 0 || sourceDuration < 0) {
            sliderPosition = -1;
        }
        else if (sourceBuffered >= sourceDuration) {
            sliderPosition = 1;
        }
        else if (sourceDuration > 0){
            sliderPosition = sourceBuffered / sourceDuration;
        }
        invalidate();
    }

    /**
     * Keeps the newest samples at the right edge. With 5 samples and 20 bars, sIndex is -15, so
     * the first 15 bars are empty and the last 5 show samples 0 to 4. Once samples outnumber bars,
     * the graph scrolls and shows the latest ones.
     */
    private void drawRecordingBars(Canvas canvas) {
        int sIndex = amplitudes.size() - barValues.length;
        for (int i = 0; i < barValues.length; i++) {
            int soundIndex = sIndex + i;
            if (soundIndex >= 0) {
                barValues[i] = amplitudes.get(soundIndex);
            }
            else {
                barValues[i] = -1;
            }
        }
        drawBars(canvas);
    }

    /**
     * Squeezes the whole clip into the bar count, each bar taking the peak of its slice. With 50
     * samples and 20 bars there are 2.5 per bar, so bar 1 spans indexes 2 up to 5 exclusive and
     * takes the max of samples 2, 3 and 4. With fewer samples than bars the inner loop never runs
     * and samples repeat across bars.
     */
    private void drawPlaybackBars(Canvas canvas) {
        int sCount = amplitudes.size();
        if (sCount == 0) {
            return;
        }
        int bCount = barValues.length;
        float soundsPerBar = (float)sCount / (float)bCount;
        for (int i = 0; i < bCount; i++) {
            float rangeStart = soundsPerBar * i;
            int sStartIndex = (int)Math.floor(rangeStart);
            int sEndIndex = (int)Math.floor(rangeStart + soundsPerBar);
            // Clamps the exclusive end for the last bars so index sCount is never read.
            if (sEndIndex >= sCount) {
                sEndIndex = sCount - 1;
            }
            barValues[i] = amplitudes.get(sStartIndex);
            for (int si = sStartIndex + 1; si < sEndIndex; si++) {
                float sValue = amplitudes.get(si);
                if (sValue > barValues[i]) {
                    barValues[i] = sValue;
                }
            }
        }
        drawBars(canvas);
    }

    /**
     * Centres the strip horizontally. Each bar fills a slot of barWidth plus barMargin on both
     * sides, and its height grows linearly from minBarHeight at 0 to maxBarHeight at 1. Every bar
     * is centred vertically.
     */
    private void drawBars(Canvas canvas) {
        float barsPadding = (viewWidth - barValues.length * (barWidth + 2 * barMargin)) / 2;
        float x = barsPadding;
        for (float value : barValues) {
            float barHeight;
            if (value >= 0) {
                barHeight = minBarHeight + (maxBarHeight - minBarHeight) * value;
            }
            else {
                barHeight = emptyBarHeight;
            }
            float left = x + barMargin;
            float top = (viewHeight - barHeight) / 2;
            float right = left + barWidth;
            float bottom = top + barHeight;
            barRect.set(left, top, right, bottom);
            canvas.drawRoundRect(barRect, barRadius, barRadius, barPaint);

            x = right + barMargin;
        }
    }

    private void drawSlider(Canvas canvas) {
        if (sliderPosition >= 0) {
            float barsWidth = barValues.length * (barWidth + 2 * barMargin);
            // Starts at the left edge of the bar strip, adds the playback fraction of its width,
            // then subtracts half the slider width so the slider is centred on that point.
            float x = (viewWidth - barsWidth) / 2 + barsWidth * sliderPosition - sliderWidth / 2;
            float y = (viewHeight - sliderHeight) / 2;
            sliderRect.set(x, y, x + sliderWidth, y + sliderHeight);
            canvas.drawRect(sliderRect, sliderPaint);
        }
    }

    /**
     * Draws the icon at its intrinsic size, centred in the view.
     */
    private void drawIcon(Canvas canvas, Drawable icon) {
        int iconWidth = icon.getIntrinsicWidth();
        int iconHeight = icon.getIntrinsicHeight();
        int l = (viewWidth - iconWidth) / 2;
        int t = (viewHeight - iconHeight) / 2;
        icon.setBounds(l, t, l + iconWidth, t + iconHeight);
        icon.draw(canvas);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private int getColorCompat(int id) {
        // On API 23 and later, uses the theme-aware overload with a null theme; older releases
        // take the deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getResources().getColor(id, null);
        }
        else {
            return getResources().getColor(id);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private Drawable getDrawableCompat(int id) {
        // On API 22 and later, uses the two-argument form with a null theme; otherwise it falls
        // back to the deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return getResources().getDrawable(id, null);
        }
        else {
            return getResources().getDrawable(id);
        }
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    public interface RecorderListener {
        void onReadyToRecord();
        void onRecordingStarted();
        void onRecordingStopped();
        void onRecordingCancelled();
        void onPlaybackStarted();
        void onPlaybackStopped();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Work runs only when the size or position changed. A usable size needs a positive width
        // that is greater than the height.
        if (changed) {
            viewWidth = right - left;
            viewHeight = bottom - top;
            if (viewWidth > 0 && viewHeight > 0 && viewWidth > viewHeight) {
                cornerRadius = viewHeight / 2f;
                bounds.set(0, 0, viewWidth, viewHeight);
                maxBarHeight = viewHeight * 0.75f;
                // Takes away one view height, a half-height end cap on each side, before fitting
                // bar slots. A 300 by 60 view with 6-pixel slots gets (300 - 60) / 6 = 40 bars,
                // bars up to 45 high and a 48-high slider.
                int barsCount = (int) Math.floor(
                        (viewWidth - (viewHeight / 2f) * 2)
                                / (barWidth + 2 * barMargin));
                // The array is reallocated only when the count changes, so an unchanged size keeps
                // the old values.
                if (barValues == null || barValues.length != barsCount) {
                    barValues = new float[barsCount];
                }
                sliderHeight = viewHeight * 0.8f;
                // onReadyToRecord fires only on the move out of PREPARING. An unusable size sends
                // READY_TO_RECORD back to PREPARING, while recording and playback states keep
                // their status.
                if (status == Status.PREPARING) {
                    status = Status.READY_TO_RECORD;
                    if (listener != null) {
                        listener.onReadyToRecord();
                    }
                }
            }
            else if (status == Status.READY_TO_RECORD) {
                status = Status.PREPARING;
            }
        }
    }

    public boolean isReadyToRecord() {
        return status == Status.READY_TO_RECORD;
    }

    /**
     * Stops at once, unlike stopRecordingDelayed; in states other than RECORDING and PLAYING
     * nothing happens.
     */
    public void stopCurrent() {
        switch (status) {
            case RECORDING:
                stopRecording();
                break;
            case PLAYING:
                stopPlayback();
                break;
            default:
                // no action
                break;
        }
    }

    /**
     * Returns silently when not ready or during a conference. If prepare or start throws, it
     * releases the recorder, resets to READY_TO_RECORD, which deletes the new file, and rethrows.
     */
    @SuppressLint("NewApi")
    public void startRecording(Chat chat) throws Exception {
        if (status != Status.READY_TO_RECORD) {
            return;
        }
        if (ConferenceManager.isInConference()) {
            return;
        }
        amplitudes = new ArrayList<>();
        recordingFile = ChatFiles.createAudioFile(getContext(), chat);
        recorder = new MediaRecorder();
        recorder.setOutputFile(recordingFile.getAbsolutePath());
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        // Mono AAC at 11025 Hz and 20000 bps in an MPEG-4 container; getRecordingType reports the
        // matching "audio/mp4".
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioChannels(1);
        recorder.setAudioEncodingBitRate(20000);
        recorder.setAudioSamplingRate(11025);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Reaching 30 seconds ends the recording through the info listener; that length passes the
        // 2000 ms minimum, so the clip is kept.
        recorder.setMaxDuration(30 * 1000); // 30 seconds
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what ==  MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording();
                }
            }
        });
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                // A recorder error also goes through stopRecording; if stop then throws, the clip
                // is discarded as cancelled.
                stopRecording();
            }
        });
        Services.getAudioSession().beginRecording();
        // Time is taken before prepare, so preparation time counts toward the measured duration.
        startTime = SystemClock.elapsedRealtime();
        try {
            recorder.prepare();
            recorder.getMaxAmplitude();
            recorder.start();
        } catch (Exception e) {
            Log.e(AppConfig.logTag, "unable to start PTT media recorder", e);
            recorder.release();
            recorder = null;
            Services.getAudioSession().endRecording();
            resetRecording();
            invalidate();
            throw e;
        }
        // The first amplitude sample runs 100 ms after start.
        handler.postDelayed(updateRunnable, 100);
        status = Status.RECORDING;
        if (listener != null) {
            listener.onRecordingStarted();
        }
        invalidate();
    }

    /**
     * Delays the stop by 500 ms. A release 1700 ms after start stops at about 2200 ms, so the clip
     * is kept rather than cancelled.
     */
    public void stopRecordingDelayed() {
        if (status != Status.RECORDING) {
            return;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The limit, or an earlier delayed stop, may have stopped it meanwhile.
                if (status == Status.RECORDING) {
                    stopRecording();
                }
            }
        }, 500);
    }

    /**
     * Non-null only while a kept clip exists.
     */
    public File getRecordingFile() {
        if (status == Status.READY_TO_PLAY || status == Status.PLAYING) {
            return recordingFile;
        }
        else {
            return null;
        }
    }

    public String getRecordingType() {
        return "audio/mp4";
    }

    /**
     * Returns -1 unless a kept clip exists; otherwise it is the measured milliseconds.
     */
    public long getRecordingDuration() {
        if (status == Status.READY_TO_PLAY || status == Status.PLAYING) {
            return recordingDuration;
        }
        else {
            return -1;
        }
    }

    public void setPreserveAudioFileOnClear(boolean preserve) {
        this.preserveAudioFile = preserve;
    }

    /**
     * The missing breaks are needed so each case runs the ones below it. From RECORDING the clip
     * is stopped, which reports stopped or cancelled, then playback is stopped (a no-op unless
     * PLAYING), then it is reset. Any active state therefore ends in READY_TO_RECORD.
     */
    public void cancel() {
        switch (status) {
            case RECORDING:
                stopRecording();
            case PLAYING:
                stopPlayback();
            case READY_TO_PLAY: {
                resetRecording();
                invalidate();
                break;
            }
            case PREPARING:
            case READY_TO_RECORD: {
                // no action
                break;
            }
        }
    }

    /**
     * Toggles between playing and stopping a kept clip and ignores taps in other states; it
     * returns false in every case.
     */
    @Override
    public boolean performClick() {
        if (status == Status.READY_TO_PLAY) {
            startPlayback();
        }
        else if (status == Status.PLAYING) {
            stopPlayback();
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rounded background is always drawn. PREPARING and READY_TO_RECORD draw nothing else,
        // and playback states add the compressed bars and the matching icon.
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint);
        switch (status) {
            case RECORDING: {
                drawRecordingBars(canvas);
                break;
            }
            case PLAYING: {
                drawPlaybackBars(canvas);
                drawSlider(canvas);
                drawIcon(canvas, stopIcon);
                break;
            }
            case READY_TO_PLAY: {
                drawPlaybackBars(canvas);
                drawIcon(canvas, playIcon);
                break;
            }
        }
    }
}
