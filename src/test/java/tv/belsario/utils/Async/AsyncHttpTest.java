/*
 * Sends AsyncHttp requests to a local HttpServer on a free port and checks both what the server
 * received and what the response handler was told. Each server handler records the request in a
 * blocking queue before it answers, and lastSeen takes those records in order. A request returns a
 * Future; finish waits on it and then idles the Robolectric main looper, because the handler
 * callback is posted there and only runs during that idle.
 */
package tv.belsario.utils.Async;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpTest {

    /** What the local server saw of one request. */
    private static class Seen {
        String method;
        String contentType;
        String custom;
        String body;
    }

    /** What one handler was told, and on which thread. */
    private static class Outcome extends AsyncHttpResponseHandler {
        /**
         * Counts callbacks, so the tests can show that each request ends in exactly one of them.
         */
        int calls;
        boolean success;
        boolean onMainThread;
        int statusCode;
        String body;
        Throwable error;

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            record(true, statusCode, responseBody, null);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            record(false, statusCode, responseBody, error);
        }

        private void record(boolean success, int statusCode, byte[] responseBody, Throwable error) {
            calls++;
            this.success = success;
            // True only when the callback ran on the main looper's thread.
            this.onMainThread = Looper.myLooper() == Looper.getMainLooper();
            this.statusCode = statusCode;
            // A missing response body is kept as null rather than as an empty string.
            this.body = null != responseBody ? new String(responseBody, UTF_8) : null;
            this.error = error;
        }
    }

    /**
     * Filled on the server's threads and read on the test thread, so a blocking queue with a timed
     * poll joins the two.
     */
    private final LinkedBlockingQueue<Seen> seen = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body echoes the method, so the handler's result shows which verb was sent, e.g. "ok
        // POST".
        server.createContext("/ok", exchange -> answer(exchange, 200, "ok " + exchange.getRequestMethod()));
        server.createContext("/missing", exchange -> answer(exchange, 404, "not here"));
        server.createContext("/xml", exchange ->
                answer(exchange, 200, "<channels><channel name=\"one\"/><channel name=\"two\"/></channels>"));
        server.start();
        // Built from the port that was actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void answer(HttpExchange exchange, int status, String body) throws IOException {
        Seen request = new Seen();
        request.method = exchange.getRequestMethod();
        request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        request.custom = exchange.getRequestHeaders().getFirst("X-Custom");
        // Reads the whole request body; a request without a body gives "".
        request.body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        seen.add(request);
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Waits for the background request, then runs the callback that it posted to the main looper. */
    private static void finish(Future<?> request) throws Exception {
        // A request that takes longer than 10 seconds throws a TimeoutException here and fails the
        // test.
        request.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Seen lastSeen() throws InterruptedException {
        // poll gives null after 5 seconds without a request, and the assert turns that into a
        // clear failure.
        Seen request = seen.poll(5, TimeUnit.SECONDS);
        assertNotNull("the server saw no request", request);
        return request;
    }

    @Test
    public void getDeliversTheBodyToOnSuccessOnTheMainThread() throws Exception {
        Outcome outcome = new Outcome();
        finish(AsyncHttp.getInstance().get(base + "/ok", outcome));

        assertEquals(1, outcome.calls);
        assertTrue(outcome.success);
        // The callback was posted from the background request and ran during the looper idle in
        // finish.
        assertTrue(outcome.onMainThread);
        assertEquals(200, outcome.statusCode);
        assertEquals("ok GET", outcome.body);
        assertEquals("GET", lastSeen().method);
    }

    @Test
    public void eachVerbSendsItsMethodHeadersAndBody() throws Exception {
        AsyncHttp http = AsyncHttp.getInstance();
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Custom", "yes");
        // Insertion order fixes the order of the encoded pairs: name first, then n.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("name", "a b");
        form.put("n", "1&2");
        JSONObject json = new JSONObject().put("k", "v");
        Outcome outcome = new Outcome();

        finish(http.getFast(base + "/ok", headers, outcome));
        Seen request = lastSeen();
        assertEquals("GET", request.method);
        assertEquals("yes", request.custom);

        // A PUT without a body still reaches the server, with an empty body.
        finish(http.put(base + "/ok", headers, outcome));
        request = lastSeen();
        assertEquals("PUT", request.method);
        assertEquals("yes", request.custom);
        assertEquals("", request.body);

        finish(http.putJSON(base + "/ok", headers, json, outcome));
        request = lastSeen();
        assertEquals("PUT", request.method);
        assertEquals("application/json", request.contentType);
        assertEquals("yes", request.custom);
        assertEquals("{\"k\":\"v\"}", request.body);

        finish(http.delete(base + "/ok", outcome));
        assertEquals("DELETE", lastSeen().method);

        finish(http.post(base + "/ok", headers, form, outcome));
        request = lastSeen();
        assertEquals("POST", request.method);
        assertEquals("application/x-www-form-urlencoded", request.contentType);
        assertEquals("yes", request.custom);
        // Form encoding turns the space into %20 and the inner & into %26, and joins the pairs
        // with &: "a b" becomes "a%20b" and "1&2" becomes "1%262".
        assertEquals("name=a%20b&n=1%262", request.body);

        // Same encoding as post, sent with a text/plain type.
        finish(http.postText(base + "/ok", form, outcome));
        request = lastSeen();
        assertEquals("text/plain", request.contentType);
        assertEquals("name=a%20b&n=1%262", request.body);

        finish(http.postJSON(base + "/ok", json, outcome));
        request = lastSeen();
        assertEquals("POST", request.method);
        assertEquals("application/json", request.contentType);
        assertEquals("{\"k\":\"v\"}", request.body);

        finish(http.postXML(base + "/ok", "<a>1</a>", outcome));
        request = lastSeen();
        assertEquals("text/xml", request.contentType);
        assertEquals("<a>1</a>", request.body);

        // The one Outcome was reused for all eight requests; its last values come from postXML, a
        // POST, hence "ok POST".
        assertEquals(8, outcome.calls);
        assertTrue(outcome.success);
        assertEquals("ok POST", outcome.body);
    }

    @Test
    public void errorStatusesAndExceptionsReachOnFailure() throws Exception {
        Outcome notFound = new Outcome();
        // A 404 status is a failure without an exception: the body is passed on and the error is
        // null.
        finish(AsyncHttp.getInstance().get(base + "/missing", notFound));

        assertEquals(1, notFound.calls);
        assertEquals(false, notFound.success);
        assertEquals(404, notFound.statusCode);
        assertEquals("not here", notFound.body);
        assertNull(notFound.error);

        int closedPort;
        // The socket is bound and then closed, leaving a port that nothing listens on, so the
        // connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Outcome unreachable = new Outcome();
        finish(AsyncHttp.getInstance().get("http://127.0.0.1:" + closedPort + "/ok", unreachable));

        assertEquals(1, unreachable.calls);
        assertEquals(false, unreachable.success);
        assertTrue(unreachable.onMainThread);
        // The message shows the actual error if it has some other type.
        assertTrue(String.valueOf(unreachable.error), unreachable.error instanceof ConnectException);

        // A server that takes the connection but never answers: the read times out.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Outcome unanswered = new Outcome();
            // The silent socket's backlog accepts the connection, but nothing ever reads or
            // answers, so the client waits until its read times out.
            Future<?> request = AsyncHttp.getInstance().post("http://127.0.0.1:" + silent.getLocalPort() + "/ok",
                    new HashMap<String, String>(), unanswered);
            // The longer wait leaves room for the client's read timeout to expire before the
            // future completes.
            request.get(60, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, unanswered.calls);
            assertTrue(String.valueOf(unanswered.error), unanswered.error instanceof SocketTimeoutException);
        }
    }

    @Test
    public void xmlHandlerParsesTheBodyWithItsSaxHandler() throws Exception {
        final List<String> names = new ArrayList<>();
        // Collects the name attribute of each channel element, in document order.
        DefaultHandler parser = new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                if ("channel".equals(qName)) {
                    names.add(attributes.getValue("name"));
                }
            }
        };
        // A one-element array lets the anonymous handler write to it; a failure stores the negated
        // status, so one int shows both the path taken and the code.
        final int[] status = {0};
        AsyncXMLHttpResponseHandler<DefaultHandler> handler = new AsyncXMLHttpResponseHandler<DefaultHandler>(parser) {
            @Override
            public void onSuccess(int statusCode, Header[] headers) {
                status[0] = statusCode;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable) {
                status[0] = -statusCode;
            }
        };

        finish(AsyncHttp.getInstance().get(base + "/xml", handler));

        assertEquals(200, status[0]);
        assertEquals(List.of("one", "two"), names);

        // A body that is not XML fails the request, whatever its status.
        finish(AsyncHttp.getInstance().get(base + "/ok", handler));
        // "ok GET" is not XML, so parsing fails and onFailure receives the 200 status, which is
        // stored as -200.
        assertEquals(-200, status[0]);
    }
}
