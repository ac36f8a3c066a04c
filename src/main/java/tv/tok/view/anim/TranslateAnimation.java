/*
 * Moves the view's translation linearly by dx and dy from its value at start. It does not change
 * visibility, so it runs alongside show or hide animations of the same view.
 */
package tv.tok.view.anim;

import android.view.View;

/**
 * Moves a view by (dx, dy) from where it stands, through its translation.
 */
public class TranslateAnimation extends Animator2 {

    private final float dx;
    private final float dy;
    private float fromX;
    private float fromY;

    public TranslateAnimation(View view, float dx, float dy) {
        super(view);
        this.dx = dx;
        this.dy = dy;
    }

    @Override
    protected void onStart() {
        fromX = view.getTranslationX();
        fromY = view.getTranslationY();
    }

    @Override
    protected void onUpdate(float fraction) {
        // For example, starting at 10 with dx 50, a fraction of 0.4 gives 30.
        view.setTranslationX(fromX + dx * fraction);
        view.setTranslationY(fromY + dy * fraction);
    }

    /**
     * With no onCancel override, a cancelled move stays where it stopped.
     */
    @Override
    protected void onEnd() {
        onUpdate(1.0f);
    }
}
