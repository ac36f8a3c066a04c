package tv.tok.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import tv.tok.R;

/**
 * A square, circular picture in the button handle's size, unless its parent sets the size.
 */
public class PictureView extends android.widget.ImageView {

    public PictureView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    public void setPicture(Bitmap bitmap) {
        if (bitmap == null) {
            setImageDrawable(null);
            return;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
        setImageDrawable(RoundedDrawables.create(square).withRadius(side));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int side = getResources().getDimensionPixelSize(R.dimen.toktv_button_size);
        side = Math.min(resolveSize(side, widthMeasureSpec), resolveSize(side, heightMeasureSpec));
        setMeasuredDimension(side, side);
    }
}
