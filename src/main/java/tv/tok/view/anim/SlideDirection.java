package tv.tok.view.anim;

/**
 * The edge a view slides in from or out to.
 */
public enum SlideDirection {
    BOTTOM(0, 1);

    final int dx;
    final int dy;

    SlideDirection(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }
}
