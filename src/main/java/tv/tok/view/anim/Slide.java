package tv.tok.view.anim;

import android.view.View;

/**
 * Moves a view between its place and just past one edge, by its own size (the screen's size while
 * it is not laid out yet).
 */
abstract class Slide extends Animator2 {

    private final SlideDirection direction;

    Slide(View view, SlideDirection direction) {
        super(view);
        this.direction = direction;
    }

    @Override
    protected boolean changesVisibility() {
        return true;
    }

    /**
     * Sets the translation to the given share of the way out (0 = in place, 1 = out).
     */
    void placeOut(float share) {
        int w = view.getWidth();
        int h = view.getHeight();
        if (w == 0)
            w = view.getResources().getDisplayMetrics().widthPixels;
        if (h == 0)
            h = view.getResources().getDisplayMetrics().heightPixels;
        view.setTranslationX(direction.dx * w * share);
        view.setTranslationY(direction.dy * h * share);
    }
}
