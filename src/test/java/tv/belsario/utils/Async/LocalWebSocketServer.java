package tv.belsario.utils.Async;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A WebSocket server on 127.0.0.1 for the tests: it records what it receives and answers as the
 * test tells it.
 */
public class LocalWebSocketServer extends WebSocketServer {

    /** Answers each request with its own id and a payload that echoes it. */
    public static final Function<String, String> ECHO = LocalWebSocketServer::echo;

    /**
     * Replies with type "response", the request's own id ("" if it has none) and the whole request
     * under payload.echo. Text that is not JSON throws on the server's message thread, so no reply
     * is sent.
     */
    public static String echo(String request) {
        try {
            JSONObject json = new JSONObject(request);
            return new JSONObject().put("id", json.optString("id")).put("type", "response")
                    .put("payload", new JSONObject().put("echo", json)).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(request, e);
        }
    }

    /** Sends nothing back; the test answers through broadcast. */
    public static final Function<String, String> SILENT = request -> null;

    /**
     * The server thread appends while the test thread reads, hence a copy-on-write list.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final AtomicInteger connections = new AtomicInteger();
    /**
     * Tests swap this mid-test while the server thread reads it; volatile makes the swap visible
     * to the next message.
     */
    public volatile Function<String, String> responder = ECHO;
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Written only before start(), so the server thread never changes it.
     */
    private String scheme = "ws";

    private LocalWebSocketServer() {
        // Port 0 lets the OS pick a free port; getPort() gives the real one only once the server
        // has started.
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    public static LocalWebSocketServer startLocal() throws InterruptedException {
        return startLocal(null);
    }

    /** With an SSL context the server speaks wss. */
    public static LocalWebSocketServer startLocal(SSLContext sslContext) throws InterruptedException {
        LocalWebSocketServer server = new LocalWebSocketServer();
        if (null != sslContext) {
            // The factory has to be in place before start() binds the socket.
            server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
            server.scheme = "wss";
        }
        server.start();
        // start() returns before the socket is bound; onStart releases this latch, so uri() has
        // the real port afterwards.
        assertTrue("server did not start", server.started.await(10, TimeUnit.SECONDS));
        return server;
    }

    public URI uri() {
        return URI.create(scheme + "://127.0.0.1:" + getPort());
    }

    public void closeConnections() {
        for (WebSocket connection : getConnections()) {
            connection.close();
        }
    }

    public void shutDown() throws InterruptedException {
        // Waits up to 1000 ms for connections to close.
        stop(1000);
    }

    /** A ws URI on a port that nothing listens on: a server that is down. */
    public static URI downUri() throws IOException {
        // The port was free while bound here and is released as the try block ends, so nothing
        // listens on it.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return URI.create("ws://127.0.0.1:" + socket.getLocalPort());
        }
    }

    /**
     * Waits up to ten seconds for the condition, running the main looper's work (and moving its
     * clock on with real time) while it waits.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline, so the ten seconds hold however far the looper's clock is moved.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            // Runs main-looper tasks due in the next 10 ms, so delayed callbacks fire at about
            // real time. The sleep lets the socket threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        // Tests compare this count to the connections they expect, so a reconnect shows up as one
        // more.
        connections.incrementAndGet();
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        // Recorded before replying, so a test waiting on received sees the request even with
        // SILENT.
        received.add(message);
        String reply = responder.apply(message);
        if (null != reply) {
            connection.send(reply);
        }
    }

    @Override
    public void onError(WebSocket connection, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
