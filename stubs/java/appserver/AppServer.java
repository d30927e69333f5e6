// Stand-in for the app's web server (not the real service): JDK only. POST /add_device records the
// device and answers with the email it was sent; GET /more_apps/<package> and GET /themes serve
// more_apps.json and themes.json from the data directory. Run: java stubs/java/appserver/AppServer.java [port] [dataDir]
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server-data");
        start(port, dataDir);
        System.out.println("AppServer on http://localhost:" + port + "/ serving " + dataDir);
    }

    public static HttpServer start(int port, final File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                if (method.equals("POST") && path.equals("/add_device")) {
                    String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    String email = jsonString(body, "email");
                    FileWriter writer = new FileWriter(new File(dataDir, "devices.txt"), true);
                    writer.write(body + "\n");
                    writer.close();
                    send(exchange, 200, "{\"status\":true,\"register_app\":{\"email\":\""
                            + (email == null ? "" : email) + "\"}}");
                } else if (method.equals("GET") && path.startsWith("/more_apps/")) {
                    sendFile(exchange, new File(dataDir, "more_apps.json"));
                } else if (method.equals("GET") && path.equals("/themes")) {
                    sendFile(exchange, new File(dataDir, "themes.json"));
                } else {
                    send(exchange, 404, "{\"status\":false}");
                }
            }
        });
        server.start();
        return server;
    }

    // The raw (still escaped) value of a string field in a JSON object, or null.
    static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "{\"status\":false}");
        }
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
