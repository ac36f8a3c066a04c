/*
 * Stream helpers: a buffered copy, a file-to-file copy built on it, a close that never throws, and
 * a recursive delete. The callers own the streams passed to copy, and this class closes only the
 * streams it opens itself.
 */
package tv.tok.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

    private IoUtils() {
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        // Reads in 8 KB chunks until end of stream and returns the byte count. It flushes but does
        // not close either stream.
        byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    public static long copy(File from, File to) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            return copy(in, out);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Swallows IOException and RuntimeException, so calling it in a finally never hides the
     * exception that is already in flight.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException ignored) {
        } catch (RuntimeException ignored) {
        }
    }

    public static boolean deleteRecursive(File file) {
        // A null or missing file counts as already deleted and returns true.
        if (file == null || !file.exists())
            return true;
        // listFiles is null for a plain file, which ends the recursion. Child results are ignored,
        // but a directory that still has content then fails its own delete and returns false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursive(child);
        }
        return file.delete();
    }
}
