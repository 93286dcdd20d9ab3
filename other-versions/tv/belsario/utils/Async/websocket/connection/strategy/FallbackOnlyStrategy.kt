package tv.belsario.utils.Async.websocket.connection.strategy

import java.net.URI

import tv.belsario.utils.BelsarioError

/**
 * Simple strategy with fallback URI - tries fallback once then gives up
 */
class FallbackOnlyStrategy(
    private val fallbackUri: URI
) : WSRetryStrategy {
    /**
     * Single-use flag; without reset() every later error returns null.
     */
    private var hasTriedFallback = false

    override fun nextRetry(error: BelsarioError): RetryAttempt? {
        return if (!hasTriedFallback) {
            hasTriedFallback = true
            // delayMs defaults to 0, so the fallback is tried immediately.
            RetryAttempt(fallbackUri)
        } else {
            null // gave up
        }
    }

    override fun reset() {
        hasTriedFallback = false
    }
}
