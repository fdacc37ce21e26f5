/*
 * Stand-in for the publisher's server, which can't be had here: a small working HTTP server on
 * localhost (JDK only) with what the app calls.
 *   GET  /navigation?client=..&key=..  the bottom navigation in util.Backend's envelope, read from
 *                                      the navigation file at each request ({server} = this server)
 *   GET  /icons/NAME                   the icon files that the navigation's img URLs name
 *   POST /leserreporter/photo          multipart photo upload: stores the "file" part, gives a fileId
 *   POST /leserreporter/form           url-encoded report: checks it, stores it as one JSON line
 * Start it alone: java stubs/server/net/zalsarix/stub/PublisherServer.java [port] [data dir]
 */
package net.zalsarix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class PublisherServer {

    public static final int PORT = 8765;
    public static final File HOME = new File("stubs/server");

    private final HttpServer server;
    private final File navigationFile;
    private final File dataDir;
    private final Properties config = new Properties();

    /**
     * navigationFile holds the envelope's body; client and key come from server.properties beside
     * this file; uploads and reports are stored under dataDir.
     */
    public PublisherServer(int port, File navigationFile, File dataDir) throws IOException {
        this.navigationFile = navigationFile;
        this.dataDir = dataDir;
        try (InputStream in = new FileInputStream(new File(HOME, "server.properties"))) {
            config.load(in);
        }
        new File(dataDir, "photos").mkdirs();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/navigation", this::navigation);
        server.createContext("/icons/", this::icon);
        server.createContext("/leserreporter/photo", this::photo);
        server.createContext("/leserreporter/form", this::form);
    }

    public PublisherServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public File getPhotoDir() {
        return new File(dataDir, "photos");
    }

    public File getReportFile() {
        return new File(dataDir, "reports.jsonl");
    }

    private void navigation(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        if (!config.getProperty("client").equals(query.get("client")) || !config.getProperty("key").equals(query.get("key"))) {
            send(exchange, 200, "application/json", "{\"status\":\"error\",\"msg\":[\"unknown client or key\"]}");
            return;
        }
        String body = new String(Files.readAllBytes(navigationFile.toPath()), StandardCharsets.UTF_8)
                .replace("{server}", "http://localhost:" + server.getAddress().getPort());
        send(exchange, 200, "application/json", "{\"status\":\"ok\",\"body\":" + body + "}");
    }

    private void icon(HttpExchange exchange) throws IOException {
        File file = new File(new File(HOME, "icons"), new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void photo(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] file = type == null || !type.contains("boundary=") ? null
                : multipartFile(body, type.substring(type.indexOf("boundary=") + 9), "file");
        if (file == null) {
            send(exchange, 200, "application/json", "{\"success\":false}");
            return;
        }
        String fileId = UUID.randomUUID().toString();
        Files.write(new File(getPhotoDir(), fileId + ".jpg").toPath(), file);
        send(exchange, 200, "application/json", "{\"success\":true,\"fileId\":\"" + fileId + "\"}");
    }

    private void form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String error = null;
        for (String required : new String[] {"name", "email", "message"}) {
            if (fields.get(required) == null || fields.get(required).trim().isEmpty())
                error = "missing " + required;
        }
        String fileId = fields.get("fileId");
        if (fileId != null && (fileId.contains("/") || !new File(getPhotoDir(), fileId + ".jpg").isFile()))
            error = "unknown fileId";
        if (error != null) {
            send(exchange, 200, "application/json", "{\"dcupResponse\":{\"status\":\"ERROR\",\"message\":" + quote(error) + "}}");
            return;
        }
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet())
            line.append(line.length() == 0 ? "{" : ",").append(quote(field.getKey())).append(':').append(quote(field.getValue()));
        Files.write(getReportFile().toPath(), (line + "}\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        send(exchange, 200, "application/json", "{\"dcupResponse\":{\"status\":\"OK\"}}");
    }

    /**
     * The bytes of the part with that form name and a filename, or null when there is none.
     */
    private static byte[] multipartFile(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.replace("\"", "");
        for (int start = text.indexOf(delimiter); start >= 0; ) {
            int next = text.indexOf(delimiter, start + delimiter.length());
            if (next < 0) break;
            String part = text.substring(start + delimiter.length(), next);
            int headerEnd = part.indexOf("\r\n\r\n");
            String headers = headerEnd < 0 ? "" : part.substring(0, headerEnd);
            if (headers.contains("name=\"" + name + "\"") && headers.contains("filename=")) {
                String content = part.substring(headerEnd + 4, part.length() - 2);
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next;
        }
        return null;
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File dataDir = new File(args.length > 1 ? args[1] : "target/publisher-server");
        new PublisherServer(port, new File(HOME, "navigation.json"), dataDir).start();
        System.out.println("Publisher stand-in server on http://localhost:" + port + ", data in " + dataDir);
    }
}
