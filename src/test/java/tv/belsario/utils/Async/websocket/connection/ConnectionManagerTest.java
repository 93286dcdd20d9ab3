/*
 * Drives ConnectionManager against a local WebSocket server and against ports that drop every
 * connection, recording each ConnectionHandler callback as a text line so whole event sequences
 * can be compared. Each test builds a manager from a strategy and the handler, calls connect, then
 * polls with waitFor until an expected line appears before asserting. The sleeps after a wait give
 * late, unwanted callbacks or sends time to arrive, so the equality checks also show that nothing
 * extra happened.
 */
package tv.belsario.utils.Async.websocket.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.belsario.utils.Async.LocalWebSocketServer.waitFor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.utils.Async.LocalWebSocketServer;
import tv.belsario.utils.Async.websocket.connection.strategy.FallbackStrategy;
import tv.belsario.utils.Async.websocket.connection.strategy.RetryStrategy;
import tv.belsario.utils.BelsarioError;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    /** Writes down each event as a short line. */
    private static class Events implements ConnectionHandler {
        /**
         * Copy-on-write so callbacks appending from connection threads do not clash with the test
         * thread polling and reading the list.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        @Override
        public void onConnectionSuccess() {
            lines.add("success");
        }

        @Override
        public void onConnectionFailure(BelsarioError error, boolean hasRemainingRetries) {
            lines.add("failure retries=" + hasRemainingRetries);
        }

        @Override
        public void onDisconnection(BelsarioError error, boolean hasRemainingRetries) {
            lines.add("disconnection retries=" + hasRemainingRetries);
        }

        @Override
        public void onFinalFailure() {
            lines.add("final");
        }

        @Override
        public void onMessage(String message) {
            lines.add("message " + message);
        }
    }

    /** A port that accepts TCP connections and closes them at once: every handshake fails there. */
    private static class Refuser implements AutoCloseable {
        final ServerSocket socket;
        final AtomicInteger attempts = new AtomicInteger();

        Refuser() throws IOException {
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread thread = new Thread(() -> {
                while (!socket.isClosed()) {
                    // Try-with-resources closes each accepted socket at once, so the client's
                    // handshake never gets an answer, and each accept counts as one connection
                    // attempt.
                    try (Socket accepted = socket.accept()) {
                        attempts.incrementAndGet();
                    } catch (IOException closed) {
                        // Accept throws once close() shuts the server socket, which ends the
                        // thread.
                        return;
                    }
                }
            });
            // Daemon, so a thread still blocked in accept cannot keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        }

        URI uri() {
            return URI.create("ws://127.0.0.1:" + socket.getLocalPort());
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    private LocalWebSocketServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so counters such as received and connections start from zero
        // each time.
        server = LocalWebSocketServer.startLocal();
    }

    @After
    public void tearDown() throws Exception {
        server.shutDown();
    }

    @Test
    public void connectsForwardsMessagesAndSendsWhileConnected() throws Exception {
        Events events = new Events();
        ConnectionManager manager = new ConnectionManager(new FallbackStrategy(server.uri(), null), null, events);

        // Sent before connect; the check below expects only the message sent while connected to
        // reach the server.
        manager.send("{\"id\":\"early\"}");
        manager.connect();
        waitFor("connection", () -> events.lines.contains("success"));
        manager.send("{\"id\":\"7\"}");
        // Two lines: the success and the server's reply to the message.
        waitFor("reply", () -> events.lines.size() == 2);

        assertEquals(List.of("{\"id\":\"7\"}"), server.received);
        assertTrue(events.lines.get(1), events.lines.get(1).startsWith("message {\"id\":\"7\""));

        // A drop after success has no fallback left to try.
        server.closeConnections();
        waitFor("final failure", () -> events.lines.contains("final"));
        // Entries 0 and 1 are the success and the reply; the drop then gives one disconnection
        // with no retries left, then the final failure.
        assertEquals(List.of("disconnection retries=false", "final"), events.lines.subList(2, 4));
        manager.send("{\"id\":\"late\"}");
        // The pause gives a late send time to arrive; the count staying at 1 shows that sends
        // after the final failure go nowhere.
        Thread.sleep(100);
        assertEquals(1, server.received.size());
    }

    @Test
    public void disconnectStaysDisconnectedThoughRetriesRemain() throws Exception {
        Events events = new Events();
        ConnectionManager manager = new ConnectionManager(new RetryStrategy(server.uri(), null), null, events);
        manager.connect();
        waitFor("connection", () -> events.lines.contains("success"));

        // After a deliberate disconnect, no callback fires and the retry strategy does not
        // reconnect: still one success and one server connection.
        manager.disconnect();
        Thread.sleep(300);
        assertEquals(List.of("success"), events.lines);
        assertEquals(1, server.connections.get());

        // Connecting again at once: the old socket's close does not disturb the new connection.
        manager.connect();
        waitFor("connection", () -> events.lines.size() == 2);
        // Disconnect and reconnect back to back; the sleep then lets the old socket's close
        // arrive, and the check expects it to add no disconnection line.
        manager.disconnect();
        manager.connect();
        waitFor("the new connection", () -> events.lines.size() == 3);
        Thread.sleep(300);
        assertEquals(List.of("success", "success", "success"), events.lines);
        assertEquals(3, server.connections.get());
    }

    @Test
    public void fallbackStrategyRetriesOnceOnTheFallback() throws Exception {
        Events toLive = new Events();
        // The preferred URI is down and the fallback is live: one failure that still has a retry,
        // then success on the fallback.
        new ConnectionManager(new FallbackStrategy(LocalWebSocketServer.downUri(), server.uri()), null, toLive).connect();
        waitFor("fallback connection", () -> toLive.lines.contains("success"));
        assertEquals(List.of("failure retries=true", "success"), toLive.lines);

        Events toDown = new Events();
        new ConnectionManager(new FallbackStrategy(LocalWebSocketServer.downUri(), LocalWebSocketServer.downUri()),
                null, toDown).connect();
        waitFor("final failure", () -> toDown.lines.contains("final"));
        Thread.sleep(200);
        // With both down, the first failure leaves the fallback, the second leaves nothing, then
        // final; the sleep would catch any further attempt.
        assertEquals(List.of("failure retries=true", "failure retries=false", "final"), toDown.lines);
    }

    @Test
    public void retryStrategyTriesTheFallbackThenThePreferredUriThreeTimes() throws Exception {
        // Both refusers are real listening ports, so every attempt reaches a socket and is counted
        // there.
        try (Refuser preferred = new Refuser(); Refuser fallback = new Refuser()) {
            Events events = new Events();
            new ConnectionManager(new RetryStrategy(preferred.uri(), fallback.uri()), null, events).connect();
            waitFor("final failure", () -> events.lines.contains("final"));
            Thread.sleep(200);

            // Five failed attempts, only the last with no retries left; the counts split them as
            // four on the preferred URI and one on the fallback.
            assertEquals(List.of("failure retries=true", "failure retries=true", "failure retries=true",
                    "failure retries=true", "failure retries=false", "final"), events.lines);
            assertEquals(4, preferred.attempts.get());
            assertEquals(1, fallback.attempts.get());
        }
    }
}
