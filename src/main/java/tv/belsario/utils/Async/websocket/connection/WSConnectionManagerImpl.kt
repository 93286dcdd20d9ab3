/*
 * Keeps one WebSocket connection alive. It moves the connection through the WSConnectionStatus
 * states and reports each change through onStateChange. connect builds a socket from the factory
 * with a fresh listener. That listener's callbacks feed handleError, which either finishes a reset
 * by reconnecting, asks the retry strategy for the next URI and delay, or settles in a final
 * Disconnected or ConnectionFailed state. The fields currentState, currentUri, currentListener,
 * pendingRetry, isResettingConnection and wasConnected are plain fields shared by connect, the
 * listener callbacks and handleError. Text messages go straight to handleMessage and binary ones
 * are dropped.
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
 * trustManagers is passed unchanged to every socket the factory creates. preferredUri is where
 * every fresh start and every reset begins, while retries may move to URIs chosen by
 * retryStrategy.
 */
class WSConnectionManagerImpl(
    private val preferredUri: URI,
    private val webSocketFactory: WebSocketFactory,
    private val retryStrategy: WSRetryStrategy,
    private var trustManagers: Array<TrustManager>?,
    private val onStateChange: (WSConnectionStatus) -> Unit,
    private val handleMessage: (message: String) -> Unit
) : WSConnectionManager {

    /**
     * Set only after ws.connect() returns, and cleared when a retry is scheduled or clear runs, so
     * getWebSocket returns null between attempts.
     */
    private var webSocket: AsyncWebSocket? = null

    /**
     * The listener of the socket in use; callbacks that reach any other listener come from an old
     * socket, such as one closed by a reset after which connect already ran, and are ignored.
     */
    private var currentListener: AsyncWebSocket.Listener? = null

    /**
     * Starts as Disconnected, so isConnectionClosed is true and connect passes its guards before
     * any socket exists.
     */
    @VisibleForTesting
    var currentState: WSConnectionStatus =
        WSConnectionStatus.Disconnected(false, BelsarioError.newError("GENERIC_ERROR"))

    /**
     * Set by resetConnection and cleared by connect. While it is set, handleError treats the
     * current socket's next error or close as the end of the reset and reconnects instead of
     * retrying.
     */
    private var isResettingConnection: Boolean = false

    /**
     * The URI of the current attempt. Each retry replaces it with the retry's URI, clear restores
     * it to preferredUri, and isSecureConnection reads its scheme.
     */
    private var currentUri: URI = preferredUri

    /**
     * Handler for posting state change callbacks on the correct thread.
     * Backed by [Looper.myLooper] if available (e.g., when called from a handler thread),
     * falling back to [Looper.getMainLooper]. Lazily initialized on first [connect] call.
     */
    private var handler: Handler? = null

    /** Pending retry runnable for delayed reconnection. Cancelable via removeCallbacks. */
    private var pendingRetry: Runnable? = null

    /** Tracks whether we successfully connected at least once, for Disconnected vs ConnectionFailed. */
    private var wasConnected: Boolean = false

    /**
     * Starts an attempt on currentUri unless the state is already Connected or Connecting.
     * Reconnecting, Disconnected and ConnectionFailed all pass, which is how scheduled retries and
     * post-reset reconnects get back in.
     */
    override fun connect() {

        if (currentState is WSConnectionStatus.Connected) {
            Logger.log(LOG_TAG, LogAction.DupConnectRequest, "", Logger.TYPE.WARNING)
            return
        }

        if (currentState is WSConnectionStatus.Connecting) {
            Logger.log(LOG_TAG, LogAction.ConnectionInProgress, "", Logger.TYPE.WARNING)
            return
        }

        // The handler is fixed on the first call, so later state callbacks and delayed retries run
        // on that looper even if connect is later called from another thread.
        if (handler == null) {
            handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        }

        // A direct connect supersedes any scheduled retry and ends a reset. When the retry
        // runnable itself calls connect, removing it does nothing because it has already run.
        cancelPendingRetry()
        isResettingConnection = false

        val listener = createWebSocketListener()
        val ws = webSocketFactory.createWebSocket(currentUri, listener, trustManagers)
        // Set before ws.connect, so the new socket's callbacks pass the identity check and
        // callbacks from any older socket are dropped from here on.
        currentListener = listener
        Logger.log(LOG_TAG, LogAction.Connect, "uri: $currentUri", Logger.TYPE.INFO)
        // Connecting must be in place before ws.connect, because onConnect accepts success only
        // from the Connecting state.
        updateState(WSConnectionStatus.Connecting(isSecureConnection = isSecureConnection()))
        ws.connect()
        webSocket = ws
    }

    /**
     * The reconnect to preferredUri is not made here. handleError makes it when the old socket
     * reports its closure.
     */
    override fun resetConnection() {
        Logger.log(LOG_TAG, LogAction.Reset, "", Logger.TYPE.INFO)
        isResettingConnection = true

        // Assigned directly instead of through updateState, so onStateChange never hears of this
        // Disconnected state. The next state it sees is Connecting from the reconnect.
        currentState = WSConnectionStatus.Disconnected(
            isSecureConnection(),
            BelsarioError.newError("Explicit Disconnection")
        )
        // currentListener still refers to this socket's listener, so its onDisconnect or onError
        // passes the identity check and reaches handleError while isResettingConnection is set.
        webSocket?.disconnect()
        clear()
    }

    /**
     * Returns to a fresh start: the next attempt uses preferredUri, the strategy is told of the
     * disconnection, and a failure before the next success is reported as ConnectionFailed.
     */
    private fun clear() {
        cancelPendingRetry()
        webSocket = null
        currentUri = preferredUri
        retryStrategy.onDisconnection()
        wasConnected = false
    }

    private fun cancelPendingRetry() {
        pendingRetry?.let { handler?.removeCallbacks(it) }
        pendingRetry = null
    }

    /**
     * Each call yields a distinct listener object. The state callbacks compare themselves with
     * currentListener by identity, so only the socket from the latest connect can change state.
     */
    private fun createWebSocketListener(): AsyncWebSocket.Listener {
        return object : AsyncWebSocket.Listener {
            override fun onConnect() {
                if (this !== currentListener) return
                // Rejects a late success after the state has moved on, for example when
                // resetConnection has already set Disconnected for this same socket.
                if (currentState !is WSConnectionStatus.Connecting) {
                    Logger.log(LOG_TAG, LogAction.InvalidConnectSuccess,
                        "Invalid transition, trying to move from ${currentState::class.simpleName} to Connected",
                        Logger.TYPE.DEBUG)
                    return
                }
                Logger.log(LOG_TAG, LogAction.ConnectSuccess, "", Logger.TYPE.INFO)
                // The strategy learns which URI worked, and wasConnected makes a later final
                // failure report Disconnected rather than ConnectionFailed.
                retryStrategy.onConnectionSuccess(currentUri)
                wasConnected = true
                updateState(WSConnectionStatus.Connected(isSecureConnection()))
            }

            override fun onMessage(message: String) {
                // Forwarded without the currentListener check, on whichever thread the socket
                // calls back on.
                handleMessage(message)
            }

            override fun onMessage(data: ByteArray) {
                // Binary messages are ignored
            }

            /**
             * A close is handled like an error. A null reason becomes "unknown" in the log and
             * "unknown reason" in the error passed on.
             */
            override fun onDisconnect(code: Int, reason: String?) {
                if (this !== currentListener) return
                Logger.log(LOG_TAG, LogAction.OnDisconnection,
                    "Code: $code, Reason: ${reason ?: "unknown"}", Logger.TYPE.WARNING)
                handleError(
                    BelsarioError.newError(BelsarioError.WEB_SOCKET_ERROR, "WebSocket disconnected: ${reason ?: "unknown reason"}")
                )
            }

            override fun onError(error: BelsarioError) {
                if (this !== currentListener) return
                Logger.log(LOG_TAG, LogAction.ConnectFailure, error.message, Logger.TYPE.WARNING)
                handleError(error)
            }
        }
    }

    /**
     * Decides what follows a failed or lost socket, in order. A reset is finished by reconnecting;
     * the error is ignored if a delayed retry is already waiting; otherwise the strategy's next
     * attempt is taken, or a final state is set when it returns null.
     */
    private fun handleError(error: BelsarioError) {
        if (isResettingConnection) {
            Logger.log(LOG_TAG, LogAction.IgnoreDisconnection, error.message, Logger.TYPE.DEBUG)
            connect()
            return
        }

        // Only delayed retries set pendingRetry. An immediate retry calls connect at once and
        // leaves it null.
        if (pendingRetry != null) {
            Logger.log(LOG_TAG, LogAction.SkipReconnect,
                "Retry is already in progress. Ignore this and wait for that. " +
                    "error = ${error.message}", Logger.TYPE.WARNING)
            return
        }

        val nextAttempt = retryStrategy.nextRetry(error)

        if (nextAttempt != null) {
            Logger.log(LOG_TAG, LogAction.Reconnecting,
                "Next attempt: ${nextAttempt.uri}, delay: ${nextAttempt.delayMs}ms", Logger.TYPE.WARNING)
            // Published before currentUri changes, so its isSecureConnection reflects the URI that
            // just failed, not the one about to be tried.
            updateState(WSConnectionStatus.Reconnecting(isSecureConnection(), error))

            currentUri = nextAttempt.uri
            webSocket = null

            // For example, delayMs 2000 posts connect on the handler two seconds later and records
            // it in pendingRetry. A delayMs of 0 or less reconnects at once, which connect allows
            // because the state is now Reconnecting.
            if (nextAttempt.delayMs > 0) {
                val retryAction = Runnable { connect() }
                handler?.postDelayed(retryAction, nextAttempt.delayMs)
                pendingRetry = retryAction
            } else {
                connect()
            }
        } else {
            // With no further attempt, a connection that succeeded at least once since the last
            // clear ends as Disconnected. One that never succeeded ends as ConnectionFailed.
            val finalState = if (wasConnected) {
                WSConnectionStatus.Disconnected(isSecureConnection(), error)
            } else {
                WSConnectionStatus.ConnectionFailed(isSecureConnection(), error)
            }

            val logAction = if (finalState is WSConnectionStatus.Disconnected) {
                LogAction.OnDisconnection
            } else {
                LogAction.ConnectFailure
            }

            Logger.log(LOG_TAG, logAction, error.message, Logger.TYPE.ERROR)
            // Published before clear, so isSecureConnection still reads the failing URI rather
            // than preferredUri.
            updateState(finalState)
            clear()
        }
    }

    /**
     * currentState changes at once, but onStateChange runs later on the handler's looper in
     * posting order. A caller may therefore see the new state before its callback fires.
     */
    private fun updateState(newStatus: WSConnectionStatus) {
        currentState = newStatus
        handler?.post { onStateChange(newStatus) }
    }

    override fun isSecureConnection(): Boolean {
        // A missing scheme gives false. The comparison ignores case, so "WSS" counts while "https"
        // does not.
        return currentUri.scheme?.equals("wss", ignoreCase = true) ?: false
    }

    override fun getWebSocket(): AsyncWebSocket? {
        return webSocket
    }

    override fun isConnected(): Boolean {
        return currentState is WSConnectionStatus.Connected
    }

    /**
     * Connecting and Reconnecting count as neither connected nor closed.
     */
    override fun isConnectionClosed(): Boolean {
        return currentState is WSConnectionStatus.Disconnected || currentState is WSConnectionStatus.ConnectionFailed
    }

    companion object {
        private const val LOG_TAG = "WSConnectionManager"
    }
}
