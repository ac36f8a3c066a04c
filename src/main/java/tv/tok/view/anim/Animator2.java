/*
 * Wraps a ValueAnimator running from 0 to 1 and passes each frame's fraction to onUpdate, with
 * onStart before the first frame and onEnd or onCancel at the close. A static weak map from each
 * view to its running visibility animation keeps show and hide animations of one view exclusive.
 * finish() runs the subclass hook first, then the finished listener, then the set hook that
 * AnimationSet installs.
 */
package tv.tok.view.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One animation of one view, run by a ValueAnimator on the main thread. Subclasses set the view's
 * state for each fraction; the finished callback runs once per start, with cancelled telling
 * whether cancel() stopped it. A new animation that shows or hides a view cancels the one still
 * showing or hiding the same view.
 */
public abstract class Animator2 {

    public interface OnAnimationStarted {
        void onStarted(Animator2 animator);
    }

    public interface OnAnimationFinished {
        void onFinished(Animator2 animator, boolean cancelled);
    }

    static final long DEFAULT_DURATION = 300L;

    /**
     * Weak keys let views that are gone be collected; only animations whose changesVisibility()
     * returns true are entered.
     */
    private static final Map<View, Animator2> visibilityAnimations = new WeakHashMap<>();

    protected final View view;
    private long duration = DEFAULT_DURATION;
    private TimeInterpolator interpolator;
    private OnAnimationStarted startedListener;
    private OnAnimationFinished finishedListener;
    /**
     * Written directly by AnimationSet and called after finishedListener.
     */
    OnAnimationFinished setHook;
    /**
     * Non-null only while running; it doubles as the running flag that makes a second start() a
     * no-op.
     */
    private ValueAnimator animator;
    private boolean cancelled;

    protected Animator2(View view) {
        this.view = view;
    }

    public Animator2 setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public Animator2 setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    Animator2 setListeners(OnAnimationStarted started, OnAnimationFinished finished) {
        this.startedListener = started;
        this.finishedListener = finished;
        return this;
    }

    public void start() {
        if (animator != null)
            return;
        if (changesVisibility()) {
            // The new animation is registered before the old one is cancelled. ValueAnimator
            // reports the cancel and the end synchronously, so the old finish sees it no longer
            // owns the entry and leaves it alone, and its onCancel runs before this onStart.
            Animator2 previous = visibilityAnimations.put(view, this);
            if (previous != null && previous != this)
                previous.cancel();
        }
        // Reset on each run. The cancel callback sets it before onAnimationEnd, which
        // ValueAnimator also calls after a cancel, so finish() sees the right value.
        cancelled = false;
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(duration);
        if (interpolator != null)
            animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                onUpdate(a.getAnimatedFraction());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                finish();
            }
        });
        onStart();
        if (startedListener != null)
            startedListener.onStarted(this);
        animator.start();
    }

    public void cancel() {
        if (animator != null)
            animator.cancel();
    }

    private void finish() {
        // Cleared first so a listener below may start this animation again.
        animator = null;
        if (changesVisibility() && visibilityAnimations.get(view) == this)
            visibilityAnimations.remove(view);
        if (cancelled)
            onCancel();
        else
            onEnd();
        if (finishedListener != null)
            finishedListener.onFinished(this, cancelled);
        if (setHook != null)
            setHook.onFinished(this, cancelled);
    }

    protected boolean changesVisibility() {
        return false;
    }

    protected abstract void onStart();

    protected abstract void onUpdate(float fraction);

    protected abstract void onEnd();

    protected void onCancel() {
    }
}
