/*
 * Stand-in for the update server: a small HTTP server, run on this machine, that serves the
 * server's JSON answers and the update files from a folder. GET or HEAD of a path returns the file
 * at that path below the folder; the query string is ignored. The request line may also carry an
 * absolute URL (a client using this server as its HTTP proxy); only the URL's path is used.
 * Listens on 127.0.0.1 only. Prints one line per request: method, path and query, status.
 *
 * Usage: java server.UpdateServer <folder> [port]   (port defaults to 8765; 0 picks a free one)
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class UpdateServer {
    private static final int DEFAULT_PORT = 8765;

    private final Path root;
    private HttpServer server;
    private ExecutorService executor;

    public UpdateServer(File root) {
        this.root = root.toPath().toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java server.UpdateServer <folder> [port]");
            System.exit(2);
        }
        File folder = new File(args[0]);
        if (!folder.isDirectory()) {
            System.err.println("not a folder: " + folder);
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        UpdateServer updateServer = new UpdateServer(folder);
        int bound = updateServer.start(port);
        System.out.println("UpdateServer serving " + updateServer.root + " at http://127.0.0.1:" + bound + "/");
        // The server's own dispatcher thread keeps the JVM running until it is killed.
    }

    /** Starts serving on 127.0.0.1; port 0 picks any free port. Returns the bound port. */
    public synchronized int start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer created = HttpServer.create(address, 0);
        created.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "update-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        created.setExecutor(executor);
        created.start();
        server = created;
        return created.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String shown = (uri.getRawPath() == null ? "" : uri.getRawPath())
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        int status = 500;
        try {
            boolean head = "HEAD".equalsIgnoreCase(method);
            if (!head && !"GET".equalsIgnoreCase(method)) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                status = 405;
                sendText(exchange, status, "405 Method Not Allowed\n", false);
                return;
            }
            File file = resolve(uri.getPath());
            if (file == null || !file.isFile()) {
                status = 404;
                sendText(exchange, status, "404 Not Found\n", head);
                return;
            }
            long length = file.length();
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", file.getName().endsWith(".json")
                    ? "application/json; charset=utf-8" : "application/octet-stream");
            status = 200;
            if (head) {
                // With -1 the server sends no body; the length is set here so HEAD still reports it.
                headers.set("Content-Length", Long.toString(length));
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            InputStream in = new FileInputStream(file);
            try {
                // A length of 0 would mean "chunked" to the JDK server; -1 means an empty body.
                exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
                OutputStream out = exchange.getResponseBody();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.close();
            } finally {
                in.close();
            }
        } finally {
            exchange.close();
            log(method + " " + shown + " " + status);
        }
    }

    /** The file for a request path, or null if the path is missing or leaves the root. */
    private File resolve(String path) {
        if (path == null) {
            return null;
        }
        String relative = path;
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        try {
            Path resolved = root.resolve(relative).normalize();
            if (!resolved.startsWith(root)) {
                return null;
            }
            return resolved.toFile();
        } catch (RuntimeException e) {
            // InvalidPathException for characters the file system does not allow.
            return null;
        }
    }

    private static void sendText(HttpExchange exchange, int status, String text, boolean head)
            throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
