package tv.tok.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * A list item holding an inflated layout that reports each change of its pressed state.
 */
public class PressableItemView extends FrameLayout {

    public interface PressStateListener {
        void onPressStateChanged(android.view.View view, boolean pressed);
    }

    private PressStateListener listener;

    public PressableItemView(Context context) {
        super(context);
    }

    public PressableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressableItemView(Context context, int layoutResId) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResId, this, true);
    }

    public void setOnPressedListener(PressStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && listener != null)
            listener.onPressStateChanged(this, pressed);
    }
}
