package tv.belsario.utils.Async.websocket.connection

import tv.belsario.utils.BelsarioError

/**
 * Interface for handling connection events
 *
 * Implement this interface to handle various connection lifecycle events
 * such as successful connection, failures, disconnections, and retry attempts.
 */
interface ConnectionHandler {
    /**
     * Called when the WebSocket connection is successfully established
     */
    fun onConnectionSuccess()

    /**
     * Called when a connection attempt fails
     * @param error The error that occurred during connection
     * @param hasRemainingRetries Whether additional connection attempts will be made
     */
    fun onConnectionFailure(error: BelsarioError, hasRemainingRetries: Boolean)

    /**
     * Called when an established connection is lost
     * @param error The error that caused the disconnection
     * @param hasRemainingRetries Whether reconnection attempts will be made
     */
    fun onDisconnection(error: BelsarioError, hasRemainingRetries: Boolean)

    /**
     * Called when all connection attempts have been exhausted
     */
    fun onFinalFailure()

    /**
     * Called when a message is received from the WebSocket
     * @param message The received message content
     */
    fun onMessage(message: String)
}
