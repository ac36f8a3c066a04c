/*
 * Turns an image into a tiny PNG thumbnail. It scales the size so the larger side becomes 20 px
 * and loads the bitmap at that size, then rotates it and compresses it.
 */
package tv.tok.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

import tv.tok.util.BitmapLoader;
import tv.tok.util.IoUtils;

public class PictureEncoder {
    public static byte[] compressPicture(Context context, Uri src, int width, int height, int degrees) {
        // Example: 400x300 gives factors 0.05 and about 0.067; the smaller one yields 20x15.
        float scaleFactorX = 20.0f / width;
        float scaleFactorY = 20.0f / height;

        float scaleFactor = Math.min(scaleFactorX, scaleFactorY);
        width = Math.round(width * scaleFactor);
        height = Math.round(height * scaleFactor);

        // resize the image
        Bitmap srcImage, rsrcImage;
        try {
            srcImage = BitmapLoader.load(context, src, width, height);
        } catch (Exception e) {
            // Any load failure returns null instead of bytes.
            return null;
        }


        // createScaledBitmap may return the same instance, so the source is recycled only when a
        // new bitmap was made. The rotation step below follows the same rule.
        if (srcImage != (rsrcImage = Bitmap.createScaledBitmap(srcImage, width, height, true))) {
            srcImage.recycle();
        }

        srcImage = rsrcImage;

        // now adjust the image
        if (degrees % 180 == 90) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            if (srcImage != (rsrcImage = Bitmap.createBitmap(srcImage, 0, 0, width, height, matrix, true))) {
                srcImage.recycle();
            }
            srcImage = rsrcImage;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 80 has no effect.
        srcImage.compress(Bitmap.CompressFormat.PNG, 80, out);
        IoUtils.closeQuietly(out);
        srcImage.recycle();

        return out.toByteArray();
    }
}
