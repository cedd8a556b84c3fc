/*
 * Part of the stand-in servers (RecoveryServer, SuggestionServer): a JDK HTTP server on this
 * machine that serves one path, as the real servers serve the URLs the app names.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public abstract class StubServer {

    private final HttpServer server;
    private final String path;

    /** port 0 takes a free port */
    protected StubServer(String host, int port, String path) throws IOException {
        this.path = path;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext(path, this::handle);
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }
}
