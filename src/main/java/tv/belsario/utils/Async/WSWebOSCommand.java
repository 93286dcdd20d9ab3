package tv.belsario.utils.Async;

import android.text.TextUtils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Async.websocket.command.WSCommand;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

// Helps with webOS TV new WebSocket protocol

public class WSWebOSCommand<T> extends WSCommand<T> {

    public static final String LOG_TAG = WSWebOSCommand.class.getSimpleName();


    // Define known JSON fields for the WS protocol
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

    // Generate unique message ID to make correlation between request and response
    private static final AtomicLong tx = new AtomicLong(1);
    private long myID;

    public WSWebOSCommand(ICommandCallback<T> callback) {
        super(callback);
        
        myID = tx.getAndIncrement();
    }

    @Override
    public JSONObject getRequest() {
        JSONObject ret = super.getRequest();
        try {
            // Sent as a string because matching in handleJSONResponse compares strings
            // case-insensitively.
            ret.put(JSON_MSG_ID_KEY, String.valueOf(myID));
        } catch (JSONException e) {
            Logger.e(LOG_TAG, e.getLocalizedMessage());
        }

        return ret;
    }

    @Override
    public WSCommandResponse handleJSONResponse(JSONObject jsonObject) {
        return handleJSONResponse(false, true, jsonObject);
    }

    /**
     * ignoreIDCheck accepts any non-error, non-p2p message with a payload as this command's reply.
     * With doCommandFailureOnError false, errors return FAILURE without calling the callback.
     */
    public WSCommandResponse handleJSONResponse(boolean ignoreIDCheck, boolean doCommandFailureOnError, JSONObject jsonObject) {
        WSCommandResponse response = super.handleJSONResponse(jsonObject);

        Logger.v(LOG_TAG, "Received response " + jsonObject);

        if (response == WSCommandResponse.SUCCESS) {
            // Parse it down to determine if we could handle the response
            String msgType = jsonObject.optString(JSON_MSG_TYPE_KEY);
            String msgID = jsonObject.optString(WSWebOSCommand.JSON_MSG_ID_KEY);

            // A message with another command's id is IGNOREd whatever its type, so an error or an
            // empty reply for an earlier command does not fail this one.
            if (!ignoreIDCheck && !TextUtils.isEmpty(msgID) && !msgID.equalsIgnoreCase(String.valueOf(myID)))
                return WSCommandResponse.IGNORE;

            // Error messages are checked before the payload, so an error reply with this command's
            // id, or with none, fails this command.
            if (!TextUtils.isEmpty(msgType) && msgType.equalsIgnoreCase(JSON_MSG_TYPE_VALUE_ERROR)) {
                String errMsg = jsonObject.optString(JSON_MSG_TYPE_VALUE_ERROR);
                BelsarioError err = BelsarioError.newError(BelsarioError.WEB_SOCKET_ERROR, errMsg);
                if (doCommandFailureOnError)
                    onCommandFailure(err);
                return WSCommandResponse.FAILURE;
            }

            JSONObject payload = jsonObject.optJSONObject(JSON_MSG_PAYLOAD_KEY);

            // A missing payload counts as failure even for non-error messages, including those
            // without an id.
            if (null == payload) {
                // Invalid payload
                BelsarioError err = BelsarioError.newError(BelsarioError.WEB_SOCKET_ERROR, "Payload not found");
                if (doCommandFailureOnError)
                    onCommandFailure(err);
                return WSCommandResponse.FAILURE;
            }

            // p2p messages go to the processor's listeners and leave this command waiting.
            if (jsonObject.optString(JSON_MSG_TYPE_KEY).equalsIgnoreCase(JSON_MSG_TYPE_VALUE_P2P)) {
                return WSCommandResponse.IGNORE;
            }

            if (ignoreIDCheck)
                return WSCommandResponse.SUCCESS;

            // Messages without an id or with another command's id are IGNOREd, so this command
            // keeps waiting for its own reply.
            if (!TextUtils.isEmpty(msgID) && msgID.equalsIgnoreCase(String.valueOf(myID)))
                response = WSCommandResponse.SUCCESS;
            else
                return WSCommandResponse.IGNORE;

            Logger.v(LOG_TAG, String.format(Locale.US, "Msg ID = %s myID = %s", msgID, String.valueOf(myID)));
        }
        return response;
    }
}
