/*
 * Decodes images from content-resolver URIs in two passes, and keeps one group-photo file in the
 * app's files directory. The first pass reads only the size, and the second decodes subsampled and
 * is then trimmed to the exact fitted size. setGroupPhoto writes the incoming stream to a
 * temporary file, renames it over the stored file, and then posts a notification to the registered
 * listeners on the main thread. loadGroupPhoto reads that file back through load. The listeners
 * sit in one static list shared by every caller.
 */
package tv.tok.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Decodes images scaled to a bound, and keeps the group-photo background: the latest one received
 * is stored in the app's files and announced to the GroupPhotoListeners.
 */
public final class BitmapLoader {

    public interface GroupPhotoListener {
        void onGroupPhotoReady(boolean hasSound, String sound, boolean hasVibration);
    }

    private static final String GROUP_PHOTO_FILE = "toktv_groupphoto_bg";
    /**
     * Copy-on-write, so the posted loop iterates over a snapshot, and adding or removing a
     * listener during a notification does not throw.
     */
    private static final List<GroupPhotoListener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BitmapLoader() {
    }

    public static void addListener(GroupPhotoListener listener) {
        // Null and duplicate registrations are ignored, so a listener is called at most once per
        // stored photo.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public static void removeListener(GroupPhotoListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stores a new group-photo background and tells the listeners on the main thread.
     */
    public static void setGroupPhoto(Context context, InputStream image, final boolean hasSound,
                                     final String sound, final boolean hasVibration) throws IOException {
        File target = groupPhotoFile(context);
        // Writing to a side file and renaming it means the target is never half-written, and on
        // failure the previous photo stays in place.
        File temp = new File(target.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            IoUtils.copy(image, out);
        } finally {
            IoUtils.closeQuietly(out);
        }
        // A failed rename deletes the temporary file and throws before any listener is told.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("unable to store " + target);
        }
        // Posting runs the listeners on the main thread whatever thread stored the photo, and only
        // after the file is in place.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupPhotoListener l : listeners)
                    l.onGroupPhotoReady(hasSound, sound, hasVibration);
            }
        });
    }

    /**
     * The group-photo background fitted into maxDimension x maxDimension, or null if there is none
     * or it can't be decoded.
     */
    public static Bitmap loadGroupPhoto(Context context, int maxDimension) {
        File file = groupPhotoFile(context);
        if (!file.isFile())
            return null;
        try {
            // Fits into a square, so a 2000x1000 photo with maxDimension 500 comes back as
            // 500x250.
            return load(context, Uri.fromFile(file), maxDimension, maxDimension);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Decodes the image fitted into maxWidth x maxHeight, keeping its aspect ratio and never
     * enlarging it. A bound <= 0 leaves that side free.
     */
    public static Bitmap load(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated; the stream is opened again for the second pass because decode consumes it.
        decode(context, uri, bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0)
            throw new IOException("not an image: " + uri);

        // Starting at 1 means min can only shrink: 4000x3000 into 1000x1000 gives min(1, 0.25,
        // 0.333) = 0.25, so the target is 1000x750.
        float scale = 1.0f;
        if (maxWidth > 0)
            scale = Math.min(scale, (float) maxWidth / width);
        if (maxHeight > 0)
            scale = Math.min(scale, (float) maxHeight / height);
        // max(1, …) keeps a very small scale from producing a zero-sized side.
        int targetWidth = Math.max(1, Math.round(width * scale));
        int targetHeight = Math.max(1, Math.round(height * scale));

        int sample = 1;
        // Doubles sample while both halved sides still reach the target. For 4000x3000 toward
        // 1000x750, 2000x1500 and 1000x750 pass and 500x375 fails, so sample 4 decodes exactly
        // 1000x750.
        while (width / (sample * 2) >= targetWidth && height / (sample * 2) >= targetHeight)
            sample *= 2;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null)
            throw new IOException("unable to decode " + uri);
        // Subsampling only reaches powers of two, so any excess is removed by filtered scaling:
        // 3000x3000 into 1000 decodes at sample 2 as 1500x1500, then scales to 1000x1000.
        if (bitmap.getWidth() > targetWidth || bitmap.getHeight() > targetHeight) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
            // createScaledBitmap can hand back the same object, so the input is recycled only when
            // a new bitmap was made.
            if (scaled != bitmap)
                bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * A new bitmap newWidth wide with the same aspect ratio; the source is left untouched.
     */
    public static Bitmap scale(Bitmap source, int newWidth) {
        // Height follows the aspect ratio: 400x300 scaled to width 200 gives 150.
        int newHeight = Math.max(1, Math.round((float) source.getHeight() * newWidth / source.getWidth()));
        // getConfig can return null, so ARGB_8888 is used then.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, config);
        Matrix matrix = new Matrix();
        matrix.setScale((float) newWidth / source.getWidth(), (float) newHeight / source.getHeight());
        // FILTER_BITMAP_FLAG makes the drawing sample bilinearly instead of picking nearest
        // pixels.
        new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        // Opening through the ContentResolver accepts file:, content: and android.resource: URIs;
        // the stream is closed whatever decode does.
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null)
            throw new IOException("unable to open " + uri);
        try {
            // Returns null both in bounds-only mode and when the data can't be decoded, so callers
            // check the out fields or the null themselves.
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    private static File groupPhotoFile(Context context) {
        return new File(context.getFilesDir(), GROUP_PHOTO_FILE);
    }
}
