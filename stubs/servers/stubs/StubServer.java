// Shared base of the stand-in servers in stubs/: an HttpServer on 127.0.0.1 (free port) plus the small helpers
// they share (query parsing, answering, byte ranges, data files). Not a stand-in for any server itself.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each subclass constructor gets its own server with daemon threads, and every path goes to
 * dispatch, which counts the request, wraps it in a Call and hands it to the subclass's handle. A
 * Throwable from handle becomes a 500 JSON body naming it, unless the answer had already begun,
 * and the exchange is closed in every case. A subclass's start() calls begin() to listen, and
 * stop() ends both the server and its thread pool. Call gives a request's decoded path, query,
 * headers and cached body, plus the answer helpers: HEAD gets headers only, and sendRanged serves
 * byte ranges. The static helpers read files under DATA_DIR; readTsv turns them into Row objects,
 * where a missing or empty cell reads as "" or zero.
 */
public abstract class StubServer {
    /** Where the data files are, relative to the project root (the working directory of tests and the start). */
    public static final String DATA_DIR = "stubs/data";

    private final HttpServer server;
    private final ExecutorService pool;
    private final AtomicInteger requests = new AtomicInteger();

    protected StubServer() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::dispatch);
    }

    /** Starts listening; the subclasses' static start() call this. */
    protected final <T extends StubServer> T begin() {
        server.start();
        @SuppressWarnings("unchecked") T self = (T) this;
        return self;
    }

    /** "http://127.0.0.1:PORT", with no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many requests this server has answered so far. */
    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void dispatch(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        try {
            handle(new Call(ex));
        } catch (Throwable t) {
            try {
                byte[] body = ("{\"error\":" + Json.quote(String.valueOf(t)) + "}").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(500, body.length);
                ex.getResponseBody().write(body);
            } catch (IOException ignored) {
                // the answer had already started
            }
        } finally {
            ex.close();
        }
    }

    /** Answers one request. */
    protected abstract void handle(Call call) throws IOException;

    /** One request and its answer. */
    public static final class Call {
        public final HttpExchange ex;
        public final String method;
        public final String path;
        public final Map<String, String> query;
        private byte[] body;

        Call(HttpExchange ex) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getRawPath() == null ? "/" : decode(ex.getRequestURI().getRawPath());
            this.query = parseQuery(ex.getRequestURI().getRawQuery());
        }

        /** The path's segments after the leading '/', each percent-decoded on its own (so "%2F" stays inside one). */
        public String[] segments() {
            String raw = ex.getRequestURI().getRawPath();
            String[] parts = (raw == null ? "" : raw).replaceFirst("^/", "").split("/", -1);
            for (int i = 0; i < parts.length; i++) parts[i] = decode(parts[i]);
            return parts;
        }

        public String q(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        public String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        public byte[] body() throws IOException {
            if (body == null) body = readAll(ex.getRequestBody());
            return body;
        }

        public String bodyText() throws IOException {
            return new String(body(), StandardCharsets.UTF_8);
        }

        public void send(int status, String contentType, byte[] bytes) throws IOException {
            ex.getResponseHeaders().set("Content-Type", contentType);
            if ("HEAD".equals(method)) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
                ex.sendResponseHeaders(status, -1);
                return;
            }
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }

        public void json(int status, String json) throws IOException {
            send(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public void text(int status, String contentType, String text) throws IOException {
            send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Sends bytes honouring a "Range: bytes=a-b" header: 206 with Content-Range for a satisfiable range,
         * 416 for one past the end, 200 with the whole body otherwise. Accept-Ranges is always announced.
         */
        public void sendRanged(String contentType, byte[] bytes) throws IOException {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            String range = header("Range").trim();
            if (range.startsWith("bytes=") && !range.contains(",")) {
                String spec = range.substring(6).trim();
                int dash = spec.indexOf('-');
                long total = bytes.length;
                long start;
                long end;
                try {
                    if (dash == 0) { // suffix form: the last N bytes
                        long n = Long.parseLong(spec.substring(1).trim());
                        start = Math.max(0, total - n);
                        end = total - 1;
                    } else {
                        start = Long.parseLong(spec.substring(0, dash).trim());
                        String e = spec.substring(dash + 1).trim();
                        end = e.isEmpty() ? total - 1 : Math.min(Long.parseLong(e), total - 1);
                    }
                } catch (NumberFormatException | StringIndexOutOfBoundsException bad) {
                    send(200, contentType, bytes);
                    return;
                }
                if (start >= total || start > end) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    send(416, contentType, new byte[0]);
                    return;
                }
                byte[] part = new byte[(int) (end - start + 1)];
                System.arraycopy(bytes, (int) start, part, 0, part.length);
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
                send(206, contentType, part);
                return;
            }
            send(200, contentType, bytes);
        }
    }

    public static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Query parameters; '+' stands for a space, as in form encoding. */
    public static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static Path dataPath(String relative) {
        return Paths.get(DATA_DIR, relative);
    }

    public static byte[] readData(String relative) {
        try {
            return Files.readAllBytes(dataPath(relative));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads a tab-separated data file: one row a line, '#' lines and blank lines skipped, each row's cells
     * trimmed; missing trailing cells read as "".
     */
    public static List<Row> readTsv(String relative) {
        List<Row> rows = new ArrayList<>();
        String text = new String(readData(relative), StandardCharsets.UTF_8);
        for (String line : text.split("\r?\n")) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            for (int i = 0; i < cells.length; i++) cells[i] = cells[i].trim();
            rows.add(new Row(cells));
        }
        return rows;
    }

    /** One row of a data file. */
    public static final class Row {
        private final String[] cells;

        Row(String[] cells) {
            this.cells = cells;
        }

        public String s(int i) {
            return i < cells.length ? cells[i] : "";
        }

        public int i(int i) {
            String v = s(i);
            return v.isEmpty() ? 0 : Integer.parseInt(v);
        }

        public long l(int i) {
            String v = s(i);
            return v.isEmpty() ? 0L : Long.parseLong(v);
        }

        public double d(int i) {
            String v = s(i);
            return v.isEmpty() ? 0.0 : Double.parseDouble(v);
        }

        public int size() {
            return cells.length;
        }
    }
}
