// Stand-in for the web server that serves the app's page, which can't be had here: it serves the
// page file it is given over HTTP on 127.0.0.1, at the port of the app's page_url setting, for every
// path (404 while the file is missing). Run it by hand with the JDK's single-file launcher:
//   java stubs/server/pageserver/PageServer.java stubs/page.json 8765
// Tests start it in-process.
package pageserver;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class PageServer implements AutoCloseable {
    private final HttpServer server;

    public PageServer(Path page, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!Files.isRegularFile(page)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(page);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Path page = Path.of(args.length > 0 ? args[0] : "stubs/page.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        new PageServer(page, port);
        System.out.println("Serving " + page + " on http://127.0.0.1:" + port + "/ (Ctrl+C stops)");
    }
}
