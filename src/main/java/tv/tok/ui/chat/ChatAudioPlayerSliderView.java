/*
 * Draws an audio player's position bar as filled rectangles: one solid bar when not playing, and
 * when playing a solid part up to the slider, a faint part after it, and a slider block centred at
 * the current position. onLayout derives the geometry from the view size and marks it usable, and
 * onDraw paints nothing until that has happened. The three setters store state and invalidate so
 * the next draw reflects it.
 */
package tv.tok.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import tv.tok.R;

public class ChatAudioPlayerSliderView extends View {

    private RectF sliderRect;
    private float sliderPosition;
    private RectF barRect;
    private RectF progressRect;
    private Paint sliderPaint;
    private Paint barPaint;
    private Paint progressPaint;
    private float sliderWidth;
    private float barHeight;
    private float sliderHeight;
    /**
     * Distance the slider's centre can move: the view width minus one slider width, so the slider
     * never overhangs either edge at positions 0 and 1.
     */
    private float sliderTravel;
    private int width;
    private int height;
    /**
     * Set only when the last size change gave a positive width greater than the height.
     */
    private boolean laidOut;
    private boolean playing;

    public ChatAudioPlayerSliderView(Context context) {
        super(context);
        init(context);
    }

    public ChatAudioPlayerSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChatAudioPlayerSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        laidOut = false;
        playing = false;
        final Resources resources = context.getResources();

        barRect = new RectF();
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStyle(Paint.Style.FILL);

        progressRect = new RectF();
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.FILL);

        barHeight = resources.getDimension(R.dimen.toktv_chat_audioplayer_bar_height);

        sliderWidth = resources.getDimension(R.dimen.toktv_chat_audioplayer_slider_width);
        sliderRect = new RectF();
        sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sliderPaint.setStyle(Paint.Style.FILL);

        sliderPosition = 0F;
    }

    public void setSliderColor(int color) {
        sliderPaint.setColor(color);
        barPaint.setColor(color);
        // Keeps the colour's RGB and replaces its alpha with 0x40, about 25% opacity, so
        // 0xFF2196F3 becomes 0x402196F3 for the part after the slider.
        progressPaint.setColor((color & 0x00FFFFFF) | 0x40000000);
        invalidate();
    }

    /**
     * 0 puts the slider's centre at the bar's left end and 1 at its right end; the value is used
     * as given, without clamping.
     */
    public void setSliderPosition(float sliderPosition) {
        this.sliderPosition = sliderPosition;
        invalidate();
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Sizes are recomputed only when the bounds change; a view that is not wider than it is
        // tall stays undrawn.
        if (changed) {
            width = right - left;
            height = bottom - top;
            if (width > 0 && height > 0 && width > height) {
                sliderTravel = width - sliderWidth;
                sliderHeight = height * 0.9F;
                laidOut = true;
            } else {
                laidOut = false;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!laidOut)
            return;

        // The bar is inset by half a slider width on each side; with width 200 and slider width 10
        // it spans 5 to 195, and position 0.5 puts the slider at 95 to 105.
        final float barLeft = (width - sliderTravel) / 2F;
        final float barTop = (height - barHeight) / 2F;
        if (playing) {
            // Left edge of the slider, which also ends the solid part and starts the faint rest.
            final float leftRight = barLeft + sliderTravel * sliderPosition - sliderWidth / 2F;
            final float sliderTop = (height - sliderHeight) / 2F;
            barRect.set(barLeft, barTop, leftRight, barTop + barHeight);
            progressRect.set(leftRight, barTop, barLeft + sliderTravel, barTop + barHeight);
            sliderRect.set(leftRight, sliderTop, leftRight + sliderWidth, sliderTop + sliderHeight);
            canvas.drawRect(barRect, barPaint);
            canvas.drawRect(progressRect, progressPaint);
            canvas.drawRect(sliderRect, sliderPaint);
        } else {
            barRect.set(barLeft, barTop, barLeft + sliderTravel, barTop + barHeight);
            canvas.drawRect(barRect, barPaint);
        }
    }

}
