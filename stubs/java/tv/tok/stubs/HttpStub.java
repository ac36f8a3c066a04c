package tv.tok.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the SDK's HTTP servers: the tracking endpoint (R.string.toktv_pw_endpointUrl),
 * file downloads (sounds, images, video) and uploads (group photo). Listens on 127.0.0.1 on a free
 * port, records every request, can refuse the next N requests with 503, serves files that tests
 * register and stores uploaded bodies, answering with the URL they are served from.
 * Any other POST is answered 200; any other GET 404.
 */
public final class HttpStub implements Closeable {

    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body (or, if empty, the query) decoded as application/x-www-form-urlencoded. */
        public Map<String, String> form() {
            String encoded = body.length > 0 ? bodyText() : query;
            Map<String, String> fields = new LinkedHashMap<>();
            if (encoded == null || encoded.isEmpty()) {
                return fields;
            }
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq >= 0 ? pair.substring(0, eq) : pair;
                String value = eq >= 0 ? pair.substring(eq + 1) : "";
                fields.put(decode(key), decode(value));
            }
            return fields;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Served {
        final byte[] body;
        final String contentType;

        Served(byte[] body, String contentType) {
            this.body = body;
            this.contentType = contentType;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Served> files = new HashMap<>();
    private final List<String> uploadPaths = new ArrayList<>();
    private final List<String> groupPhotoPaths = new ArrayList<>();
    private int refuseCount;
    private int uploadCount;

    public HttpStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public synchronized void refuseNext(int count) {
        refuseCount = count;
    }

    public synchronized void serve(String path, byte[] body, String contentType) {
        files.put(path, new Served(body, contentType));
    }

    /**
     * Serves the sound list at /sounds.json (the JSON array SoundRegistry reads): one sound for
     * each placeholder pair id.png (icon) and id.wav (audio) in stubs/sounds, which it also serves.
     * Returns the list's URL.
     */
    public String serveSounds() throws IOException {
        File[] icons = new File("stubs/sounds").listFiles((dir, name) -> name.endsWith(".png"));
        Arrays.sort(icons);
        StringBuilder list = new StringBuilder();
        for (File icon : icons) {
            String id = icon.getName().substring(0, icon.getName().length() - 4);
            serve("/sounds/" + id + ".png", Files.readAllBytes(icon.toPath()), "image/png");
            serve("/sounds/" + id + ".wav", Files.readAllBytes(new File(icon.getParentFile(), id + ".wav").toPath()), "audio/wav");
            list.append(list.length() == 0 ? "[" : ",").append("{\"id\":\"").append(id)
                    .append("\",\"name\":\"").append(Character.toUpperCase(id.charAt(0))).append(id.substring(1))
                    .append("\",\"image\":\"").append(url("/sounds/" + id + ".png"))
                    .append("\",\"sound\":\"").append(url("/sounds/" + id + ".wav")).append("\"}");
        }
        serve("/sounds.json", list.append("]").toString().getBytes(StandardCharsets.UTF_8), "application/json");
        return url("/sounds.json");
    }

    /** POST or PUT to this path stores the body and answers with the URL it is served from. */
    public synchronized void acceptUploads(String path) {
        uploadPaths.add(path);
    }

    /**
     * A multipart POST to this path stores its "file" part and answers the group-photo JSON:
     * groupPhotoURL (where the picture is served) and messageURL (a page about it).
     */
    public synchronized void acceptGroupPhotos(String path) {
        groupPhotoPaths.add(path);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Request> requests(String path) {
        List<Request> matching = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                matching.add(request);
            }
        }
        return matching;
    }

    /** Waits until at least count requests have arrived; returns all recorded so far. */
    public synchronized List<Request> awaitRequests(int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        while (requests.size() < count) {
            long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (left <= 0) {
                break;
            }
            wait(left);
        }
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(), String.join(",", header.getValue()));
        }
        byte[] body = readAll(exchange.getRequestBody());
        Request request = new Request(method, path, exchange.getRequestURI().getRawQuery(), headers, body);

        int status;
        byte[] answer = new byte[0];
        String contentType = "text/plain";
        synchronized (this) {
            requests.add(request);
            notifyAll();
            if (refuseCount > 0) {
                refuseCount--;
                status = 503;
            } else if (("POST".equals(method) || "PUT".equals(method)) && uploadPaths.contains(path)) {
                String stored = "/uploads/" + (++uploadCount);
                files.put(stored, new Served(body, headers.getOrDefault("content-type", "application/octet-stream")));
                status = 200;
                answer = url(stored).getBytes(StandardCharsets.UTF_8);
            } else if ("POST".equals(method) && groupPhotoPaths.contains(path)) {
                status = 200;
                answer = storeGroupPhoto(headers.get("content-type"), body);
                contentType = "application/json";
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                Served served = files.get(path);
                if (served != null) {
                    status = 200;
                    answer = served.body;
                    contentType = served.contentType;
                } else {
                    status = 404;
                }
            } else {
                status = 200;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(method)) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(answer.length));
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        }
        exchange.close();
    }

    private byte[] storeGroupPhoto(String contentType, byte[] body) {
        byte[] picture = multipartFile(contentType, body);
        String stored = "/groupphotos/" + (++uploadCount) + ".jpg";
        files.put(stored, new Served(picture, "image/jpeg"));
        String page = "<!DOCTYPE html><html><body><img src=\"" + url(stored) + "\"></body></html>";
        files.put(stored + ".html", new Served(page.getBytes(StandardCharsets.UTF_8), "text/html"));
        String json = "{\"groupPhotoURL\":\"" + url(stored) + "\",\"messageURL\":\"" + url(stored + ".html") + "\"}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /** The bytes of the multipart part named "file", or the whole body when there is none. */
    static byte[] multipartFile(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return body;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + contentType.substring(b + 9).trim();
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0 && part.substring(0, headerEnd).contains("name=\"file\"")) {
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return body;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
