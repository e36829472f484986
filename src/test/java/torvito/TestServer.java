package torvito;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import java.io.IOException;

/**
 * A local HTTP server that answers the app's backend calls in tests. The JVM's proxy setting
 * points the app's HTTP client at it, so the links in Link stay as they are; a recorded
 * request's path is the whole URL the app asked for.
 */
public final class TestServer {

    private TestServer() {
    }

    public static MockWebServer start(Dispatcher dispatcher) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start();
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    public static void stop(MockWebServer server) throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }
}
