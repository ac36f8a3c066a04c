package tv.tok.view.anim;

/**
 * The edge a view slides in from or out to.
 */
public enum SlideDirection {
    LEFT(-1, 0),
    TOP(0, -1),
    RIGHT(1, 0),
    BOTTOM(0, 1);

    final int dx;
    final int dy;

    SlideDirection(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }
}
