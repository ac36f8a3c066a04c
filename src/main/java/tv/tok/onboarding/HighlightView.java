/*
 * Draws a ring centred in the view that grows and fades in a loop while highlighting is on.
 * startHighlight runs an endlessly repeating animator from 0 to 1, which stores its value in phase
 * and redraws; onDraw turns phase into radius and alpha. stopHighlight cancels the animator and
 * clears the ring, and the detach and attach hooks pause and resume it along with the view's
 * window.
 */
package tv.tok.onboarding;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import tv.tok.R;

/**
 * A ring that pulses out from the centre of the view it sits behind, to draw the user's eye.
 */
public class HighlightView extends View {
    private static final long PULSE_DURATION = 1200L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator pulse;
    private float phase;
    private boolean highlighting;

    public HighlightView(Context context) {
        this(context, null);
    }

    public HighlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(context.getResources().getColor(R.color.toktv_theme_color));
        // A plain View skips onDraw when it has no background unless this is cleared.
        setWillNotDraw(false);
    }

    public void startHighlight() {
        // Repeat calls do nothing, so only one animator runs.
        if (highlighting)
            return;
        highlighting = true;
        pulse = ValueAnimator.ofFloat(0.0F, 1.0F);
        pulse.setDuration(PULSE_DURATION);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setInterpolator(new DecelerateInterpolator());
        pulse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        pulse.start();
    }

    public void stopHighlight() {
        if (!highlighting)
            return;
        highlighting = false;
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        phase = 0.0F;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pulse != null)
            pulse.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow only cancels the animator and keeps it, so a view that is still
        // highlighting resumes the pulse when it is attached again.
        if (highlighting && pulse != null && !pulse.isStarted())
            pulse.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!highlighting)
            return;
        // For a 100x80 view, maxRadius is 40 and stroke is 6, so the radius runs from 37*0.6 =
        // 22.2 at phase 0 to 37 at phase 1 while alpha falls from 255 to 0; at full size the
        // ring's outer edge touches the shorter side.
        float maxRadius = Math.min(getWidth(), getHeight()) / 2.0F;
        float stroke = maxRadius * 0.15F;
        paint.setStrokeWidth(stroke);
        paint.setAlpha(Math.round(255 * (1.0F - phase)));
        float radius = (maxRadius - stroke / 2.0F) * (0.6F + 0.4F * phase);
        canvas.drawCircle(getWidth() / 2.0F, getHeight() / 2.0F, radius, paint);
    }
}
