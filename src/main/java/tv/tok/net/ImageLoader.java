/*
 * Turns an image URL into a Bitmap bounded by maxWidth and maxHeight. load first checks an
 * in-memory LruCache keyed by URL and bounds. On a miss, a two-thread daemon pool resolves the URL
 * to a local Uri through localUri, which first downloads http and https sources into a cache file.
 * It then decodes the image with BitmapLoader and keeps the result in memory until release evicts
 * it by identity.
 */
package tv.tok.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import tv.tok.util.BitmapLoader;
import tv.tok.util.HashUtils;
import tv.tok.util.IoUtils;

/**
 * Loads images by URL off the main thread, scaled to fit a bound. Downloads are kept in the
 * cache dir and decoded bitmaps in memory until released. The callback runs on a loader thread,
 * or at once on the caller's thread when the bitmap is already in memory.
 */
public final class ImageLoader {

    public interface Callback {
        void onBitmapLoaded(String url, Bitmap bitmap);

        void onError(String url);
    }

    private static final String TAG = "TokTv.ImageLoader";
    private static final int TIMEOUT_MS = 15000;

    private static final LruCache<String, Bitmap> memory =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    private static final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "TokTv-ImageLoader");
            // Daemon threads do not keep the process alive.
            t.setDaemon(true);
            return t;
        }
    });

    private ImageLoader() {
    }

    public static void load(Context context, final String url, final int maxWidth, final int maxHeight,
                            final Callback callback) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The bounds are part of the key, so the same URL asked for at 100x100 and at 400x400 is
        // decoded and cached twice, as "u@100x100" and "u@400x400".
        final String key = url + "@" + maxWidth + "x" + maxHeight;
        // A null URL skips the cache; on the worker thread, localUri then throws and the callback
        // gets onError.
        Bitmap cached = url != null ? memory.get(key) : null;
        if (cached != null) {
            callback.onBitmapLoaded(url, cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                try {
                    bitmap = BitmapLoader.load(appContext, localUri(appContext, url), maxWidth, maxHeight);
                } catch (Exception e) {
                    Log.w(TAG, "unable to load " + url, e);
                    callback.onError(url);
                    return;
                }
                // The bitmap is cached before the callback runs, so a repeat load made from inside
                // the callback finds it.
                memory.put(key, bitmap);
                callback.onBitmapLoaded(url, bitmap);
            }
        });
    }

    /**
     * Drops a bitmap handed out by load from the memory cache, once its user is done with it.
     */
    public static void release(Bitmap bitmap) {
        if (bitmap == null)
            return;
        // Iterating a snapshot lets entries be removed during the loop; the identity comparison
        // removes every key mapped to this very object.
        for (Map.Entry<String, Bitmap> e : memory.snapshot().entrySet()) {
            if (e.getValue() == bitmap)
                memory.remove(e.getKey());
        }
    }

    private static Uri localUri(Context context, String url) throws IOException {
        if (url == null || url.length() == 0)
            throw new IOException("no url");
        // A leading slash is taken as an absolute file path.
        if (url.startsWith("/"))
            return Uri.fromFile(new File(url));
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Other schemes, such as content or file, pass through unchanged for BitmapLoader to open.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
            return uri;
        File dir = new File(context.getCacheDir(), "toktv-images");
        File file = new File(dir, HashUtils.hash(url));
        // A cached download is reused based only on the file being present.
        if (!file.isFile())
            download(url, dir, file);
        return Uri.fromFile(file);
    }

    private static void download(String url, File dir, File file) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("unable to create " + dir);
        // The body is written to a temporary file in the same directory and then renamed, so a
        // partial download never sits at the cache path; the finally block deletes the temporary
        // file, which is already gone after a successful rename.
        File temp = File.createTempFile("download", ".tmp", dir);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            // Only status 200 counts as success; any other code, including other 2xx codes,
            // throws.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + url);
            in = conn.getInputStream();
            out = new FileOutputStream(temp);
            IoUtils.copy(in, out);
            out.close();
            out = null;
            if (!temp.renameTo(file))
                throw new IOException("unable to store " + file);
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
            conn.disconnect();
            temp.delete();
        }
    }
}
