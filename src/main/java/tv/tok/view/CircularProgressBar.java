package tv.tok.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring (border colour) with an arc over it from 12 o'clock, clockwise, for the progress in
 * percent (0 to 100). A layout sets the colours with android:progressTint and
 * android:progressBackgroundTint.
 */
public class CircularProgressBar extends View {

    private static final int[] ATTRS = {android.R.attr.progressTint, android.R.attr.progressBackgroundTint};

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;
    private int progressColor = 0xffffffff;
    private int borderColor = 0x66ffffff;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, 0);
            progressColor = a.getColor(0, progressColor);
            borderColor = a.getColor(1, borderColor);
            a.recycle();
        }
        float stroke = 3.0f * getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(stroke);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(float percent) {
        progress = Math.max(0.0f, Math.min(100.0f, percent));
        invalidate();
    }

    public int getProgressColor() {
        return progressColor;
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = borderPaint.getStrokeWidth() / 2.0f;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        borderPaint.setColor(borderColor);
        progressPaint.setColor(progressColor);
        canvas.drawOval(oval, borderPaint);
        if (progress > 0.0f)
            canvas.drawArc(oval, -90.0f, 360.0f * progress / 100.0f, false, progressPaint);
    }
}
