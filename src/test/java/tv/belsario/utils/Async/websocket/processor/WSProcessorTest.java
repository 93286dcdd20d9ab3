/*
 * Exercises the WSProcessor that WSProcessorBuilder builds, end to end, against a local WebSocket
 * server whose responder either answers each request or stays silent, so that the test can send
 * replies itself with broadcast. Ask commands carry generated ids, and Outcomes turns each
 * completion into a line naming the command and the id echoed in its reply, so that both order and
 * matching can be checked. watch records every connection status by class name. The tests cover
 * the one-at-a-time command queue, fire-and-forget, prerequisites across reconnects, inbound
 * handlers, drops, timeouts, fallback and TLS trust.
 */
package tv.belsario.utils.Async.websocket.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.belsario.utils.Async.LocalWebSocketServer.waitFor;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.utils.Async.LocalWebSocketServer;
import tv.belsario.utils.Async.websocket.connection.strategy.WSNoRetryStrategy;
import tv.belsario.utils.Async.websocket.webos.WSWebOSCommand;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/** The processor that WSProcessorBuilder builds, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class WSProcessorTest {

    /** Collects each outcome as a line: the command's name, then the echoed id or the error. */
    private static class Outcomes {
        /**
         * Copy-on-write because callbacks run on processor threads while the test thread polls the
         * list.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        ICommandCallback<JSONObject> callback(final String name) {
            return new ICommandCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject payload) {
                    // A success with a null payload, as the fire-and-forget case gives, adds no
                    // id; otherwise the id comes from the echo object that Ask.reply puts in the
                    // payload.
                    lines.add(name + " success" + (null == payload ? "" : " " + payload.optJSONObject("echo").optString("id")));
                }

                @Override
                public void onFailure(BelsarioError error) {
                    lines.add(name + " failure " + error.getError());
                }
            };
        }
    }

    /** A webOS command that reports the payload of the reply it accepts. */
    private static class Ask extends WSWebOSCommand<JSONObject> {
        Ask(ICommandCallback<JSONObject> callback) {
            super(callback);
        }

        String id() {
            // Reads the id back from the request JSON the command sends, so that replies can be
            // built to match it.
            return getRequest().optString(JSON_MSG_ID_KEY);
        }

        String reply() {
            // A reply in the shape the webOS command accepts as success: the same id, type
            // response, and a payload whose echo.id repeats the id.
            return "{\"id\":\"" + id() + "\",\"type\":\"response\",\"payload\":{\"echo\":{\"id\":\"" + id() + "\"}}}";
        }

        @Override
        public WSCommandResponse handleJSONResponse(JSONObject jsonObject) {
            // The base class decides match and outcome; only on SUCCESS is the payload object
            // passed on, which puts the echoed id into the outcome line.
            WSCommandResponse response = super.handleJSONResponse(jsonObject);
            if (response == WSCommandResponse.SUCCESS) {
                onCommandSuccess(true, jsonObject.optJSONObject(JSON_MSG_PAYLOAD_KEY));
            }
            return response;
        }
    }

    private final Outcomes outcomes = new Outcomes();
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private LocalWebSocketServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalWebSocketServer.startLocal();
    }

    @After
    public void tearDown() throws Exception {
        server.shutDown();
    }

    private WSProcessor watch(WSProcessor processor) {
        processor.addConnectionStatusCallback(status -> {
            // Each status is stored by simple class name, for example Connecting or Disconnected;
            // the lambda returns Unit.INSTANCE because the callback is a Kotlin function type.
            statuses.add(status.getClass().getSimpleName());
            return Unit.INSTANCE;
        });
        return processor;
    }

    private String requestId(int index) throws Exception {
        // Takes the id from the request the server received at that position, so that send order
        // can be compared with command ids.
        return new JSONObject(server.received.get(index)).getString("id");
    }

    @Test
    public void aCommandOpensTheConnectionAndCompletesFromItsReply() throws Exception {
        WSProcessor processor = watch(new WSProcessorBuilder(server.uri()).build());
        // A new processor starts closed; adding a command is what opens the connection.
        assertTrue(processor.isConnectionClosed());
        Ask ask = new Ask(outcomes.callback("ask"));

        processor.addCommand(ask);
        waitFor("the reply", () -> outcomes.lines.size() == 1);

        assertEquals(List.of("ask success " + ask.id()), outcomes.lines);
        assertEquals(ask.id(), requestId(0));
        waitFor("the statuses", () -> statuses.size() == 2);
        // Only two statuses: the first attempt succeeds, so no Reconnecting appears.
        assertEquals(List.of("Connecting", "Connected"), statuses);
        assertTrue(processor.isConnected());
        // The ws scheme gives an insecure connection; the TLS test checks the opposite with wss.
        assertFalse(processor.isSecureConnection());
    }

    @Test
    public void commandsGoOutOneAtATimeAndFireAndForgetCompletesWhenSent() throws Exception {
        // SILENT makes the server answer nothing, so the test decides when each reply arrives.
        server.responder = LocalWebSocketServer.SILENT;
        WSProcessor processor = new WSProcessorBuilder(server.uri()).build();
        Ask first = new Ask(outcomes.callback("first"));
        Ask tell = new Ask(outcomes.callback("tell")) {
            @Override
            public boolean isFireAndForget() {
                return true;
            }
        };
        Ask last = new Ask(outcomes.callback("last"));

        processor.addCommand(first);
        processor.addCommand(tell);
        processor.addCommand(last);
        waitFor("the first request", () -> server.received.size() == 1);
        // The pause shows that the second and third commands stay queued while the first waits for
        // its reply.
        Thread.sleep(200);
        assertEquals(1, server.received.size());

        server.broadcast(first.reply());
        // Once the first reply arrives, tell goes out and, needing no reply, lets last follow
        // without any broadcast for tell.
        waitFor("the other requests", () -> server.received.size() == 3);
        assertEquals(List.of(first.id(), tell.id(), last.id()), List.of(requestId(0), requestId(1), requestId(2)));
        server.broadcast(last.reply());
        waitFor("the last reply", () -> outcomes.lines.size() == 3);
        // tell succeeds with no id because no reply reached it; the outcomes keep the order first,
        // tell, last.
        assertEquals(List.of("first success " + first.id(), "tell success", "last success " + last.id()), outcomes.lines);
    }

    @Test
    public void thePrerequisiteGoesFirstAfterEachConnectAndResetReconnects() throws Exception {
        WSProcessor processor = watch(new WSProcessorBuilder(server.uri()).build());
        Ask prerequisite = new Ask(outcomes.callback("prerequisite"));
        // Set before any command; the test expects it to be sent ahead of the first command on
        // each new connection.
        processor.setPrerequisiteCommand(prerequisite);
        Ask ask = new Ask(outcomes.callback("ask"));

        processor.addCommand(ask);
        waitFor("both replies", () -> outcomes.lines.size() == 2);
        assertEquals(List.of(prerequisite.id(), ask.id()), List.of(requestId(0), requestId(1)));

        processor.resetConnection();
        // The reset opens a second connection, on which the prerequisite is sent again as the
        // third request overall.
        waitFor("the second connection", () -> server.connections.get() == 2 && server.received.size() == 3);
        assertEquals(prerequisite.id(), requestId(2));
        waitFor("connected again", processor::isConnected);
        assertEquals(List.of("Connecting", "Connected", "Connecting", "Connected"), statuses);

        // A command added right after a reset reconnects once, whenever the old socket's close comes.
        processor.resetConnection();
        Ask next = new Ask(outcomes.callback("next"));
        processor.addCommand(next);
        waitFor("the reply after the reset", () -> outcomes.lines.size() == 3);
        // The sleep lets a late close of the old socket arrive; three connections in total shows
        // it caused no extra reconnect.
        Thread.sleep(300);
        waitFor("connected after the reset", processor::isConnected);
        assertEquals("next success " + next.id(), outcomes.lines.get(2));
        assertEquals(3, server.connections.get());
    }

    @Test
    public void aMessageThatAnInboundHandlerClaimsDoesNotReachTheCommand() throws Exception {
        server.responder = LocalWebSocketServer.SILENT;
        WSProcessor processor = new WSProcessorBuilder(server.uri()).build();
        final List<String> events = new CopyOnWriteArrayList<>();
        // Claims any raw message whose text contains "event" in quotes.
        processor.addInboundMessageHandler(new WSInboundMessageHandler() {
            @Override
            public boolean canHandle(String message) {
                return message.contains("\"event\"");
            }

            @Override
            public void handle(String message) {
                events.add(message);
            }
        });
        Ask ask = new Ask(outcomes.callback("ask"));
        processor.addCommand(ask);
        waitFor("the request", () -> server.received.size() == 1);

        // Carries the waiting command's own id but type event; the handler gets the raw text and
        // the command stays unfinished, as the empty outcomes show.
        String event = "{\"id\":\"" + ask.id() + "\",\"type\":\"event\",\"payload\":{}}";
        server.broadcast(event);
        waitFor("the event", () -> events.size() == 1);
        assertEquals(event, events.get(0));
        assertTrue(outcomes.lines.isEmpty());

        // The real reply still completes the command afterwards.
        server.broadcast(ask.reply());
        waitFor("the reply", () -> outcomes.lines.size() == 1);
        assertEquals(List.of("ask success " + ask.id()), outcomes.lines);
    }

    @Test
    public void aDropFailsTheCommandAndTheNextCommandConnectsAgain() throws Exception {
        server.responder = LocalWebSocketServer.SILENT;
        // The no-retry strategy makes a drop end the connection instead of reconnecting.
        WSProcessor processor = watch(new WSProcessorBuilder(server.uri()).withRetryStrategy(new WSNoRetryStrategy()).build());
        processor.addCommand(new Ask(outcomes.callback("dropped")));
        waitFor("the request", () -> server.received.size() == 1);

        // Dropping the socket while the command waits fails it with WEB_SOCKET_ERROR and reports
        // Disconnected.
        server.closeConnections();
        waitFor("the failure", () -> outcomes.lines.size() == 1);
        assertEquals(List.of("dropped failure " + BelsarioError.WEB_SOCKET_ERROR), outcomes.lines);
        assertEquals(List.of("Connecting", "Connected", "Disconnected"), statuses);
        assertTrue(processor.isConnectionClosed());

        // Switches to ECHO so the server answers the next request by itself.
        server.responder = LocalWebSocketServer.ECHO;
        Ask next = new Ask(outcomes.callback("next"));
        processor.addCommand(next);
        waitFor("the reply", () -> outcomes.lines.size() == 2);
        assertEquals("next success " + next.id(), outcomes.lines.get(1));
        // The next command opens a second server connection instead of using the closed one.
        assertEquals(2, server.connections.get());
    }

    @Test
    public void aCommandWithAFinalResponseTimeoutFailsWhenNoReplyComes() throws Exception {
        server.responder = LocalWebSocketServer.SILENT;
        WSProcessor processor = new WSProcessorBuilder(server.uri()).build();
        Ask slow = new Ask(outcomes.callback("slow")) {
            @Override
            public long getFinalResponseTimeoutMs() {
                // A 300 ms final response timeout; with SILENT no reply comes, so it expires.
                return 300;
            }
        };
        Ask next = new Ask(outcomes.callback("next"));

        processor.addCommand(slow);
        processor.addCommand(next);
        waitFor("the timeout", () -> outcomes.lines.size() == 1);

        // The timeout fails the command with EXCEEDED_TIMEOUT and frees the queue, so next goes
        // out as the second request.
        assertEquals(List.of("slow failure " + BelsarioError.EXCEEDED_TIMEOUT), outcomes.lines);
        waitFor("the next request", () -> server.received.size() == 2);
        assertEquals(next.id(), requestId(1));
    }

    @Test
    public void aReplyBeingHandledWhenTheTimeoutFiresCompletesOnlyItsOwnCommand() throws Exception {
        server.responder = LocalWebSocketServer.SILENT;
        WSProcessor processor = new WSProcessorBuilder(server.uri()).build();
        Ask slow = new Ask(outcomes.callback("slow")) {
            @Override
            public long getFinalResponseTimeoutMs() {
                return 300;
            }

            @Override
            public WSCommandResponse handleJSONResponse(JSONObject jsonObject) {
                try {
                    // Handling the reply takes 600 ms, twice the 300 ms timeout, so the timeout
                    // fires while the reply is still being handled.
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.handleJSONResponse(jsonObject);
            }
        };
        Ask next = new Ask(outcomes.callback("next"));
        processor.addCommand(slow);
        processor.addCommand(next);
        waitFor("the first request", () -> server.received.size() == 1);

        server.broadcast(slow.reply());
        // next is sent once slow is done, and its own reply completes it.
        waitFor("the next request", () -> server.received.size() == 2);
        server.broadcast(next.reply());
        waitFor("both outcomes", () -> outcomes.lines.size() == 2);
        // Exactly two outcomes: slow succeeds from its reply with no timeout failure, and next is
        // not failed in its place.
        assertEquals(List.of("slow success " + slow.id(), "next success " + next.id()), outcomes.lines);
    }

    @Test
    public void aDownServerFallsOverToTheFallbackOrEndsInConnectionFailed() throws Exception {
        WSProcessor processor = watch(new WSProcessorBuilder(LocalWebSocketServer.downUri())
                .withFallbackUri(server.uri()).build());
        Ask ask = new Ask(outcomes.callback("ask"));
        processor.addCommand(ask);
        waitFor("the reply", () -> outcomes.lines.size() == 1);
        assertEquals(List.of("ask success " + ask.id()), outcomes.lines);
        waitFor("the statuses", () -> statuses.size() == 4);
        // Reconnecting sits between the failed attempt and the attempt on the fallback.
        assertEquals(List.of("Connecting", "Reconnecting", "Connecting", "Connected"), statuses);

        statuses.clear();
        // The same down URI and fallback, but with no retries, so the fallback is never tried.
        WSProcessor noRetry = watch(new WSProcessorBuilder(LocalWebSocketServer.downUri())
                .withFallbackUri(server.uri()).withRetryStrategy(new WSNoRetryStrategy()).build());
        noRetry.addCommand(new Ask(outcomes.callback("never")));
        waitFor("the final status", () -> statuses.size() == 2);
        // The processor ends in ConnectionFailed, and the never command adds no outcome, so the
        // count stays at the one line from ask.
        assertEquals(List.of("Connecting", "ConnectionFailed"), statuses);
        assertTrue(noRetry.isConnectionClosed());
        assertEquals(1, outcomes.lines.size());
    }

    @Test
    public void aWssUriUsesTheGivenTrustManagers() throws Exception {
        Path store = Files.createTempDirectory("wss").resolve("local.p12");
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        // Reading all output before waitFor keeps keytool from blocking on a full pipe; exit code
        // 0 means the store was written.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // The server presents the generated key; null trust managers and a null random source
        // leave the JSSE defaults.
        serverContext.init(keys.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store also serves as the client's trust store, so the client trusts exactly
        // this self-signed certificate.
        trust.init(keyStore);

        LocalWebSocketServer secure = LocalWebSocketServer.startLocal(serverContext);
        try {
            URI uri = secure.uri();
            WSProcessor trusting = new WSProcessorBuilder(uri).withTrustManagers(trust.getTrustManagers()).build();
            Ask ask = new Ask(outcomes.callback("ask"));
            trusting.addCommand(ask);
            waitFor("the reply", () -> outcomes.lines.size() == 1);
            assertEquals(List.of("ask success " + ask.id()), outcomes.lines);
            assertTrue(trusting.isSecureConnection());

            // Without them the self-signed certificate is refused.
            WSProcessor untrusting = watch(new WSProcessorBuilder(uri).withRetryStrategy(new WSNoRetryStrategy()).build());
            untrusting.addCommand(new Ask(outcomes.callback("refused")));
            waitFor("the final status", () -> statuses.contains("ConnectionFailed"));
            // Still one received request, so the refused client never got a message through.
            assertEquals(1, secure.received.size());
        } finally {
            // In finally, so the secure server stops even when an assertion fails.
            secure.shutDown();
        }
    }
}
