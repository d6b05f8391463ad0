/*
 * Stand-in for the update server: a small HTTP server, run on this machine, that serves the
 * server's JSON answers and the update files from a folder. GET of a path returns the file at that
 * path below the folder; the query string is ignored. The request line may also carry an
 * absolute URL (a client using this server as its HTTP proxy); only the URL's path is used.
 * Listens on 127.0.0.1 only. Prints one line per request: method, path and query, status.
 *
 * Usage: java server.UpdateServer <folder> [port]   (port defaults to 8765; 0 picks a free one)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public class UpdateServer {
    private final Path root;

    public UpdateServer(File root) {
        this.root = root.toPath().toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || !new File(args[0]).isDirectory()) {
            System.err.println("usage: java server.UpdateServer <folder> [port]");
            System.exit(2);
        }
        UpdateServer updateServer = new UpdateServer(new File(args[0]));
        int port = updateServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("UpdateServer serving " + updateServer.root + " at http://127.0.0.1:" + port + "/");
    }

    /** Starts serving on 127.0.0.1; port 0 picks any free port. Returns the bound port. */
    public int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Path file = root.resolve(uri.getPath().replaceFirst("^/+", "")).normalize();
        boolean found = file.startsWith(root) && Files.isRegularFile(file);
        // A length of 0 would mean "chunked" to the JDK server; -1 means an empty body.
        byte[] body = found ? Files.readAllBytes(file) : "404 Not Found\n".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", !found ? "text/plain; charset=utf-8"
                : file.toString().endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println(exchange.getRequestMethod() + " " + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " " + (found ? 200 : 404));
    }
}
