package torvito;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import java.io.IOException;
import java.util.Map;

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

    /**
     * Waits (5 s at most) for the app's background work that is still under way, so that it
     * doesn't reach into the next test, then shuts the server down.
     */
    public static void stop(MockWebServer server) throws IOException, InterruptedException {
        for (int i = 0; i < 250 && appCodeRunsElsewhere(); i++) {
            Thread.sleep(20);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    private static boolean appCodeRunsElsewhere() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("torvito.")) {
                    return true;
                }
            }
        }
        return false;
    }
}
