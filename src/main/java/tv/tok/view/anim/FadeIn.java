/*
 * Fades a view in by driving its alpha from 0 to 1, ending at alpha 1 whether it finishes or is
 * cancelled.
 */
package tv.tok.view.anim;

import android.animation.TimeInterpolator;
import android.view.View;

/**
 * Shows a view and takes its alpha from 0 to 1.
 */
public class FadeIn extends Animator2 {

    public static FadeIn of(View view) {
        return new FadeIn(view);
    }

    public static Animator2 create(View view, OnAnimationStarted started, OnAnimationFinished finished) {
        return of(view).setListeners(started, finished);
    }

    /**
     * A null interpolator is stored as null, and Animator2.start then keeps the ValueAnimator's
     * default curve.
     */
    public static Animator2 create(View view, long duration, TimeInterpolator interpolator,
                                   OnAnimationStarted started, OnAnimationFinished finished) {
        return of(view).setDuration(duration).setInterpolator(interpolator).setListeners(started, finished);
    }

    private FadeIn(View view) {
        super(view);
    }

    @Override
    protected boolean changesVisibility() {
        return true;
    }

    @Override
    protected void onStart() {
        // Alpha goes to 0 before VISIBLE so that no frame shows the view at its old alpha.
        view.setAlpha(0.0f);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onUpdate(float fraction) {
        view.setAlpha(fraction);
    }

    @Override
    protected void onEnd() {
        view.setAlpha(1.0f);
    }

    @Override
    protected void onCancel() {
        view.setAlpha(1.0f);
    }
}
