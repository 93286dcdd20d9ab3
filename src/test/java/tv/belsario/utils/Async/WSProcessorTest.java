/*
 * Tests WSProcessor against a LocalWebSocketServer: commands queued before a connection exists,
 * fire-and-forget ordering, matching replies to commands by id, the fallback URI, and reconnecting
 * after the server closes. Ask is a webOS command whose request id comes back inside the echo
 * server's payload, so Outcomes can record which command each reply completed. A message listener
 * records every raw message the processor hears. Each wait goes through waitFor, which polls the
 * condition while it runs the main looper.
 */
package tv.belsario.utils.Async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.belsario.utils.Async.LocalWebSocketServer.waitFor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/** The older Java processor, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class WSProcessorTest {

    /** Collects each outcome as a line: the echoed request id, or the error code. */
    private static class Outcomes implements ICommandCallback<JSONObject> {
        /**
         * Written by command callbacks while the test polls it, so a thread-safe list is used.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(JSONObject payload) {
            // The echo payload holds the original request, so its id names the command that the
            // reply completed.
            lines.add("success " + payload.optJSONObject("echo").optString("id"));
        }

        @Override
        public void onFailure(BelsarioError error) {
            // Records the error code rather than a message.
            lines.add("failure " + error.getError());
        }
    }

    /** A webOS command that reports the payload of the reply it accepts. */
    private static class Ask extends WSWebOSCommand<JSONObject> {
        Ask(ICommandCallback<JSONObject> callback) {
            super(callback);
        }

        /**
         * The id the command put into its own request JSON.
         */
        String id() {
            return getRequest().optString("id");
        }

        @Override
        public WSCommandResponse handleJSONResponse(JSONObject jsonObject) {
            // The base class classifies the reply; only a SUCCESS reply completes the command with
            // its payload.
            WSCommandResponse response = super.handleJSONResponse(jsonObject);
            if (response == WSCommandResponse.SUCCESS) {
                onCommandSuccess(true, jsonObject.optJSONObject(JSON_MSG_PAYLOAD_KEY));
            }
            return response;
        }
    }

    /**
     * Every raw message the processor passes to its listeners, in arrival order.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private LocalWebSocketServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalWebSocketServer.startLocal();
    }

    @After
    public void tearDown() throws Exception {
        server.shutDown();
    }

    private WSProcessor processor(java.net.URI uri, java.net.URI fallbackUri) {
        WSProcessor processor = new WSProcessor(uri, fallbackUri);
        processor.addMessageListener(new WebSocketMessageListener() {
            @Override
            public void onMessageReceived(String message) {
                heard.add(message);
            }
        });
        return processor;
    }

    @Test
    public void queuedCommandsAreSentOnceConnectedAndCompleteFromTheirReplies() throws Exception {
        // No fallback URI, so a failed connect has nowhere else to go.
        WSProcessor processor = processor(server.uri(), null);
        Outcomes outcomes = new Outcomes();
        Ask first = new Ask(outcomes);
        Ask second = new Ask(outcomes);

        processor.addCommand(first);
        processor.addCommand(second);
        // Both commands were added before any connection existed, so they wait in the queue until
        // it opens.
        waitFor("two replies", () -> outcomes.lines.size() == 2);

        // Each reply completed its own command, in the order the commands were added.
        assertEquals(List.of("success " + first.id(), "success " + second.id()), outcomes.lines);
        // The two queued commands shared a single connection.
        assertEquals(1, server.connections.get());
        assertTrue(processor.isConnected());
        assertEquals(WSProcessor.State.CONNECTED, processor.getState());
    }

    @Test
    public void fireAndForgetCommandsGoOutInTheOrderTheyWereAdded() throws Exception {
        WSProcessor processor = processor(server.uri(), null);
        List<String> ids = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 3; i++) {
            Ask tell = new Ask(new Outcomes()) {
                @Override
                public boolean isFireAndForget() {
                    return true;
                }
            };
            ids.add(tell.id());
            processor.addCommand(tell);
        }
        waitFor("three requests", () -> server.received.size() == 3);

        List<String> sent = new CopyOnWriteArrayList<>();
        for (String request : server.received) {
            sent.add(new JSONObject(request).getString("id"));
        }
        // The server received the ids in the same order the commands were added.
        assertEquals(ids, sent);
    }

    @Test
    public void ignoredFailedAndUnaskedRepliesReachTheListeners() throws Exception {
        // The server stays silent, so the test sends its own replies through broadcast.
        server.responder = LocalWebSocketServer.SILENT;
        WSProcessor processor = processor(server.uri(), null);
        Outcomes outcomes = new Outcomes();
        Ask ask = new Ask(outcomes);
        processor.addCommand(ask);
        waitFor("the request", () -> server.received.size() == 1);

        String otherId = "{\"id\":\"other\",\"type\":\"response\",\"payload\":{}}";
        // A reply with a different id reaches the listeners but completes no command.
        server.broadcast(otherId);
        waitFor("the ignored reply", () -> heard.size() == 1);
        assertTrue(outcomes.lines.isEmpty());

        String otherError = "{\"id\":\"other\",\"type\":\"error\",\"error\":\"not yours\"}";
        // An error with a different id is likewise ignored by the command.
        server.broadcast(otherError);
        waitFor("the ignored error", () -> heard.size() == 2);
        assertTrue(outcomes.lines.isEmpty());

        String error = "{\"id\":\"" + ask.id() + "\",\"type\":\"error\",\"error\":\"refused\"}";
        // An error carrying the command's id fails it with WEB_SOCKET_ERROR.
        server.broadcast(error);
        waitFor("the error", () -> heard.size() == 3);
        assertEquals(List.of("failure " + BelsarioError.WEB_SOCKET_ERROR), outcomes.lines);

        // A message without an id is still passed to the listeners.
        String unasked = "{\"type\":\"event\"}";
        server.broadcast(unasked);
        waitFor("the unasked message", () -> heard.size() == 4);
        // The listeners heard all four messages, in the order they were sent.
        assertEquals(List.of(otherId, otherError, error, unasked), heard);
    }

    @Test
    public void aDownPreferredUriRetriesOnceOnTheFallback() throws Exception {
        // The preferred URI is down and the fallback is live.
        WSProcessor processor = processor(LocalWebSocketServer.downUri(), server.uri());
        Outcomes outcomes = new Outcomes();
        Ask ask = new Ask(outcomes);
        processor.addCommand(ask);

        waitFor("the reply", () -> outcomes.lines.size() == 1);
        assertEquals(List.of("success " + ask.id()), outcomes.lines);
        // After connecting through the fallback, the processor makes it the preferred URI and
        // clears the fallback.
        assertEquals(server.uri(), processor.getPreferredUri());
        assertNull(processor.getFallbackUri());

        // With both down, it gives up after the fallback and keeps the command for later.
        java.net.URI down = LocalWebSocketServer.downUri();
        WSProcessor allDown = processor(down, LocalWebSocketServer.downUri());
        allDown.addCommand(new Ask(new Outcomes()));
        // Read under the processor's lock, which its socket callbacks hold while they change these.
        waitFor("the failure", () -> {
            synchronized (allDown) {
                // The wait ends when the processor is back on the preferred URI and has no socket
                // left.
                return down.equals(allDown.getCurrentUri()) && null == allDown.getAsyncWebSocket();
            }
        });
        assertEquals(WSProcessor.State.NOT_CONNECTED, allDown.getState());
        assertEquals(down, allDown.getCurrentUri());
        // The command is kept in the queue rather than failed.
        assertEquals(1, allDown.getCommandQueue().size());
    }

    @Test
    public void aDisconnectFailsTheCurrentCommandAndTheNextCommandReconnects() throws Exception {
        // The server stays silent, so the command is still waiting for a reply when the connection
        // closes.
        server.responder = LocalWebSocketServer.SILENT;
        WSProcessor processor = processor(server.uri(), null);
        Outcomes outcomes = new Outcomes();
        processor.addCommand(new Ask(outcomes));
        waitFor("the request", () -> server.received.size() == 1);

        // A close from the server fails the pending command with GENERIC_ERROR, a different code
        // from an error reply.
        server.closeConnections();
        waitFor("the failure", () -> outcomes.lines.size() == 1);
        assertEquals(List.of("failure " + BelsarioError.GENERIC_ERROR), outcomes.lines);
        // The connected state may change after the failure callback, so it gets a wait of its own.
        waitFor("the disconnected state", () -> !processor.isConnected());

        server.responder = LocalWebSocketServer.ECHO;
        Ask next = new Ask(outcomes);
        processor.addCommand(next);
        waitFor("the reply", () -> outcomes.lines.size() == 2);
        assertEquals("success " + next.id(), outcomes.lines.get(1));
        // The new command opened a second connection, which the server counted.
        assertEquals(2, server.connections.get());
    }
}
