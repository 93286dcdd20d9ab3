/*
 * Keeps one WebSocket connection alive and retries it on failure. connect() builds a socket
 * through the factory with a fresh listener, and that listener feeds results back into
 * handleError. handleError asks the retry strategy for the next URI and delay, then reconnects at
 * once, schedules connect() on a Handler, or gives up. State changes go through updateState, which
 * posts them to onStateChange; disconnect() is the exception. reset() clears the retry bookkeeping
 * so the next connect() starts again from preferredUri.
 */
package tv.belsario.utils.Async.websocket.connection

import android.os.Handler
import android.os.Looper

import androidx.annotation.VisibleForTesting

import java.net.URI

import javax.net.ssl.TrustManager

import tv.belsario.utils.Async.websocket.connection.strategy.WSRetryStrategy
import tv.belsario.utils.Async.websocket.core.AsyncWebSocket
import tv.belsario.utils.Async.websocket.core.WebSocketFactory
import tv.belsario.utils.LogAction
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Handles WebSocket connection lifecycle and retries connection on failure
 */
class DefaultWSConnectionManager(
    private val preferredUri: URI,
    private val webSocketFactory: WebSocketFactory,
    private val retryStrategy: WSRetryStrategy,
    private var trustManagers: Array<TrustManager>?,
    private val onStateChange: (WSConnectionStatus) -> Unit,
    private val handleMessage: (String) -> Unit,
) : WSConnectionManager {

    companion object {
        private const val TAG = "WSConnectionManager"
    }

    /**
     * Starts as an insecure Disconnected state, so the first connect() passes its guards;
     * isConnected() and isConnectionClosed() read only this value.
     */
    @VisibleForTesting
    var currentState: WSConnectionStatus =
        WSConnectionStatus.Disconnected(
            isSecureConnection = false,
            error = BelsarioError.newError("GENERIC_ERROR")
        )

    // State management
    private var isDisconnectRequested = false
    /**
     * The URI for the next attempt: a retry replaces it with the strategy's choice and reset()
     * restores preferredUri, and isSecureConnection() is derived from it.
     */
    private var currentUri: URI = preferredUri
    private var webSocket: AsyncWebSocket? = null
    /**
     * The listener of the socket in use; callbacks that reach any other listener come from an old
     * socket and are ignored.
     */
    private var currentListener: AsyncWebSocket.Listener? = null

    // Handler and Runnable for scheduled tasks
    private var handler: Handler? = null
    /**
     * Non-null while a delayed connect() is waiting on the handler, which makes handleError drop
     * further errors.
     */
    private var pendingRetry: Runnable? = null

    override fun connect() {
        // Only Connected and Connecting are rejected, so connect() still runs when handleError
        // calls it right after setting Reconnecting.
        if (currentState is WSConnectionStatus.Connected) {
            Logger.log(TAG, LogAction.DupConnectRequest, "", Logger.TYPE.WARNING)
            return
        }
        if (currentState is WSConnectionStatus.Connecting ) {
            Logger.log(TAG, LogAction.ConnectionInProgress, "", Logger.TYPE.WARNING)
            return
        }

        // Lazy Handler Initialization
        if (handler == null) {
            // The handler is bound to the looper of the first thread that calls connect(), or the
            // main looper if that thread has none. Later state callbacks and delayed retries all
            // run on that looper.
            val looper = Looper.myLooper() ?: Looper.getMainLooper()
            handler = Handler(looper)
        }

        // Cancel any pending retries when attempting a new connection
        cancelPendingRetry()
        isDisconnectRequested = false
        webSocket = webSocketFactory.createWebSocket(
            uri = currentUri,
            listener = createWebSocketListener().also { currentListener = it },
            trustManagers = trustManagers
        ).apply {
            Logger.log(TAG, LogAction.Connect, "uri: $currentUri", Logger.TYPE.INFO)
            updateState(WSConnectionStatus.Connecting(isSecureConnection()))
            connect()
        }
    }

    override fun disconnect() {
        Logger.log(TAG, LogAction.Disconnect, "", Logger.TYPE.INFO)
        // Setting the flag before closing the socket makes handleError log and ignore the
        // onDisconnect that may follow, instead of retrying.
        isDisconnectRequested = true
        // Assigned directly, so no onStateChange notification is posted. The security flag is read
        // here because reset() below switches currentUri back to preferredUri.
        currentState = WSConnectionStatus.Disconnected(
            isSecureConnection = isSecureConnection(),
            error = BelsarioError.newError("Explicit Disconnection")
        )
        webSocket?.disconnect()
        reset()
    }

    /**
     * Dropping the listener reference makes late callbacks from the old socket fail the identity
     * check.
     */
    private fun reset() {
        cancelPendingRetry()
        webSocket = null
        currentListener = null
        currentUri = preferredUri
        retryStrategy.reset()
    }

    private fun cancelPendingRetry() {
        pendingRetry?.let { handler?.removeCallbacks(it) }
        pendingRetry = null
    }

    private fun createWebSocketListener(): AsyncWebSocket.Listener {
        return object : AsyncWebSocket.Listener {
            override fun onConnect() {
                if (this !== currentListener) return
                Logger.log(TAG, LogAction.ConnectSuccess, "", Logger.TYPE.INFO)
                // A successful connection resets the strategy, so a later drop begins a new retry
                // sequence.
                retryStrategy.reset()
                updateState(
                    WSConnectionStatus.Connected(isSecureConnection())
                )
            }

            override fun onMessage(message: String) {
                handleMessage(message)
            }

            override fun onMessage(data: ByteArray) {
                // Binary messages are not handled here
            }

            override fun onDisconnect(code: Int, reason: String?) {
                if (this !== currentListener) return
                Logger.log(TAG, LogAction.OnDisconnection, "Code: $code, Reason: ${reason ?: "unknown"}", Logger.TYPE.WARNING)
                // A remote close becomes a WEB_SOCKET_ERROR and is handled like any other failure,
                // so it can trigger a retry.
                val error = BelsarioError.newError(
                    "WEB_SOCKET_ERROR",
                    "WebSocket disconnected: ${reason ?: "unknown reason"}"
                )
                handleError(error)
            }

            override fun onError(error: BelsarioError) {
                if (this !== currentListener) return
                Logger.log(TAG, LogAction.ConnectFailure, error.message, Logger.TYPE.WARNING)
                handleError(error)
            }
        }
    }

    private fun handleError(error: BelsarioError) {
        // Ignore errors if disconnect was requested
        if (isDisconnectRequested) {
            Logger.log(TAG, LogAction.IgnoreDisconnection, error.message, Logger.TYPE.DEBUG)
            return
        }

        // Don't schedule another reconnection if one is already pending
        if (pendingRetry != null) {
            Logger.log(TAG, LogAction.SkipReconnect, "Retry is already in progress. Ignore this and wait for that. error = ${error.message}", Logger.TYPE.WARNING)
            return
        }

        // A null result means no more attempts; otherwise the result supplies the next URI and a
        // delay in milliseconds.
        val nextAttempt = retryStrategy.nextRetry(error)
        if (nextAttempt != null) {
            Logger.log(TAG, LogAction.Reconnecting, "Next attempt: ${nextAttempt.uri}, delay: ${nextAttempt.delayMs}ms", Logger.TYPE.WARNING)
            // Setting Reconnecting first replaces any leftover Connecting state, which connect()'s
            // guard would otherwise reject.
            updateState(
                WSConnectionStatus.Reconnecting(
                    isSecureConnection = isSecureConnection(),
                    error = error
                )
            )
            currentUri = nextAttempt.uri
            webSocket = null

            // Example: a delayMs of 2000 posts connect() to run two seconds later and records it
            // in pendingRetry, while a delayMs of 0 reconnects immediately on this call stack.
            if (nextAttempt.delayMs > 0) {
                val task = Runnable { connect() }
                handler?.postDelayed(task, nextAttempt.delayMs)
                pendingRetry = task
            } else {
                connect()
            }
        } else {
            // Giving up after having been connected reports Disconnected; failing while Connecting
            // or Reconnecting reports ConnectionFailed.
            val newState = if (currentState is WSConnectionStatus.Connected) {
                WSConnectionStatus.Disconnected(isSecureConnection(), error)
            } else {
                WSConnectionStatus.ConnectionFailed(isSecureConnection(), error)
            }
            val action = if (newState is WSConnectionStatus.Disconnected) LogAction.OnDisconnection else LogAction.ConnectFailure
            Logger.log(TAG, action, error.message, Logger.TYPE.ERROR)
            updateState(newState)
            reset()
        }
    }

    private fun updateState(newStatus: WSConnectionStatus) {
        currentState = newStatus
        // currentState changes at once, but the listener runs later on the handler's looper.
        handler?.post { onStateChange(newStatus) }
    }

    private fun isSecureConnection(): Boolean {
        // Only a wss scheme, in any letter case, counts as secure; a URI without a scheme gives
        // false.
        return currentUri.scheme?.equals("wss", ignoreCase = true) == true
    }

    override fun getWebSocket(): AsyncWebSocket? = webSocket
    override fun isConnected(): Boolean = currentState is WSConnectionStatus.Connected
    override fun isConnectionClosed(): Boolean {
        return currentState is WSConnectionStatus.Disconnected || currentState is WSConnectionStatus.ConnectionFailed
    }
}
