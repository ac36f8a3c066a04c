package tv.tok.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

/**
 * An ImageView whose icon can be tinted with one colour.
 */
public class ImageView extends android.widget.ImageView {

    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTokTvColorFilter(int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void clearTokTvColorFilter() {
        clearColorFilter();
    }
}
