package tv.tok.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

/**
 * A square, circular picture as large as the space its parent offers.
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
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        boolean wFree = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED;
        boolean hFree = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED;
        if (wFree && hFree) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int side = wFree ? h : hFree ? w : Math.min(w, h);
        setMeasuredDimension(side, side);
    }
}
