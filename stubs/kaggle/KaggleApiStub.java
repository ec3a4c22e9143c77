package kaggle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for Kaggle's dataset API server, for local runs and tests; not Kaggle's code.
 * It serves the datasets in {@code <datasets-folder>/<owner>/<slug>/} under /api/v1 and accepts
 * only the username and key of the given kaggle.json (HTTP Basic).
 * Start: {@code java stubs/kaggle/KaggleApiStub.java <port> <datasets-folder> <kaggle.json>}
 */
public class KaggleApiStub {
    private static final String BASE = "/api/v1";
    private final Path root;
    private final String expectedAuth;
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();

    private KaggleApiStub(Path root, Path kaggleJson) throws IOException {
        this.root = root;
        String json = Files.readString(kaggleJson);
        String credentials = field(json, "username") + ":" + field(json, "key");
        this.expectedAuth = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Start the stand-in on the port (0 picks a free one) of 127.0.0.1
     */
    public static HttpServer start(int port, Path datasets, Path kaggleJson) throws IOException {
        KaggleApiStub stub = new KaggleApiStub(datasets, kaggleJson);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE + "/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("Kaggle API stand-in at http://127.0.0.1:" + server.getAddress().getPort() + BASE);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                fail(exchange, 401, "Unauthorized");
                return;
            }
            String[] parts = exchange.getRequestURI().getPath().substring(BASE.length() + 1).split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (parts.length == 2 && parts[0].equals("datasets") && parts[1].equals("list")) {
                send(exchange, 200, "application/json", list(query).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path dir = parts.length >= 4 && parts[0].equals("datasets") ? root.resolve(parts[2]).resolve(parts[3]) : null;
            if (dir == null || !Files.isDirectory(dir) || parts.length > 5) {
                fail(exchange, 404, "Dataset not found");
            } else if (parts[1].equals("view") && parts.length == 4) {
                send(exchange, 200, "application/json", describe(dir).getBytes(StandardCharsets.UTF_8));
            } else if (parts[1].equals("download") && parts.length == 4) {
                downloads.merge(key(dir), 1, Integer::sum);
                send(exchange, 200, "application/zip", zip(dir));
            } else if (parts[1].equals("download") && Files.isRegularFile(dir.resolve(parts[4]))) {
                downloads.merge(key(dir), 1, Integer::sum);
                send(exchange, 200, "text/csv", Files.readAllBytes(dir.resolve(parts[4])));
            } else {
                fail(exchange, 404, "File not found");
            }
        } catch (IOException | RuntimeException e) {
            fail(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Datasets whose owner, slug or title contain the search text, one page of them
     */
    private String list(Map<String, String> query) throws IOException {
        String search = query.getOrDefault("search", "").toLowerCase();
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "20"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        Comparator<Path> order = Comparator.comparing(this::key);
        // Any sortBy value orders by this server's own download counts and then by name, unlike
        // Kaggle, which sorts by the named criterion such as votes or recency.
        if (query.containsKey("sortBy")) {
            order = Comparator.<Path>comparingInt(d -> downloads.getOrDefault(key(d), 0)).reversed().thenComparing(order);
        }
        List<String> items = new ArrayList<>();
        try (Stream<Path> owners = Files.list(root)) {
            List<Path> matching = owners.filter(Files::isDirectory)
                .flatMap(owner -> children(owner).filter(Files::isDirectory))
                .filter(d -> key(d).toLowerCase().contains(search))
                .sorted(order).skip((long) (page - 1) * pageSize).limit(pageSize).collect(Collectors.toList());
            for (Path dir : matching) items.add(describe(dir));
        }
        return "[" + String.join(",", items) + "]";
    }

    private String describe(Path dir) throws IOException {
        List<Path> files;
        try (Stream<Path> listing = Files.list(dir)) {
            files = listing.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        long bytes = 0;
        long newest = 0;
        List<String> names = new ArrayList<>();
        for (Path file : files) {
            bytes += Files.size(file);
            newest = Math.max(newest, Files.getLastModifiedTime(file).toMillis());
            names.add("{\"name\":" + quote(file.getFileName().toString()) + "}");
        }
        String slug = dir.getFileName().toString();
        // The title here is always the slug, the subtitle is a file count and isPrivate is fixed
        // at false, unlike Kaggle, where each dataset carries its own title and subtitle.
        return "{\"ownerName\":" + quote(dir.getParent().getFileName().toString())
            + ",\"datasetSlug\":" + quote(slug) + ",\"title\":" + quote(slug)
            + ",\"subtitle\":" + quote(files.size() + " files") + ",\"totalBytes\":" + bytes
            + ",\"lastUpdated\":" + quote(Instant.ofEpochMilli(newest).toString())
            + ",\"downloadCount\":" + downloads.getOrDefault(key(dir), 0)
            + ",\"isPrivate\":false,\"datasetFiles\":[" + String.join(",", names) + "]}";
    }

    private static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> listing = Files.list(dir)) {
            for (Path file : (Iterable<Path>) listing.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private String key(Path dir) {
        return dir.getParent().getFileName() + "/" + dir.getFileName();
    }

    private static Stream<Path> children(Path dir) {
        try {
            return Files.list(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!m.find()) throw new IllegalArgumentException("kaggle.json has no " + name);
        return m.group(1);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void fail(HttpExchange exchange, int status, String message) throws IOException {
        String body = "{\"code\":" + status + ",\"message\":" + quote(message) + "}";
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
