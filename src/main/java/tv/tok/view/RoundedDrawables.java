/*
 * Paints a bitmap through a shader, so drawing a rounded rectangle fills that shape with the
 * bitmap's pixels. A bounds change resizes the shape and rescales the shader to fit it. Each draw
 * then caps the corner radius to the current bounds. Until bounds are set the shape is empty and
 * nothing shows.
 */
package tv.tok.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Drawables that show a bitmap stretched to their bounds with rounded corners.
 */
public final class RoundedDrawables {

    private RoundedDrawables() {
    }

    public static Rounded create(Bitmap bitmap) {
        return new Rounded(bitmap);
    }

    public static final class Rounded extends Drawable {

        private final Bitmap bitmap;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final BitmapShader shader;
        private final Matrix matrix = new Matrix();
        private final RectF rect = new RectF();
        private float radius;

        Rounded(Bitmap bitmap) {
            this.bitmap = bitmap;
            // CLAMP repeats edge pixels past the bitmap, which covers only rounding slivers at the
            // bounds' edges.
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }

        /**
         * Corner radius in pixels; a radius of half the shorter side or more gives a circle or
         * stadium shape.
         */
        public Rounded withRadius(float radius) {
            this.radius = radius;
            invalidateSelf();
            return this;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            rect.set(bounds);
            // Each axis is scaled on its own, so aspect is not kept: a 100x50 bitmap in 200x200
            // bounds scales by 2 and 4.
            matrix.setScale((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
            // The translation comes after the scale, so the offset stays in bounds pixels and is
            // not scaled.
            matrix.postTranslate(bounds.left, bounds.top);
            shader.setLocalMatrix(matrix);
        }

        @Override
        public void draw(Canvas canvas) {
            // A radius of 40 on a 60x100 rect is capped at 30, giving fully round short ends.
            float r = Math.min(radius, Math.min(rect.width(), rect.height()) / 2.0f);
            canvas.drawRoundRect(rect, r, r, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return bitmap.getWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return bitmap.getHeight();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Rounded corners leave transparent pixels, so the drawable never reports itself
            // opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
