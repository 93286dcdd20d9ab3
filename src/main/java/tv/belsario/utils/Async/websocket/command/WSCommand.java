package tv.belsario.utils.Async.websocket.command;

import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Web Socket command
 */
public class WSCommand<T> {

    protected static final String LOG_TAG = "WSCommand";

    /**
     * Result of handling a response from the receiver: the command succeeded, failed,
     * or the response was not meant for this command
     */
    public enum WSCommandResponse {
        SUCCESS,
        FAILURE,
        IGNORE
    }

    // keep track of duplicate WS command responses
    private boolean mCommandExecutionFinished;
    private ICommandCallback<T> mCommandCallback;

    /**
     * The callback may be null; success and failure then only mark the command as finished.
     */
    public WSCommand(ICommandCallback<T> callback) {
        mCommandCallback = callback;
    }

    /**
     * Generate next JSON message that will be sent to the receiver
     */
    public JSONObject getRequest() {
        // Returns a fresh empty object on each call, so subclasses can add their own fields to it
        // without affecting later requests.
        return new JSONObject();
    }

    /**
     * For requests that do not expect a response JSON from receiver
     */
    public boolean isFireAndForget() {
        // A fire-and-forget command is treated as completed as soon as it is sent, and no response
        // is awaited for it.
        return false;
    }

    /**
     * How long to wait for the final response, in milliseconds; 0 waits with no limit
     */
    public long getFinalResponseTimeoutMs() {
        return 0;
    }

    /**
     * Handle the JSON that is received from the receiver in response to the request that was
     * sent earlier
     */
    public WSCommandResponse handleJSONResponse(JSONObject jsonObject) {
       // Subclasses decide: IGNORE leaves the command waiting, while SUCCESS or FAILURE lets the
       // processor move on to the next queued command.
       return WSCommandResponse.SUCCESS;
    }

    /**
     * OnCommand Success - make sure to mark command execution as finished
     */
    protected void onCommandSuccess(boolean success) {
        onCommandSuccess(success, null);
    }

    /**
     * OnCommand Success - make sure to mark command execution as finished
     */
    protected void onCommandSuccess(boolean success, T result) {

        // A false flag reports the command as failed
        if (!success) {
            onCommandFailure(BelsarioError.newError(BelsarioError.COMMAND_FAILED, "Command failed"));
            return;
        }

        // Only the first response is passed to the callback; later ones are ignored
        if (!mCommandExecutionFinished) {
            if (null != mCommandCallback)
                mCommandCallback.onSuccess(result);
            mCommandExecutionFinished = true;
        }
        else {
            Logger.w(LOG_TAG, "Duplicate command response ignored!");
        }

    }

    /**
     * OnCommand Failure
     */
    public void onCommandFailure(BelsarioError error) {
        // Shares the finished flag with onCommandSuccess, so a callback fires at most once
        // whichever outcome comes first.
        if (!mCommandExecutionFinished) {
            if (null != mCommandCallback)
                mCommandCallback.onFailure(error);
            mCommandExecutionFinished = true;
        }
        else {
            Logger.w(LOG_TAG, "Duplicate command response ignored!");
        }
    }

}
