/*
 * Fades from the view's current alpha down to 0. As a visibility animation, it cancels a running
 * FadeIn or any other show of the same view.
 */
package tv.tok.view.anim;

import android.animation.TimeInterpolator;
import android.view.View;

/**
 * Takes a view's alpha to 0, then hides it (INVISIBLE) and restores its alpha. Cancelled, the
 * view stays visible at full alpha.
 */
public class FadeOut extends Animator2 {

    /**
     * The alpha at the start, so the fade continues from wherever an earlier animation left it.
     */
    private float startAlpha;

    public static FadeOut of(View view) {
        return new FadeOut(view);
    }

    public static Animator2 create(View view, OnAnimationStarted started, OnAnimationFinished finished) {
        return of(view).setListeners(started, finished);
    }

    public static Animator2 create(View view, long duration, TimeInterpolator interpolator,
                                   OnAnimationStarted started, OnAnimationFinished finished) {
        return of(view).setDuration(duration).setInterpolator(interpolator).setListeners(started, finished);
    }

    private FadeOut(View view) {
        super(view);
    }

    @Override
    protected boolean changesVisibility() {
        return true;
    }

    @Override
    protected void onStart() {
        // A view that is not visible counts as alpha 0 and stays transparent throughout.
        startAlpha = view.getVisibility() == View.VISIBLE ? view.getAlpha() : 0.0f;
    }

    @Override
    protected void onUpdate(float fraction) {
        // For example, a startAlpha of 0.8 at fraction 0.5 gives 0.4.
        view.setAlpha(startAlpha * (1.0f - fraction));
    }

    @Override
    protected void onEnd() {
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1.0f);
    }

    @Override
    protected void onCancel() {
        view.setAlpha(1.0f);
    }
}
