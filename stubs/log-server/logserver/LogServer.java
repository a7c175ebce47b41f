// Stand-in for InnoLogger's log server, which can't be had here: it takes the uploads that
// InnoLogger.UploadTask POSTs to /api/logs, appends each to a file and answers with the count of
// log rows it received. Start it with: java stubs/log-server/logserver/LogServer.java PORT FILE
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Log server on port " + server.getAddress().getPort() + ", keeping uploads in " + args[1]);
    }

    /** Listens on this machine's loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, file);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path file) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/api/logs")) {
            answer(exchange, 404, "not found");
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, "POST only");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String logFile = field(body, "LogFile");
        if (field(body, "SerialNumber") == null || logFile == null || field(body, "AppId") == null) {
            answer(exchange, 400, "SerialNumber, LogFile and AppId are required");
            return;
        }
        synchronized (LogServer.class) {
            Files.writeString(file, body.replace("\n", " ") + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        answer(exchange, 200, "received " + (logFile.length() - logFile.replace("<br>", "").length()) / 4 + " rows");
    }

    /** A string field of a flat JSON object as it stands in the text, or null where it has none. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
