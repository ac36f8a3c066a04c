/*
 * Stores chat attachments on disk and moves them over HTTP. chatDir gives each chat its own
 * folder; upload streams a local uri to the configured service and returns the URL it is served
 * at; download saves a URL into the chat's folder. Both transfers run through copy, which reports
 * percent progress and stops when the thread is interrupted. ChatManager's send task calls upload,
 * and its download threads call download.
 */
package tv.tok.chat;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.tok.AppConfig;
import tv.tok.progress.ProgressListener;
import tv.tok.util.IoUtils;

/**
 * Files of the chats: voice recordings and received attachments live under the app's files
 * directory; attachments travel through the upload service, which answers an upload (HTTP POST of
 * the file) with the URL the file is then served at.
 */
public class ChatFiles {

    private static File chatDir(Context context, int chatId) throws IOException {
        // The folder is filesDir/toktv_chat/<chat id>. It is created on first use; an existing
        // folder is reused.
        File dir = new File(new File(context.getFilesDir(), "toktv_chat"), String.valueOf(chatId));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("unable to create " + dir);
        }
        return dir;
    }

    public static File createAudioFile(Context context, Chat chat) throws IOException {
        // The name uses the current time in milliseconds, so two calls in the same millisecond for
        // one chat give the same path.
        return new File(chatDir(context, chat.getId()), "audio-" + System.currentTimeMillis() + ".m4a");
    }

    static boolean isRemote(String source) {
        // Only http and https sources count as remote. Absolute paths, file uris and content uris
        // do not.
        return source != null && (source.startsWith("http://") || source.startsWith("https://"));
    }

    static Uri toUri(String source) {
        // An absolute path such as /x/a.mp3 becomes a file uri. Anything else, such as a content
        // uri, is parsed as it stands.
        return source.startsWith("/") ? Uri.fromFile(new File(source)) : Uri.parse(source);
    }

    private static String fileName(Uri uri, String mimeType) {
        String last = uri.getLastPathSegment();
        // The last path segment is kept only if it has a dot and only letters, digits, dots,
        // underscores or dashes. For example, photo.jpg stays, while a segment with spaces or with
        // no extension falls through to the MIME-based name.
        if (last != null && last.matches("[A-Za-z0-9._-]+") && last.contains(".")) {
            return last;
        }
        // The extension is the part after the slash in the MIME type, so image/png gives file.png.
        // A missing type gives file.bin.
        String ext = mimeType == null ? "bin" : mimeType.substring(mimeType.indexOf('/') + 1);
        return "file." + ext;
    }

    /**
     * Sends the content of a local uri to the upload service and returns the URL it is served at.
     */
    static String upload(Context context, Uri source, String mimeType, ProgressListener progress) throws IOException, InterruptedException {
        String base = AppConfig.getChatUploadUrl(context);
        if (base == null) {
            throw new IOException("no upload service configured");
        }
        // -1 stands for an unknown length, which switches the request to chunked streaming below.
        long length = -1;
        if ("file".equals(source.getScheme())) {
            length = new File(source.getPath()).length();
        } else {
            android.content.res.AssetFileDescriptor fd = null;
            try {
                fd = context.getContentResolver().openAssetFileDescriptor(source, "r");
                // A provider may return no descriptor, or a length of -1 (unknown). Either case
                // keeps the chunked path.
                if (fd != null) {
                    length = fd.getLength();
                }
            } catch (Exception e) {
                // Failing to measure the source is not fatal; the upload goes ahead in chunked
                // mode.
                length = -1;
            } finally {
                IoUtils.closeQuietly(fd);
            }
        }
        InputStream in = context.getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("unable to read " + source);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(base).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (mimeType != null) {
                conn.setRequestProperty("Content-Type", mimeType);
            }
            if (length >= 0) {
                // With a known length the body is streamed with a Content-Length header instead of
                // being buffered in memory first.
                conn.setFixedLengthStreamingMode(length);
            } else {
                conn.setChunkedStreamingMode(8192);
            }
            OutputStream out = conn.getOutputStream();
            try {
                // Percent progress is reported only when the length is known. A chunked upload
                // reports just 100 at the end.
                copy(in, out, length, progress);
            } finally {
                IoUtils.closeQuietly(out);
            }
            int code = conn.getResponseCode();
            // Any answer outside 200–299 fails the upload. Otherwise the response body is the
            // served URL as plain text.
            if (code < 200 || code >= 300) {
                throw new IOException("upload refused: HTTP " + code);
            }
            InputStream answer = conn.getInputStream();
            java.io.ByteArrayOutputStream url = new java.io.ByteArrayOutputStream();
            try {
                copy(answer, url, -1, null);
            } finally {
                IoUtils.closeQuietly(answer);
            }
            String served = url.toString("UTF-8").trim();
            // The answer must itself be an http or https URL, so an empty or non-URL body is
            // refused.
            if (!isRemote(served)) {
                throw new IOException("upload service gave no URL");
            }
            return served;
        } finally {
            // The source stream and the connection are released on every path, including failures
            // and interruption.
            IoUtils.closeQuietly(in);
            conn.disconnect();
        }
    }

    /**
     * Fetches a URL into the chat's directory.
     */
    static File download(Context context, String url, int chatId, ProgressListener progress) throws IOException, InterruptedException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        File target = null;
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("download failed: HTTP " + code);
            }
            // The name comes from the URL's last segment, or else from the response Content-Type.
            // The time prefix keeps repeated downloads of one URL from overwriting each other.
            String name = fileName(Uri.parse(url), conn.getContentType());
            target = new File(chatDir(context, chatId), System.currentTimeMillis() + "-" + name);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                // getContentLength is -1 when the server sends no length; progress then only
                // reports 100 at the end.
                copy(in, out, conn.getContentLength(), progress);
            } finally {
                IoUtils.closeQuietly(out);
                IoUtils.closeQuietly(in);
            }
            return target;
        } catch (IOException | InterruptedException e) {
            // On failure or interruption the partial file is deleted, so no truncated attachment
            // is left behind, and the error is rethrown.
            if (target != null) {
                target.delete();
            }
            throw e;
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out, long length, ProgressListener progress) throws IOException, InterruptedException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int n;
        // Interruption is checked after every read, so a cancelled transfer stops within one 8 KB
        // buffer without writing that chunk.
        while ((n = in.read(buffer)) > 0) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            out.write(buffer, 0, n);
            done += n;
            if (progress != null && length > 0) {
                // Percent is bytes done over the total, capped at 100. For example, 12288 of 16384
                // bytes gives 75. The cap covers bodies longer than declared.
                progress.dispatchProgress((int) Math.min(100, done * 100 / length));
            }
        }
        out.flush();
        if (progress != null) {
            // 100 is sent on completion even when no length was known, so listeners always see the
            // end.
            progress.dispatchProgress(100);
        }
    }
}
