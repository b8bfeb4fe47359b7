// Stand-in for the game's event-log server (outside this project): a small HTTP server on this machine, at the
// address that the eventLogUrl string gives, that answers each GET and shows what it received.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventLogServer {
    private static HttpServer server;
    private static final List<String> received = new CopyOnWriteArrayList<>();
    private static volatile int status = 200;

    public static synchronized void start(String url) throws IOException {
        if (server != null) return;
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            received.add(exchange.getRequestURI().getRawQuery());
            System.out.println("[event-log server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " -> " + status);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    // The query strings received, oldest first.
    public static List<String> received() {
        return received;
    }

    // The status that the server answers with from now on.
    public static void answerWith(int code) {
        status = code;
    }
}
