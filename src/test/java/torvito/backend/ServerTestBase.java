/*
 * Base class for the backend tests. Before each test, TestServer starts a local server with a
 * queue dispatcher, so replies queued with reply answer the app's requests in that order, and
 * request reads the recorded requests back in the order they arrived. After each test the server
 * is stopped. param reads a parameter from a form body or from a query, and goOffline removes the
 * active network.
 */
package torvito.backend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.QueueDispatcher;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import torvito.TestServer;

/** Backend calls answered, in order, by a local server; requests are read back in order. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start(new QueueDispatcher());
    }

    @After
    public void stopServer() throws Exception {
        TestServer.stop(server);
    }

    protected void reply(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    protected void reply(int code, String body) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    protected RecordedRequest request() throws InterruptedException {
        // Waits at most 5 s and returns null if no request came, so a param call that follows
        // would then fail on the null.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    /** A parameter of the request: from the form body of a POST, else from the URL's query. */
    protected static String param(RecordedRequest request, String key) {
        // The body is cloned so reading it does not use up the recorded buffer and param can be
        // called several times on one request; the placeholder URL lets Uri parse the form body as
        // a query.
        String source = request.getMethod().equals("POST") ? "http://x/?" + request.getBody().clone().readUtf8() : request.getPath();
        return Uri.parse(source).getQueryParameter(key);
    }

    @SuppressWarnings("deprecation")
    protected static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the backend tests expect calls to fail as OFFLINE without
        // sending a request.
        shadowOf(manager).setActiveNetworkInfo(null);
    }
}
