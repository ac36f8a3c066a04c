/*
 * Scales a view from 1 down to 0 on both axes along an accelerating curve. As a visibility
 * animation, it cancels, and is cancelled by, other show or hide animations of the same view.
 */
package tv.tok.view.anim;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * Shrinks a badge to nothing, then hides it (INVISIBLE) at full size.
 */
public class BadgeHideAnimation extends Animator2 {

    public static BadgeHideAnimation of(View view) {
        return new BadgeHideAnimation(view);
    }

    private BadgeHideAnimation(View view) {
        super(view);
        setInterpolator(new AccelerateInterpolator());
    }

    @Override
    protected boolean changesVisibility() {
        return true;
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onUpdate(float fraction) {
        // For example, a fraction of 0.25 gives scale 0.75.
        view.setScaleX(1.0f - fraction);
        view.setScaleY(1.0f - fraction);
    }

    @Override
    protected void onEnd() {
        view.setVisibility(View.INVISIBLE);
        // The scale is reset after hiding so the next show starts from a normal view.
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
    }

    @Override
    protected void onCancel() {
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
    }
}
