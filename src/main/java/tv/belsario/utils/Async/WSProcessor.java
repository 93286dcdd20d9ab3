package tv.belsario.utils.Async;

import androidx.annotation.VisibleForTesting;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.websocket.command.WSCommand;
import tv.belsario.utils.Async.websocket.core.AsyncWebSocket;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * A simple WebSocket client that handles fallback uri retry
 * and flow control by command queueing
 */
public class WSProcessor {

    public static final String LOG_TAG = WSProcessor.class.getSimpleName();

    public static final String SCHEME_WS = "ws";
    public static final String SCHEME_WSS = "wss";

    // only applied when the current uri is secure
    private TrustManager[] trustManagers;

    private boolean mIsWSConnected = false;

    private URI currentUri;
    private URI preferredUri;
    private URI fallbackUri;

    //WebSocket class
    private AsyncWebSocket mAsyncWebSocket;

    //A way for the calling class to get any unhandled messages
    private List<WebSocketMessageListener> mMessageListeners = new CopyOnWriteArrayList<>();

    private State mState = State.NOT_CONNECTED;

    /**
     * Commands run strictly one at a time in insertion order; the list is copy-on-write so
     * printQueue can run alongside other threads.
     */
    private final List<WSCommand> mCommandQueue;
    private WSCommand mCurrentCommand;

    public enum State {
        CONNECTED,
        PROCESSING_COMMAND,
        NOT_CONNECTED
    }

    public enum Event{
        COMMAND_ADDED,
        WS_CONNECTED,
        WS_DISCONNECTED,
        COMMAND_PROCESSING_COMPLETED,
        NONE
    }

    /**
     * The preferred uri is tried first; the fallback is used at most once, on the first disconnect
     * or error, until the state is reset.
     */
    public WSProcessor(URI uri, URI fallbackUri) {
        mCommandQueue = new CopyOnWriteArrayList<>();
        preferredUri = uri;
        this.fallbackUri = fallbackUri;
        currentUri = preferredUri;
    }

    /**
     * Add a command to queue
     * @param cmd
     */
    public void addCommand(WSCommand cmd) {
        synchronized (this){
            Logger.v(LOG_TAG, "Add command - " + cmd);
            mCommandQueue.add(cmd);
            process(Event.COMMAND_ADDED);
        }
    }

    /**
     * Add a WebSocketMessageListener to notify the caller on any incoming messages that the WSProcessor doesn't handle
     * @param ml the caller's WebSocketMessageListener implementation
     */
    public void addMessageListener(WebSocketMessageListener ml) {
        mMessageListeners.add(ml);
    }

    /**
     * Flush the queue
     */
    public synchronized void flush() {
        // Clears only pending commands; a command already sent stays current and still gets its
        // response or failure.
        mCommandQueue.clear();
    }

    private WSCommand getCurrentCommand() {
        synchronized (this) {
            return mCurrentCommand;
        }
    }

    private void resetCurrentCommand() {
        synchronized (this) {
            mCurrentCommand = null;
        }
    }

    @VisibleForTesting
    public synchronized void setCurrentCommand(WSCommand currentCommand) {
        mCurrentCommand = currentCommand;
    }

    private void wsConnect() {
        // Both this flag and an existing socket make repeat calls no-ops. A connect triggered by
        // every COMMAND_ADDED while still connecting opens only one socket.
        if (mIsWSConnected) {
            return;
        }

        if (null == currentUri) {
            Logger.w(LOG_TAG, "currentUri is null, cannot connect to WebSocket");
            return;
        }

        Logger.v(LOG_TAG, "Connecting to WebSocket address = " + currentUri + " mAsyncWebSocket = " + mAsyncWebSocket);

        if (null == mAsyncWebSocket) {

            mAsyncWebSocket = new AsyncWebSocket(currentUri, new AsyncWebSocket.Listener() {

                @Override
                public void onConnect() {
                    Logger.v(LOG_TAG, "Websocket connection success to " + currentUri);
                    mIsWSConnected = true;
                    process(Event.WS_CONNECTED);
                }

                @Override
                public void onMessage(String message) {
                    Logger.v(LOG_TAG,"Websocket got message " + message);
                    onWSMessage(message);
                }

                @Override
                public void onMessage(byte[] data) {}

                @Override
                public void onDisconnect(int code, String reason) {
                    Logger.v(LOG_TAG, "Websocket disconnection " + currentUri + " code=" + code + " reason=" + reason);
                    // A successful fallback retry swallows this disconnect, so the current command
                    // is not failed and the state stays as it was.
                    if (retryWSConnectWithFallbackUri()) {
                        return;
                    }
                    // propagate the disconnection to the command
                    mIsWSConnected = false;
                    onProcessingFailure(BelsarioError.newError(BelsarioError.GENERIC_ERROR, "Websocket disconnected"));
                    process(Event.WS_DISCONNECTED);
                }

                @Override
                public void onError(BelsarioError error) {
                    Logger.v(LOG_TAG, "Websocket connection error = " + error.toString());
                    if (retryWSConnectWithFallbackUri()) {
                        return;
                    }
                    // propagate the error to the command
                    mIsWSConnected = false;
                    onProcessingFailure(error);
                    process(Event.WS_DISCONNECTED);

                }
            }, null);
            if (isCurrentUriSecure()) {
                mAsyncWebSocket.setTrustManagers(trustManagers);
            }
            mAsyncWebSocket.connect();
        } else {
            Logger.w(LOG_TAG, "Ignoring duplicate call to open websocket!");
        }
    }

    @VisibleForTesting
    public synchronized boolean retryWSConnectWithFallbackUri() {

        // if we don't have a fallback uri, or if the current uri and fallback uri are same, there's
        // nothing to retry with
        if (null == fallbackUri || fallbackUri == currentUri) {
            return false;
        }

        Logger.v(LOG_TAG, "Retrying with fallback uri = " + fallbackUri);

        // use the fallback uri to retry
        currentUri = fallbackUri;
        // Dropping the old socket is required, or wsConnect would see it and skip the new
        // connection.
        mAsyncWebSocket = null;
        wsConnect();
        return true;
    }

    @VisibleForTesting
    public void processCommand() {
        if (mCommandQueue.size() > 0) {

            // keep a reference, completing a fire-and-forget command resets the current command
            WSCommand command = mCommandQueue.remove(0);
            setCurrentCommand(command);

            // Set before the request is sent, so a reply that comes at once finds the command.
            if (!command.isFireAndForget()) {
                mState = State.PROCESSING_COMMAND;
            }

            JSONObject request = command.getRequest();
            String msg = request.toString();

            Logger.v(LOG_TAG, "Sending JSON request = " + msg);
            if (null != mAsyncWebSocket) {
                mAsyncWebSocket.send(msg);
            }

            // Completed only once its request is sent, so the requests of later commands follow it.
            if (command.isFireAndForget()) {
                process(Event.COMMAND_PROCESSING_COMPLETED);
            }

        }

    }

    @VisibleForTesting
    public synchronized void processResponse(String r) {
        Logger.v(LOG_TAG, "ProcessResponse [" + mState + "]: " + r);
        if (mState == State.PROCESSING_COMMAND) {

            try {
                JSONObject jo = new JSONObject(r);

                // Only reached in PROCESSING_COMMAND, where a current command is expected; a
                // response after the current command was reset would throw here.
                WSCommand.WSCommandResponse responseType = getCurrentCommand().handleJSONResponse(jo);

                if (responseType == WSCommand.WSCommandResponse.SUCCESS ||
                    responseType == WSCommand.WSCommandResponse.FAILURE) {
                    process(Event.COMMAND_PROCESSING_COMPLETED);
                }

                // Ignored and failed responses are also passed on to the message listeners
                if (responseType == WSCommand.WSCommandResponse.IGNORE || responseType == WSCommand.WSCommandResponse.FAILURE) {
                    for (WebSocketMessageListener ml : mMessageListeners) {
                        ml.onMessageReceived(r);
                    }
                }

            } catch (JSONException e) {
                Logger.e(LOG_TAG, "ProcessResponse: Got JSONException = ", e);
                String errorMsg = (null != e)? e.getLocalizedMessage() : "null exception";
                // A malformed message fails the command and completes it, so the queue moves on.
                onProcessingFailure(BelsarioError.newError(BelsarioError.GENERIC_ERROR, errorMsg));
                process(Event.COMMAND_PROCESSING_COMPLETED);
            }
        } else {

            Logger.v(LOG_TAG, "Got a response when no command is processing, passing it to message listeners - " + r);

            for (WebSocketMessageListener ml : mMessageListeners) {
                ml.onMessageReceived(r);
            }
        }
    }

    /**
     * Synchronized, like the other methods that change the state, the queue or the socket, since
     * the socket's callbacks run on its own thread.
     */
    @VisibleForTesting
    public synchronized void process(Event e) {
        Logger.v(LOG_TAG,"Process event = "+e + ", current state = " + mState);

        printQueue();

        switch (e) {
            case COMMAND_ADDED:
                if (mState == State.NOT_CONNECTED) {
                    wsConnect();
                } else if (mState == State.CONNECTED) {
                    processCommand();
                } else if (mState == State.PROCESSING_COMMAND) {
                    // command queue will process it when the current command is done
                }
                break;
            case WS_CONNECTED:
                mState = State.CONNECTED;
                // Once the fallback has connected it becomes the preferred uri. Clearing the
                // fallback then stops any further fallback retries on this processor.
                if (currentUri == fallbackUri) {
                    preferredUri = fallbackUri;
                }
                fallbackUri = null;
                // Clears a command left over from before a reconnect, since any request it sent
                // went over the old socket.
                resetCurrentCommand();
                processCommand();
                break;
            case COMMAND_PROCESSING_COMPLETED:
                mState = State.CONNECTED;
                resetCurrentCommand();
                processCommand();
                break;
            case WS_DISCONNECTED:
                mState = State.NOT_CONNECTED;
                resetCurrentCommand();
                // The next COMMAND_ADDED reconnects from the preferred uri; queued commands stay
                // until then.
                currentUri = preferredUri;
                mAsyncWebSocket = null;
                break;
            default:
                break;
        }
    }

    private void onWSMessage(String message) {
        processResponse(message);
    }

    @VisibleForTesting
    public void onProcessingFailure(BelsarioError error) {
        // pass the error on to the current command, if any
        synchronized (this) {
            if (mCurrentCommand != null) {
                Logger.v(LOG_TAG, "Calling command failure");
                mCurrentCommand.onCommandFailure(error);
            }
        }
    }

    public void setTrustManagers(TrustManager[] ts) {
        this.trustManagers = ts;
    }

    private boolean isCurrentUriSecure() {
        String uriScheme = null != currentUri ? currentUri.getScheme(): null;
        // Only wss gets the trust managers; ws and a missing scheme connect without them.
        return (null != uriScheme) && uriScheme.equalsIgnoreCase(SCHEME_WSS);
    }

    @VisibleForTesting
    public List<WSCommand> getCommandQueue() {
        return mCommandQueue;
    }

    @VisibleForTesting
    public void setState(State mState) {
        this.mState = mState;
    }

    @VisibleForTesting
    public State getState() {
        return mState;
    }

    @VisibleForTesting
    public URI getCurrentUri() {
        return currentUri;
    }

    @VisibleForTesting
    public URI getPreferredUri() {
        return preferredUri;
    }

    @VisibleForTesting
    public URI getFallbackUri() {
        return fallbackUri;
    }

    @VisibleForTesting
    public AsyncWebSocket getAsyncWebSocket() {
        return mAsyncWebSocket;
    }

    @VisibleForTesting
    public void setAsyncWebSocket(AsyncWebSocket mAsyncWebSocket) {
        this.mAsyncWebSocket = mAsyncWebSocket;
    }

    private void printQueue(){
        StringBuilder sb = new StringBuilder();
        for(WSCommand wsc:mCommandQueue){
            if(null != wsc) {
                sb.append(wsc.getClass().getSimpleName()).append("  ");
            }
        }
        Logger.v(LOG_TAG, "CommandQueue = ["+ sb.toString()+ "]");
    }

    public synchronized boolean isConnected(){
        return mState != State.NOT_CONNECTED;
    }
}
