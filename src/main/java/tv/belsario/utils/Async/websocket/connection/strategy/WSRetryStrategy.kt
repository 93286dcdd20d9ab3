package tv.belsario.utils.Async.websocket.connection.strategy

import java.net.URI

import tv.belsario.utils.BelsarioError

/**
 * Retry strategy for WebSocket connections
 * Allows custom retry logic based on different policies and scenarios
 */
interface WSRetryStrategy {
    /**
     * Determine next retry attempt based on error and strategy
     *
     * @param error Error that caused the connection problem
     * @return Next retry attempt or null if no more retries
     */
    fun nextRetry(error: BelsarioError): WSRetryAttempt?

    /**
     * Update internal state after successful connection
     *
     * @param uri URI that was successfully connected
     */
    fun onConnectionSuccess(uri: URI)

    /**
     * Reset internal state after disconnection
     */
    fun onDisconnection()
}
