package tv.tok.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ScrollView that, while touch-traversable, neither scrolls nor takes touches itself: its
 * children still get theirs, and a touch no child takes goes on to the views below.
 */
public class ScrollView extends android.widget.ScrollView {

    private boolean touchTraversable;

    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTouchTraversable(boolean touchTraversable) {
        this.touchTraversable = touchTraversable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !touchTraversable && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !touchTraversable && super.onTouchEvent(ev);
    }
}
