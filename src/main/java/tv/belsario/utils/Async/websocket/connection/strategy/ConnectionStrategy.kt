package tv.belsario.utils.Async.websocket.connection.strategy

import java.net.URI

import tv.belsario.utils.BelsarioError

/**
 * Drives which URI a connection uses and when to stop retrying; callers check hasRemainingRetries
 * before prepareNextRetry, then read getCurrentUri again.
 */
interface ConnectionStrategy {
    /**
     * Gets the current URI to use for connection
     */
    fun getCurrentUri(): URI

    /**
     * Called when connection is successful
     */
    fun onConnectionSuccess()

    /**
     * Called when connection fails
     */
    fun onConnectionFailure(error: BelsarioError)

    /**
     * Returns true if more connection attempts can be made
     */
    fun hasRemainingRetries(): Boolean

    /**
     * Prepare next connection attempt
     */
    fun prepareNextRetry()
}
