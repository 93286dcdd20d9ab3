package tv.belsario.utils.Async.websocket.connection.strategy

import java.net.URI

import tv.belsario.utils.BelsarioError

/**
 * Retry strategy that tries fallback once, then stops
 */
class WSFallbackOnlyStrategy(private var fallbackUri: URI?) :
    WSRetryStrategy {
    private var shouldTryFallback = true

    /**
     * Determine next retry attempt based on error and strategy
     *
     * @param error Error that caused the connection problem
     * @return Next retry attempt or null if no more retries
     */
    override fun nextRetry(error: BelsarioError): WSRetryAttempt? {
        // The fallback is offered at most once per disconnection; with a null fallbackUri the
        // first call already returns null.
        if (shouldTryFallback) {
            shouldTryFallback = false
            return fallbackUri?.let { WSRetryAttempt(it, 0) }
        }
        return null
    }

    /**
     * Update internal state after successful connection
     *
     * @param uri URI that was successfully connected
     */
    override fun onConnectionSuccess(uri: URI) {
        fallbackUri = null // No need for fallback once we've connected
        shouldTryFallback = false
    }

    /**
     * Reset internal state after disconnection
     */
    override fun onDisconnection() {
        // Re-arms the single attempt, but after a success fallbackUri is null, so later calls
        // still return null.
        shouldTryFallback = true
    }
}
