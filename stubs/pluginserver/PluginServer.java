/*
 * Stand-in for the plugin server, which is not reachable here. It serves the plugin APKs of a
 * folder: each <name>.apk with a <name>.properties beside it (pluginSv, hostSv and any other
 * record fields). GET /request answers the newest one's record as JSON, with its url on this
 * server and the md5 of its bytes; GET /files/<name>.apk serves the bytes; anything else is 404.
 * Start: java -cp target/classes pluginserver.PluginServer <folder> <port>
 */
package pluginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public class PluginServer {

    public static HttpServer start(File folder, String host, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(folder, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/request")) {
            File newest = null;
            Properties newestRecord = null;
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".apk"));
            for (File apk : files == null ? new File[0] : files) {
                Properties record = record(apk);
                if (record != null && (newestRecord == null || sv(record) > sv(newestRecord))) {
                    newest = apk;
                    newestRecord = record;
                }
            }
            if (newest == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            newestRecord.setProperty("url", "http://" + host + "/files/" + newest.getName());
            newestRecord.setProperty("md5", md5(Files.readAllBytes(newest.toPath())));
            StringBuilder json = new StringBuilder("{");
            for (String key : newestRecord.stringPropertyNames()) {
                json.append(json.length() > 1 ? "," : "").append('"').append(key).append("\":\"")
                        .append(newestRecord.getProperty(key).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            send(exchange, 200, json.append('}').toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File apk = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (path.startsWith("/files/") && path.endsWith(".apk") && apk.isFile()) {
            send(exchange, 200, Files.readAllBytes(apk.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static Properties record(File apk) throws IOException {
        File file = new File(apk.getPath().replaceAll("\\.apk$", ".properties"));
        if (!file.isFile()) {
            return null;
        }
        Properties record = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            record.load(in);
        }
        return record;
    }

    private static int sv(Properties record) {
        return Integer.parseInt(record.getProperty("pluginSv").trim());
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), "127.0.0.1", Integer.parseInt(args[1]));
        System.out.println("plugin server on 127.0.0.1:" + args[1] + " serving " + args[0]);
    }
}
