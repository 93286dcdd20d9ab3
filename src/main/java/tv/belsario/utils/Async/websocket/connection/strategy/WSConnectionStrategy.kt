package tv.belsario.utils.Async.websocket.connection.strategy

import java.net.URI

import tv.belsario.utils.BelsarioError

/**
 * Callers are expected to check hasRemainingRetries before prepareNextRetry, then read
 * getCurrentUri for the next attempt.
 */
interface WSConnectionStrategy {
    
    /**
     * Get the current URI to attempt connection to
     */
    fun getCurrentUri(): URI
    
    /**
     * Called when a connection attempt succeeds
     */
    fun onConnectionSuccess(): Unit
    
    /**
     * Called when a connection attempt fails
     */
    fun onConnectionFailure(error: BelsarioError): Unit
    
    /**
     * Check if there are more connection attempts available
     */
    fun hasRemainingRetries(): Boolean
    
    /**
     * Update internal state for the next retry attempt
     */
    fun prepareNextRetry(): Unit
}
