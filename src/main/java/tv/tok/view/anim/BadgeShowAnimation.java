/*
 * Grows a view from scale 0 to 1 on both axes and leaves it at scale 1 whether the animation ends
 * or is cancelled.
 */
package tv.tok.view.anim;

import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * Shows a badge by growing it from nothing with a slight overshoot.
 */
public class BadgeShowAnimation extends Animator2 {

    public static BadgeShowAnimation of(View view) {
        return new BadgeShowAnimation(view);
    }

    private BadgeShowAnimation(View view) {
        super(view);
        setInterpolator(new OvershootInterpolator());
    }

    @Override
    protected boolean changesVisibility() {
        return true;
    }

    @Override
    protected void onStart() {
        // The scale is set to 0 before the view is made visible, so it never flashes at full size.
        view.setScaleX(0.0f);
        view.setScaleY(0.0f);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onUpdate(float fraction) {
        // The overshoot interpolator carries the fraction above 1 near the end, so the badge
        // briefly grows past full size.
        view.setScaleX(fraction);
        view.setScaleY(fraction);
    }

    @Override
    protected void onEnd() {
        onUpdate(1.0f);
    }

    @Override
    protected void onCancel() {
        onUpdate(1.0f);
    }
}
