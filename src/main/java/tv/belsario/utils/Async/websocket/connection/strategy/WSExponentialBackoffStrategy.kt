package tv.belsario.utils.Async.websocket.connection.strategy

import java.net.URI

import kotlin.math.pow

import tv.belsario.utils.BelsarioError

/**
 * Retry strategy with exponential backoff and optional fallback
 */
class WSExponentialBackoffStrategy(
    private var preferredUri: URI,
    private var fallbackUri: URI?,
    private val maxAttempts: Int = 3,
    private val initialDelayMs: Long = 1000,
    private val maxDelayMs: Long = 30000
) : WSRetryStrategy {
    /**
     * Counts only retries against preferredUri; the fallback attempt does not consume one. With
     * defaults, delays are 1000, 2000, 4000 ms, then null.
     */
    private var currentAttempt = 0
    private var shouldTryFallback = true

    /**
     * Determine next retry attempt based on error and strategy
     *
     * @param error Error that caused the connection problem
     * @return Next retry attempt or null if no more retries
     */
    override fun nextRetry(error: BelsarioError): WSRetryAttempt? {
        // Try fallback first if available
        if (shouldTryFallback) {
            // Cleared before the null check, so a missing fallback is skipped once and never
            // re-checked until onDisconnection.
            shouldTryFallback = false
            fallbackUri?.let { return WSRetryAttempt(it, 0) }
        }

        // Check if we've reached max attempts
        if (currentAttempt >= maxAttempts) {
            return null
        }

        // Calculate exponential backoff delay
        val delay = (initialDelayMs * 2.0.pow(currentAttempt.toDouble())).toLong()
            .coerceAtMost(maxDelayMs)

        // Incremented after computing the delay so the first retry uses 2^0, giving exactly
        // initialDelayMs.
        currentAttempt++
        return WSRetryAttempt(preferredUri, delay)
    }

    /**
     * Update internal state after successful connection
     *
     * @param uri URI that was successfully connected
     */
    override fun onConnectionSuccess(uri: URI) {
        // Later retries target whichever URI last succeeded, which may be the fallback.
        preferredUri = uri
        fallbackUri = null // No need for fallback once we've connected
        shouldTryFallback = false
        currentAttempt = 0 // Reset attempts on successful connection
    }

    /**
     * Reset internal state after disconnection
     */
    override fun onDisconnection() {
        currentAttempt = 0
        shouldTryFallback = true
    }
}
