/*
 * Checks how a WSWebOSCommand decides whether a JSON reply belongs to it and what that reply
 * means, by calling handleJSONResponse directly with hand-written replies. The shared callback
 * ignores successes and records each failure as its error code and message, so the failures list
 * shows which calls reported to the callback and in what order.
 */
package tv.belsario.utils.Async.websocket.webos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.utils.Async.websocket.command.WSCommand.WSCommandResponse;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class WSWebOSCommandTest {

    private final List<String> failures = new ArrayList<>();
    private final ICommandCallback<Object> callback = new ICommandCallback<Object>() {
        @Override
        public void onSuccess(Object data) {
        }

        @Override
        public void onFailure(BelsarioError error) {
            failures.add(error.getError() + ": " + error.getMessage());
        }
    };

    private static JSONObject reply(String json) throws Exception {
        return new JSONObject(json);
    }

    @Test
    public void matchesRepliesByItsOwnId() throws Exception {
        WSWebOSCommand<Object> command = new WSWebOSCommand<>(callback);
        String id = command.getRequest().getString("id");
        WSWebOSCommand<Object> later = new WSWebOSCommand<>(callback);
        // Each new command takes the next id in sequence, so two commands created one after the
        // other differ by one.
        assertEquals(Long.parseLong(id) + 1, Long.parseLong(later.getRequest().getString("id")));

        // Its own id, type response and a payload give SUCCESS.
        assertEquals(WSCommandResponse.SUCCESS,
                command.handleJSONResponse(reply("{\"id\":\"" + id + "\",\"type\":\"response\",\"payload\":{}}")));
        // Another command's id, no id at all, or type p2p all give IGNORE and report no failure.
        assertEquals(WSCommandResponse.IGNORE,
                command.handleJSONResponse(reply("{\"id\":\"" + later.getRequest().getString("id") + "\",\"payload\":{}}")));
        assertEquals(WSCommandResponse.IGNORE, command.handleJSONResponse(reply("{\"payload\":{}}")));
        assertEquals(WSCommandResponse.IGNORE,
                command.handleJSONResponse(reply("{\"id\":\"" + id + "\",\"type\":\"p2p\",\"payload\":{}}")));
        assertTrue(failures.isEmpty());
    }

    @Test
    public void errorsAndMissingPayloadsFail() throws Exception {
        WSWebOSCommand<Object> errored = new WSWebOSCommand<>(callback);
        String erroredId = errored.getRequest().getString("id");
        // An error for another command leaves this one waiting.
        assertEquals(WSCommandResponse.IGNORE,
                errored.handleJSONResponse(reply("{\"id\":\"0\",\"type\":\"error\",\"error\":\"500 other\"}")));
        // An error reply with its own id fails, and the error field becomes the message under
        // WEB_SOCKET_ERROR.
        assertEquals(WSCommandResponse.FAILURE, errored.handleJSONResponse(
                reply("{\"id\":\"" + erroredId + "\",\"type\":\"error\",\"error\":\"401 insufficient permissions\"}")));
        assertEquals(List.of(BelsarioError.WEB_SOCKET_ERROR + ": 401 insufficient permissions"), failures);

        WSWebOSCommand<Object> empty = new WSWebOSCommand<>(callback);
        String id = empty.getRequest().getString("id");
        // A matching id with no payload fails with the message Payload not found.
        assertEquals(WSCommandResponse.FAILURE, empty.handleJSONResponse(reply("{\"id\":\"" + id + "\"}")));
        assertEquals(BelsarioError.WEB_SOCKET_ERROR + ": Payload not found", failures.get(1));

        // The quiet form fails without telling the callback; the id check can be skipped.
        WSWebOSCommand<Object> quiet = new WSWebOSCommand<>(callback);
        assertEquals(WSCommandResponse.FAILURE, quiet.handleJSONResponse(false, false, reply("{\"type\":\"error\"}")));
        assertEquals(WSCommandResponse.SUCCESS, quiet.handleJSONResponse(true, true, reply("{\"id\":\"x\",\"payload\":{}}")));
        // Still two failures, so the quiet failure added nothing to the callback.
        assertEquals(2, failures.size());

        // A subclass that reports its outcome as not successful fails the command.
        WSWebOSCommand<Object> unsuccessful = new WSWebOSCommand<Object>(callback) {
            @Override
            public WSCommandResponse handleJSONResponse(JSONObject response) {
                // onCommandSuccess(false) becomes a COMMAND_FAILED failure with the message
                // Command failed.
                onCommandSuccess(false);
                return WSCommandResponse.FAILURE;
            }
        };
        unsuccessful.handleJSONResponse(reply("{}"));
        assertEquals(BelsarioError.COMMAND_FAILED + ": Command failed", failures.get(2));
    }
}
