/*
 * Stamps each outgoing webOS WebSocket request with a process-wide sequential id and filters
 * incoming JSON messages so that only replies carrying that id count as success. getRequest adds
 * the id to the request built by the superclass. handleJSONResponse first defers to the
 * superclass, then checks the id, the error type, whether a payload is present and the p2p type,
 * in that order, returning SUCCESS, FAILURE or IGNORE. The error and missing-payload cases can
 * also report through onCommandFailure.
 */
package tv.belsario.utils.Async.websocket.webos;

import android.text.TextUtils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.websocket.command.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class WSWebOSCommand<T> extends WSCommand<T> {
    public static final String LOG_TAG = WSWebOSCommand.class.getSimpleName();

    public static final String JSON_MSG_TYPE_KEY = "type";
    public static final String JSON_MSG_TYPE_VALUE_ERROR = "error";
    public static final String JSON_MSG_TYPE_VALUE_RESPONSE = "response";
    public static final String JSON_MSG_TYPE_VALUE_REGISTERED = "registered";
    public static final String JSON_MSG_TYPE_HELLO_KEY = "hello";
    public static final String JSON_MSG_TYPE_VALUE_P2P = "p2p";
    public static final String JSON_MSG_ID_KEY = "id";
    public static final String JSON_MSG_PAYLOAD_KEY = "payload";
    public static final String JSON_MSG_PAYLOAD_PAIRING_TYPE_KEY = "pairingType";
    public static final String JSON_MSG_PAYLOAD_APPID_KEY = "appId";
    public static final String JSON_MSG_PAYLOAD_APPS_KEY = "apps";

    public static final String JSON_MSG_PAYLOAD_SOCKETPATH_KEY = "socketPath";
    public static final String JSON_MSG_PAYLOAD_PAIRING_TYPE_VALUE_PIN = "PIN";
    public static final String JSON_MSG_PAYLOAD_DEVICE_OS_VERSION = "deviceOSVersion";
    public static final String JSON_MSG_PAYLOAD_RETURN_VALUE_KEY = "returnValue";
    public static final String JSON_MSG_PAYLOAD_STATE_KEY = "state";
    public static final String JSON_MSG_PAYLOAD_CLIENT_KEY_KEY = "client-key";

    public static final String JSON_MSG_PAYLOAD_SESSION_ID_KEY = "sessionId";
    public static final String JSON_MSG_PAYLOAD_FULL_APP_ID_KEY = "appId";

    /**
     * Shared by all instances; getAndIncrement on an AtomicLong gives each command a distinct id,
     * starting at 1, even when commands are created on different threads.
     */
    private static final AtomicLong tx = new AtomicLong(1);
    /**
     * Assigned once per instance at construction, so the first command gets 1, the next 2, and so
     * on.
     */
    private long myID = tx.getAndIncrement();

    public WSWebOSCommand(ICommandCallback<T> callback) {
        super(callback);
    }

    @Override
    public JSONObject getRequest() {
        JSONObject request = super.getRequest();
        try {
            // The id is sent as a string; replies are later compared against String.valueOf(myID)
            // ignoring case.
            request.put(JSON_MSG_ID_KEY, String.valueOf(myID));
        } catch (JSONException e) {
            // If the put fails, the request is still returned, only without an id.
            Logger.e(LOG_TAG, e.getLocalizedMessage());
        }
        return request;
    }

    @Override
    public WSCommandResponse handleJSONResponse(JSONObject response) {
        // By default, do command failure if response has errors.
        return handleJSONResponse(false, true, response);
    }

    /**
     * ignoreIDCheck skips both id comparisons, so any message with a payload and a non-p2p type is
     * a SUCCESS. doCommandFailureOnError only decides whether onCommandFailure is called; FAILURE
     * is returned either way.
     */
    public WSCommandResponse handleJSONResponse(boolean ignoreIDCheck, boolean doCommandFailureOnError, JSONObject response) {
        WSCommandResponse initialResponse = super.handleJSONResponse(response);

        Logger.v(LOG_TAG, "Received response " + response);

        // Any result other than SUCCESS from the superclass is returned unchanged at the end.
        if (initialResponse == WSCommandResponse.SUCCESS) {
            String msgType = response.optString(JSON_MSG_TYPE_KEY);
            String msgID = response.optString(JSON_MSG_ID_KEY);

            // A message with another command's id is ignored whatever its type, so an error or an
            // empty reply for an earlier command does not fail this one.
            if (!ignoreIDCheck && !TextUtils.isEmpty(msgID) && !msgID.equalsIgnoreCase(String.valueOf(myID))) {
                return WSCommandResponse.IGNORE;
            }

            if (!TextUtils.isEmpty(msgType) && msgType.equalsIgnoreCase(JSON_MSG_TYPE_VALUE_ERROR)) {
                // We have an error message
                String errorMessage = response.optString(JSON_MSG_TYPE_VALUE_ERROR);
                BelsarioError error = BelsarioError.newError(BelsarioError.WEB_SOCKET_ERROR, errorMessage);
                if (doCommandFailureOnError) {
                    onCommandFailure(error);
                }
                return WSCommandResponse.FAILURE;
            }

            JSONObject msgPayload = response.optJSONObject(JSON_MSG_PAYLOAD_KEY);
            if (null == msgPayload) {
                BelsarioError error = BelsarioError.newError(BelsarioError.WEB_SOCKET_ERROR, "Payload not found");
                if (doCommandFailureOnError) {
                    onCommandFailure(error);
                }
                return WSCommandResponse.FAILURE;
            }

            // Checked after the payload test, so a p2p message without a payload returns FAILURE
            // rather than IGNORE.
            if (response.optString(JSON_MSG_TYPE_KEY).equalsIgnoreCase(JSON_MSG_TYPE_VALUE_P2P)) {
                // We have a P2P message - ignore this
                return WSCommandResponse.IGNORE;
            }

            if (ignoreIDCheck) {
                return WSCommandResponse.SUCCESS;
            }

            // Only a reply whose id is missing can still be rejected here, since a different
            // non-empty id was already ignored above. For example, with myID 7, an id of "7" gives
            // SUCCESS and a reply with no id gives IGNORE.
            if (TextUtils.isEmpty(msgID) || !msgID.equalsIgnoreCase(String.valueOf(myID))) {
                // Ensures that the response is ignored if it is not relevant to the current message
                return WSCommandResponse.IGNORE;
            }

            Logger.v(LOG_TAG, String.format(Locale.US, "Msg ID = %s myID = %s", msgID, String.valueOf(myID)));
            return WSCommandResponse.SUCCESS;
        }


        return initialResponse;
    }
}
