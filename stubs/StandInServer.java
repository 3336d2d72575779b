/*
 * Stand-in for the SDK's own server, which cannot be had here. Run with the JDK alone:
 *     java stubs/StandInServer.java PORT FOLDER
 * It binds 127.0.0.1, answers the config request (/config) with FOLDER's config.json, serves
 * FOLDER's other files by path, answers every other POST (the reports) with 200, and prints the
 * method, path and body of every request. It computes no config of its own.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandInServer {

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("stand-in server on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + folder);
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] request = exchange.getRequestBody().readAllBytes();
        System.out.println(method + " " + exchange.getRequestURI()
                + (request.length > 0 ? " " + new String(request, StandardCharsets.UTF_8) : ""));
        Path file = folder.resolve(path.equals("/config") ? "config.json" : path.substring(1)).normalize();
        byte[] body = null;
        if (file.startsWith(folder) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        }
        int code = body != null || method.equals("POST") ? 200 : 404;
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            if (body != null) {
                output.write(body);
            }
        }
    }
}
