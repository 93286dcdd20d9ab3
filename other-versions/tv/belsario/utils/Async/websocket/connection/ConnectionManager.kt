package tv.belsario.utils.Async.websocket.connection

import java.net.URI

import javax.net.ssl.TrustManager

import tv.belsario.utils.Async.websocket.connection.strategy.ConnectionStrategy
import tv.belsario.utils.Async.websocket.core.AsyncWebSocket
import tv.belsario.utils.Async.websocket.message.MessageSender
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Manages the WebSocket connection lifecycle and retry logic
 *
 * Responsible for:
 * - Establishing WebSocket connections using the provided strategy
 * - Handling connection events and errors
 * - Managing retry attempts through the strategy
 * - Trust manager setup for secure connections
 * - Message transmission over the WebSocket
 */
class ConnectionManager(
    private val strategy: ConnectionStrategy,
    private var trustManagers: Array<TrustManager>?,
    private val eventHandler: ConnectionHandler
) : MessageSender {

    companion object {
        private const val LOG_TAG = "ConnectionManager"
    }

    private var webSocket: AsyncWebSocket? = null
    private var isConnectionEstablished = false
    private var isDisconnectRequested = false

    fun setTrustManagers(trustManagers: Array<TrustManager>?) {
        Logger.d(LOG_TAG, "Setting new trust managers: ${trustManagers?.size ?: 0} managers provided")
        this.trustManagers = trustManagers
    }

    /**
     * Establishes a WebSocket connection using the current strategy URI
     *
     * The connection uses the URI provided by the strategy. For secure connections
     * (wss://), the provided trust managers are applied to the socket.
     */
    fun connect() {
        // This guard only covers a connection that is already open. A call made while a socket is
        // still connecting creates a second AsyncWebSocket and replaces the stored reference.
        if (isConnectionEstablished) {
            Logger.d(LOG_TAG, "Connection already established, skipping connect")
            return
        }

        val uri = strategy.getCurrentUri()
        Logger.i(LOG_TAG, "Initiating connection to URI: $uri")
        // Cleared before the new socket is made so its errors drive retries again.
        isDisconnectRequested = false

        // A new socket is created for every attempt, so a retry picks up the strategy's current
        // URI and the latest trust managers set through setTrustManagers.
        val ws = AsyncWebSocket(uri, createWebSocketListener(), null)
        // Configure trust managers for secure connections
        if (isSecureConnection(uri)) {
            Logger.d(LOG_TAG, "Secure connection detected, configuring trust managers")
            // Trust managers are applied only to wss URIs; for ws or other schemes they are
            // ignored. A null array is passed through as it is.
            ws.setTrustManagers(trustManagers)
        }
        Logger.d(LOG_TAG, "Starting websocket connection")
        ws.connect()

        // The reference is stored only after connect() returns, so anything that runs before that
        // point still sees the previous socket, or none.
        this.webSocket = ws
    }

    /**
     * Disconnects the WebSocket if one has been created
     */
    fun disconnect() {
        Logger.i(LOG_TAG, "Initiating disconnect")
        // This keeps the socket reference and does not reset the connection flag; that flag
        // changes only when the disconnect event arrives, which handleError then ignores, so an
        // explicit disconnect neither reports a failure nor retries.
        isDisconnectRequested = true
        webSocket?.disconnect()
    }

    /**
     * Sends a message through the WebSocket connection
     *
     * If not connected, logs a warning and does nothing.
     *
     * @param message The message string to send over the WebSocket
     */
    override fun send(message: String) {
        // Sends before onConnect are dropped silently, so a queued command that is processed too
        // early is lost, not deferred.
        if (!isConnectionEstablished) {
            Logger.w(LOG_TAG, "Attempting to send message while not connected")
            return
        }
        // Logs at most the first 100 characters, followed by "..." when the message is longer; for
        // example, a 250-character message logs 100 characters and then "...".
        Logger.v(LOG_TAG, "Sending message: ${message.take(100)}${if (message.length > 100) "..." else ""}")
        webSocket?.send(message)
    }

    /**
     * Creates a WebSocket listener to handle connection events
     *
     * Handles:
     * - Connection success
     * - Received messages
     * - Disconnection events
     * - Error conditions
     */
    private fun createWebSocketListener() = object : AsyncWebSocket.Listener {
        /**
         * Handles successful connection establishment
         */
        override fun onConnect() {
            Logger.i(LOG_TAG, "WebSocket connection established successfully")
            // The flag is set before the callbacks run, so sends made from inside
            // onConnectionSuccess already go out.
            isConnectionEstablished = true
            strategy.onConnectionSuccess()
            eventHandler.onConnectionSuccess()
        }

        /**
         * Handles incoming text messages
         *
         * Forwards all messages to the event handler for processing
         */
        override fun onMessage(message: String) {
            Logger.v(LOG_TAG, "Received message: ${message.take(100)}${if (message.length > 100) "..." else ""}")
            eventHandler.onMessage(message)
        }

        /**
         * Handles incoming binary messages, which are only logged
         */
        override fun onMessage(data: ByteArray) {
            // Binary frames are never forwarded to the event handler.
            Logger.v(LOG_TAG, "Received binary message of size: ${data.size} bytes")
        }

        /**
         * Handles disconnection events
         *
         * Wraps the reason in a BelsarioError and processes it through the error handling flow
         */
        override fun onDisconnect(code: Int, reason: String?) {
            Logger.i(LOG_TAG, "WebSocket disconnected - Code: $code, Reason: ${reason ?: "unknown"}")
            handleDisconnection(reason)
        }

        /**
         * Handles error events
         *
         * Forwards the error to the standard error handling flow
         */
        override fun onError(error: BelsarioError) {
            Logger.e(LOG_TAG, "WebSocket error occurred: ${error.message}", error)
            handleError(error)
        }
    }

    /**
     * Processes disconnection events
     *
     * Wraps the reason in a BelsarioError with appropriate context and forwards
     * to the main error handling flow to determine if retry is needed
     */
    private fun handleDisconnection(reason: String?) {
        Logger.d(LOG_TAG, "Handling disconnection, reason: ${reason ?: "unknown"}")
        handleError(
            BelsarioError.newError(
                "GENERIC_ERROR",
                "WebSocket disconnected: ${reason ?: "unknown reason"}"
            )
        )
    }

    /**
     * Handles connection errors and determines retry behavior
     *
     * Process:
     * 1. Updates connection state
     * 2. Notifies appropriate event (disconnection vs connection failure)
     * 3. Checks strategy for retry availability
     * 4. Either prepares for retry or notifies final failure
     */
    private fun handleError(error: BelsarioError) {
        // The connected flag is read and then cleared before any callback runs. This decides
        // between onDisconnection and onConnectionFailure, and it also makes a later connect() run
        // instead of being skipped.
        val wasConnected = isConnectionEstablished
        isConnectionEstablished = false
        if (isDisconnectRequested) {
            Logger.d(LOG_TAG, "Ignoring error after an explicit disconnect: ${error.message}")
            return
        }
        Logger.e(LOG_TAG, "Handling error: ${error.message}. Was previously connected: $wasConnected")

        // Notify appropriate event based on connection state
        if (wasConnected) {
            Logger.d(LOG_TAG, "Notifying disconnection event. Retries remaining: ${strategy.hasRemainingRetries()}")
            // The retry flag is read before prepareNextRetry, so the handler learns whether
            // another attempt will follow this error.
            eventHandler.onDisconnection(error, strategy.hasRemainingRetries())
        } else {
            Logger.d(LOG_TAG, "Notifying connection failure. Retries remaining: ${strategy.hasRemainingRetries()}")
            eventHandler.onConnectionFailure(error, strategy.hasRemainingRetries())
        }

        // Handle retry logic
        if (strategy.hasRemainingRetries()) {
            Logger.i(LOG_TAG, "Preparing for connection retry")
            strategy.prepareNextRetry()
            connect()
        } else {
            Logger.w(LOG_TAG, "No more retries remaining, notifying final failure")
            eventHandler.onFinalFailure()
        }
    }

    /**
     * Determines if the connection should use TLS
     *
     * @param uri The WebSocket URI to check
     * @return true if the URI uses the wss:// scheme, false otherwise
     */
    private fun isSecureConnection(uri: URI): Boolean {
        // The scheme is matched without regard to case, so "WSS" counts as secure; a URI with no
        // scheme counts as not secure.
        val isSecure = uri.scheme?.equals("wss", ignoreCase = true) ?: false
        Logger.d(LOG_TAG, "Checking connection security for URI: $uri, isSecure: $isSecure")
        return isSecure
    }
}
