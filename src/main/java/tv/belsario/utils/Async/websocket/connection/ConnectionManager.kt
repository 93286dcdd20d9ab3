/*
 * Runs a websocket connection to the URI a ConnectionStrategy supplies, sends outgoing text
 * through MessageSender and passes connection and message events to a ConnectionHandler. connect()
 * builds a new AsyncWebSocket whose listener becomes currentListener, and that listener's
 * callbacks set the isConnectionEstablished and isConnecting flags. Each disconnect or error goes
 * through handleError. It reports a dropped link or a failed attempt, then either prepares the
 * strategy's next retry and calls connect() again or reports final failure. disconnect() clears
 * the flags and the listener before closing, so the close it causes takes no part in that retry
 * path.
 */
package tv.belsario.utils.Async.websocket.connection

import java.net.URI

import javax.net.ssl.TrustManager

import tv.belsario.utils.Async.websocket.connection.strategy.ConnectionStrategy
import tv.belsario.utils.Async.websocket.core.AsyncWebSocket
import tv.belsario.utils.Async.websocket.message.MessageSender
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class ConnectionManager(
    private val strategy: ConnectionStrategy,
    private var trustManagers: Array<TrustManager>?,
    private val eventHandler: ConnectionHandler
    ): MessageSender {

    companion object {
        private const val LOG_TAG = "ConnectionManager"
    }

    private var webSocket: AsyncWebSocket? = null
    private var isConnectionEstablished = false
    private var isConnecting = false

    /**
     * The listener of the socket in use; callbacks that reach any other listener come from a socket
     * that disconnect() closed, and are ignored.
     */
    private var currentListener: AsyncWebSocket.Listener? = null

    fun setTrustManagers(trustManagers: Array<TrustManager>?) {
        Logger.d(LOG_TAG, "Setting new trust managers: ${trustManagers?.size ?: 0} managers provided")
        this.trustManagers = trustManagers
    }

    /**
     * Returns early while connected or connecting; isConnecting then stays true until onConnect,
     * handleError or disconnect clears it.
     */
    fun connect() {
        if (isConnectionEstablished) {
            Logger.d(LOG_TAG, "Connection already established, skipping connect")
            return
        }

        if (isConnecting) {
            Logger.d(LOG_TAG, "Connection already in progress, skipping connect")
            return
        }

        val uri = strategy.getCurrentUri()
        Logger.i(LOG_TAG, "Initiating connection to URI: $uri")
        isConnecting = true

        // The listener is stored as currentListener before the socket starts, so even its earliest
        // callback passes the identity check.
        webSocket = AsyncWebSocket(uri, createWebSocketListener().also { currentListener = it }, null).apply {
            // Handle secure connection specific setup
            if (isSecureConnection(uri)) {
                Logger.d(LOG_TAG, "Secure connection detected, configuring trust managers")
                setTrustManagers(trustManagers)
            }

            Logger.d(LOG_TAG, "Starting websocket connection")
            connect()
        }
    }

    fun disconnect() {
        Logger.i(LOG_TAG, "Initiating disconnect")
        // Flags are cleared before the socket closes, and its listener is dropped, so the close
        // that follows neither reports a failure nor retries, even after a new connect().
        isConnectionEstablished = false
        isConnecting = false
        currentListener = null
        webSocket?.disconnect()
    }

    /**
     * Messages sent while not connected are dropped, not queued; the log shows only the first 100
     * characters, plus "..." when longer.
     */
    override fun send(message: String) {
        if (!isConnectionEstablished) {
            Logger.w(LOG_TAG, "Attempting to send message while not connected")
            return
        }

        Logger.v(LOG_TAG, "Sending message: ${message.take(100)}${if (message.length > 100) "..." else ""}")
        webSocket?.send(message)
    }

    private fun createWebSocketListener() = object : AsyncWebSocket.Listener {
        override fun onConnect() {
            if (this !== currentListener) return
            Logger.i(LOG_TAG, "WebSocket connection established successfully")
            isConnectionEstablished = true
            isConnecting = false
            strategy.onConnectionSuccess()
            eventHandler.onConnectionSuccess()
        }

        // This callback forwards text without checking currentListener, unlike connect, disconnect
        // and error callbacks.
        override fun onMessage(message: String) {
            Logger.v(LOG_TAG, "Received message: ${message.take(100)}${if (message.length > 100) "..." else ""}")
            eventHandler.onMessage(message)
        }

        // Binary frames are only logged; the handler never receives them.
        override fun onMessage(data: ByteArray) {
            Logger.v(LOG_TAG, "Received binary message of size: ${data.size} bytes")
        }

        override fun onDisconnect(code: Int, reason: String?) {
            if (this !== currentListener) return
            Logger.i(LOG_TAG, "WebSocket disconnected - Code: $code, Reason: ${reason ?: "unknown"}")
            handleDisconnection(reason)
        }

        override fun onError(error: BelsarioError) {
            if (this !== currentListener) return
            Logger.e(LOG_TAG, "WebSocket error occurred: ${error.message}", error)
            handleError(error)
        }
    }

    /**
     * Wraps a close as a generic error, so closes and errors share the same reporting and retry
     * path.
     */
    private fun handleDisconnection(reason: String?) {
        Logger.d(LOG_TAG, "Handling disconnection, reason: ${reason ?: "unknown"}")
        handleError(BelsarioError.newError(
            BelsarioError.GENERIC_ERROR,
            "WebSocket disconnected: ${reason ?: "unknown reason"}"
        ))
    }

    private fun handleError(error: BelsarioError) {
        // Must be read before the flag is cleared, since it chooses onDisconnection over
        // onConnectionFailure. For example, an open link that drops with retries left gives
        // onDisconnection(error, true), then prepareNextRetry() and connect().
        val wasConnected = isConnectionEstablished
        isConnectionEstablished = false
        // Clearing isConnecting here lets the connect() below proceed instead of returning at its
        // in-progress check.
        isConnecting = false

        Logger.e(LOG_TAG, "Handling error: ${error.message}. Was previously connected: $wasConnected")

        if (wasConnected) {
            Logger.d(LOG_TAG, "Notifying disconnection event. Retries remaining: ${strategy.hasRemainingRetries()}")
            eventHandler.onDisconnection(error, strategy.hasRemainingRetries())
        } else {
            Logger.d(LOG_TAG, "Notifying connection failure. Retries remaining: ${strategy.hasRemainingRetries()}")
            eventHandler.onConnectionFailure(error, strategy.hasRemainingRetries())
        }

        if (strategy.hasRemainingRetries()) {
            Logger.i(LOG_TAG, "Preparing for connection retry")
            strategy.prepareNextRetry()
            connect()
        } else {
            Logger.w(LOG_TAG, "No more retries remaining, notifying final failure")
            eventHandler.onFinalFailure()
        }
    }

    private fun isSecureConnection(uri: URI): Boolean {
        // A URI with no scheme counts as not secure, and "WSS" matches as well as "wss".
        val isSecure = uri.scheme?.equals("wss", ignoreCase = true) ?: false
        Logger.d(LOG_TAG, "Checking connection security for URI: $uri, isSecure: $isSecure")
        return isSecure
    }
}
