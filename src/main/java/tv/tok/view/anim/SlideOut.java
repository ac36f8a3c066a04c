package tv.tok.view.anim;

import android.animation.TimeInterpolator;
import android.view.View;

/**
 * Slides a view out past the given edge, then hides it (INVISIBLE) back in place. Cancelled, it
 * stays visible in place.
 */
public class SlideOut extends Slide {

    public static Animator2 create(View view, SlideDirection direction, long duration, TimeInterpolator interpolator,
                                   OnAnimationStarted started, OnAnimationFinished finished) {
        return new SlideOut(view, direction).setDuration(duration).setInterpolator(interpolator)
                .setListeners(started, finished);
    }

    private SlideOut(View view, SlideDirection direction) {
        super(view, direction);
    }

    @Override
    protected void onStart() {
        placeOut(0.0f);
    }

    @Override
    protected void onUpdate(float fraction) {
        placeOut(fraction);
    }

    @Override
    protected void onEnd() {
        view.setVisibility(View.INVISIBLE);
        placeOut(0.0f);
    }

    @Override
    protected void onCancel() {
        placeOut(0.0f);
    }
}
