/*
 * Downloads files into a cache directory, one file per URL named by HashUtils.hash, and shares
 * each running download among all callers of the same URL. download answers from the cache when it
 * can. Otherwise it queues a Request in pending, and only the first request for a URL runs fetch
 * on a three-thread pool, which fans progress out to every queued listener. finish then hands the
 * file, or a failure, to each queued callback on the main thread.
 */
package tv.tok.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.tok.AppConfig;
import tv.tok.progress.ProgressListener;
import tv.tok.util.HashUtils;
import tv.tok.util.IoUtils;

/**
 * Fetches a URL once into a cache file named after the URL. Callbacks and the end of the download
 * run on the main thread; requests for a URL already on its way join that download.
 */
public class Downloader {

    public interface Callback {
        void onDownloaded(File file);

        void onFailed();
    }

    private static final String TAG = "TokTv.Downloader";
    private static final int TIMEOUT_MILLIS = 20000;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Maps a URL to the requests waiting on its download and is guarded by its own monitor. A key
     * is present from the first request until finish removes it on the main thread.
     */
    private static final Map<String, List<Request>> pending = new HashMap<>();
    /**
     * Set once by initialize; until then getCachedFile returns null.
     */
    private static File cacheDir;

    private static class Request {
        final Callback callback;
        final ProgressListener progress;

        Request(Callback callback, ProgressListener progress) {
            this.callback = callback;
            this.progress = progress;
        }
    }

    public static synchronized void initialize(Context context) {
        if (cacheDir == null) {
            cacheDir = new File(context.getApplicationContext().getCacheDir(), "toktv-downloads");
        }
        // Runs on every call, so a cache directory deleted while the app runs is created again
        // before the next download.
        cacheDir.mkdirs();
    }

    public static void download(Context context, String url, Callback callback) {
        download(context, url, callback, null);
    }

    public static void download(Context context, final String url, Callback callback, ProgressListener progress) {
        initialize(context);
        final File cached = getCachedFile(url);
        if (cached != null) {
            // On a cache hit, progress reaches 100 at once on the calling thread, but the callback
            // is posted to the main thread, so it never runs inside the caller's own call.
            if (progress != null) {
                progress.dispatchProgress(100);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDownloaded(cached);
                }
            });
            return;
        }
        synchronized (pending) {
            List<Request> requests = pending.get(url);
            // This URL is already downloading, so joining the list gives this caller that
            // download's progress and result instead of a second fetch.
            if (requests != null) {
                requests.add(new Request(callback, progress));
                return;
            }
            requests = new ArrayList<>();
            requests.add(new Request(callback, progress));
            pending.put(url, requests);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    file = fetch(url, new ProgressListener() {
                        @Override
                        protected void onProgress(int progressPercent) {
                            // snapshot copies the list under the lock, so listeners run without
                            // holding it; a request that joins mid-download gets progress from the
                            // next update on.
                            for (Request request : snapshot(url)) {
                                if (request.progress != null) {
                                    request.progress.dispatchProgress(progressPercent);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure, including an HTTP error or a failed rename, leaves file null,
                    // and finish turns that into onFailed for every waiting caller.
                    Log.w(TAG, "download failed: " + url, e);
                }
                finish(url, file);
            }
        });
    }

    /**
     * The file a finished download of url left in the cache, or null.
     */
    public static File getCachedFile(String url) {
        if (url == null || cacheDir == null) {
            return null;
        }
        File file = cacheFile(url);
        return file.isFile() ? file : null;
    }

    /**
     * Downloads url on the calling thread, unless it is already cached, and returns the cache file.
     */
    public static File fetch(String url, ProgressListener progress) throws IOException {
        File target = cacheFile(url);
        if (target.isFile()) {
            if (progress != null) {
                progress.dispatchProgress(100);
            }
            return target;
        }
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (AppConfig.userAgent != null) {
            connection.setRequestProperty("User-Agent", AppConfig.userAgent);
        }
        // The thread id in the temporary name keeps two fetches of the same URL on different
        // threads from writing one file, and the rename means a file appears at the cache path
        // only once it is fully written.
        File part = new File(cacheDir, target.getName() + "." + Thread.currentThread().getId() + ".part");
        InputStream in = null;
        OutputStream out = null;
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
            }
            // getContentLength is -1 when the server sends no length, which turns off percent
            // updates until the final 100.
            long total = connection.getContentLength();
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[16384];
            long done = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (progress != null && total > 0) {
                    // Percent is reported only when it changes: with total 200000, after 50000
                    // bytes it is 50000*100/200000 = 25. Math.min caps it at 100 if the body runs
                    // longer than declared.
                    int percent = (int) Math.min(100, done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress.dispatchProgress(percent);
                    }
                }
            }
            // Closed before the rename so all bytes are flushed; out is set to null so the finally
            // block does not close it twice.
            out.close();
            out = null;
            if (!part.renameTo(target)) {
                throw new IOException("cannot move download to " + target);
            }
            // Covers bodies with no length, and bodies whose last update was below 100.
            if (progress != null && lastPercent != 100) {
                progress.dispatchProgress(100);
            }
            return target;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            // Removes the leftover part file after a failure; after a successful rename the file
            // no longer exists and the delete does nothing.
            part.delete();
        }
    }

    private static File cacheFile(String url) {
        return new File(cacheDir, HashUtils.hash(url));
    }

    private static List<Request> snapshot(String url) {
        synchronized (pending) {
            List<Request> requests = pending.get(url);
            return requests == null ? new ArrayList<Request>() : new ArrayList<>(requests);
        }
    }

    private static void finish(final String url, final File file) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Request> requests;
                synchronized (pending) {
                    // The entry is removed only here, on the main thread right before the
                    // callbacks, so requests that joined while the result was being posted still
                    // receive it.
                    requests = pending.remove(url);
                }
                if (requests == null) {
                    return;
                }
                for (Request request : requests) {
                    // Each callback is guarded, so one that throws is logged and the rest still
                    // run.
                    try {
                        if (file != null) {
                            request.callback.onDownloaded(file);
                        } else {
                            request.callback.onFailed();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "download callback failed: " + url, e);
                    }
                }
            }
        });
    }
}
