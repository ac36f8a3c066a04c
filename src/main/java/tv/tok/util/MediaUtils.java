/*
 * Reads an image's stored pixel size with a bounds-only decode, then finds the rotation that shows
 * it upright. getMediaInfo returns null when the size can't be read. readOrientation tries EXIF on
 * API 24 and later, then the MediaStore orientation column for content: URIs, and otherwise gives
 * 0. Each attempt opens its own stream or cursor and closes it in finally.
 */
package tv.tok.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.InputStream;

public final class MediaUtils {

    /**
     * Stored pixel size of an image and the clockwise rotation, in degrees, that shows it upright.
     */
    public static final class MediaInfo {
        public final int width;
        public final int height;
        /**
         * For EXIF this is 0, 90, 180 or 270. The MediaStore value is passed through as stored.
         */
        public final int orientation;

        MediaInfo(int width, int height, int orientation) {
            this.width = width;
            this.height = height;
            this.orientation = orientation;
        }
    }

    private MediaUtils() {
    }

    /**
     * null when the image can't be opened or decoded.
     */
    public static MediaInfo getMediaInfo(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = null;
        // Any exception while opening or decoding, for example a missing file or a denied
        // permission, becomes null.
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                return null;
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
        // outWidth stays -1 when the stream is not an image.
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        return new MediaInfo(options.outWidth, options.outHeight, readOrientation(context, uri));
    }

    private static int readOrientation(Context context, Uri uri) {
        // The ExifInterface constructor that takes an InputStream needs API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                if (in != null) {
                    int exif = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    // Only the three pure rotations map to degrees. Flipped or transposed values,
                    // and a missing tag, give 0. Once EXIF is read, even a 0 result is returned
                    // without consulting MediaStore.
                    switch (exif) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            return 90;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            return 180;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            return 270;
                        default:
                            return 0;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                IoUtils.closeQuietly(in);
            }
        }
        // Reached below API 24, or when the EXIF stream could not be opened or parsed.
        if ("content".equals(uri.getScheme())) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(uri,
                        new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
                // The query asks for one column, so index 0 on the first row is the orientation.
                if (c != null && c.moveToFirst())
                    return c.getInt(0);
            } catch (Exception ignored) {
            } finally {
                if (c != null)
                    c.close();
            }
        }
        return 0;
    }
}
