/*
 * Builds the whole multipart/form-data body in memory and then POSTs it, returning the response
 * body as UTF-8 text. The body holds one part per string property, then a nonce part, then the
 * file part. Any status outside 2xx throws an IOException, and the connection is disconnected in
 * finally on every path.
 */
package tv.tok.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Posts a picture with its form fields as multipart/form-data and returns the server's answer.
 */
public class PictureUploader {

    private static final int TIMEOUT_MS = 30000;

    public static String upload(String serverUrl, Properties fields, String nonce, String contentType, byte[] contents) throws IOException {
        // The boundary is derived from the nonce and must not occur inside any part's bytes; the
        // nonce is also sent as its own field.
        final String boundary = "----toktv" + nonce;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // stringPropertyNames includes defaults, and the parts follow the order that set iterates
        // in.
        for (String name : fields.stringPropertyNames()) {
            writePart(body, boundary, "Content-Disposition: form-data; name=\"" + name + "\"\r\n", fields.getProperty(name).getBytes(StandardCharsets.UTF_8));
        }
        writePart(body, boundary, "Content-Disposition: form-data; name=\"nonce\"\r\n", nonce.getBytes(StandardCharsets.UTF_8));
        // The filename is always picture.jpg, while the Content-Type is whatever the caller
        // passes.
        writePart(body, boundary, "Content-Disposition: form-data; name=\"file\"; filename=\"picture.jpg\"\r\nContent-Type: " + contentType + "\r\n", contents);
        // The closing delimiter ends with "--", which marks the end of the body.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        final HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Because the body is complete before connecting, its exact length is known, so
            // fixed-length streaming sends a Content-Length without buffering again.
            connection.setFixedLengthStreamingMode(body.size());
            final OutputStream out = connection.getOutputStream();
            try {
                body.writeTo(out);
            } finally {
                IoUtils.closeQuietly(out);
            }
            // getResponseCode completes the request and waits for the status line.
            final int status = connection.getResponseCode();
            // A refused upload throws without reading the response body.
            if (status < 200 || status > 299) {
                throw new IOException("upload refused with HTTP " + status);
            }
            final InputStream in = connection.getInputStream();
            try {
                final ByteArrayOutputStream answer = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, n);
                }
                return new String(answer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                IoUtils.closeQuietly(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Each part is a delimiter line, its headers, a blank line, the raw bytes and a CRLF: field
     * a=1 becomes "--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n".
     */
    private static void writePart(ByteArrayOutputStream body, String boundary, String headers, byte[] value) throws IOException {
        body.write(("--" + boundary + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(value);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
