/*
 * Slides a view from fully out past an edge back to its place; whether it finishes or is
 * cancelled, it ends at translation 0.
 */
package tv.tok.view.anim;

import android.animation.TimeInterpolator;
import android.view.View;

/**
 * Shows a view and slides it in from the given edge.
 */
public class SlideIn extends Slide {

    public static Animator2 create(View view, SlideDirection direction, long duration, TimeInterpolator interpolator,
                                   OnAnimationStarted started, OnAnimationFinished finished) {
        return new SlideIn(view, direction).setDuration(duration).setInterpolator(interpolator)
                .setListeners(started, finished);
    }

    private SlideIn(View view, SlideDirection direction) {
        super(view, direction);
    }

    @Override
    protected void onStart() {
        // The view is placed out before it becomes VISIBLE, so it never appears in place first.
        placeOut(1.0f);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onUpdate(float fraction) {
        // For BOTTOM and a height of 200, a fraction of 0.25 gives translationY 200 × 0.75 = 150.
        placeOut(1.0f - fraction);
    }

    @Override
    protected void onEnd() {
        placeOut(0.0f);
    }

    @Override
    protected void onCancel() {
        placeOut(0.0f);
    }
}
