package tv.belsario.utils.Async.websocket.connection.strategy

import java.net.URI

import kotlin.math.pow

import tv.belsario.utils.BelsarioError

/**
 * Retry strategy that:
 * 1. First attempts fallback (without backoff) if available
 * 2. Then falls back to preferred with exponential backoff
 */
class ExponentialBackoffStrategy(
    private val preferredUri: URI,
    private val fallbackUri: URI?,
    private val maxAttempts: Int = 3,
    private val initialDelayMs: Long = 1000,
    private val maxDelayMs: Long = 30000
) : WSRetryStrategy {
    /**
     * Counts preferred-URI attempts only; the fallback try is not included, so up to maxAttempts +
     * 1 retries are handed out in total.
     */
    private var currentAttempt = 0
    private var hasTriedFallback = false

    override fun nextRetry(error: BelsarioError): RetryAttempt? {
        // With fallback: one attempt with fallback URI without backoff
        if (!hasTriedFallback && fallbackUri != null) {
            hasTriedFallback = true
            return RetryAttempt(fallbackUri, 0)
        }

        // Preferred URI with exponential backoff
        if (currentAttempt < maxAttempts) {
            // Calculate exponential backoff
            var delay = (initialDelayMs * 2.0.pow(currentAttempt)).toLong()
            // With the defaults the delays are 1000, 2000 and 4000 ms; the 30000 ms cap only
            // applies once initialDelayMs * 2^attempt exceeds it.
            delay = delay.coerceAtMost(maxDelayMs) // Cap at max delay

            // Incremented after computing the delay so the first preferred retry uses 2^0, i.e.
            // exactly initialDelayMs.
            currentAttempt++
            return RetryAttempt(preferredUri, delay)
        }

        // All retries exhausted
        return null
    }

    /**
     * Clears both flags so the next failure sequence starts with the fallback again.
     */
    override fun reset() {
        currentAttempt = 0
        hasTriedFallback = false
    }
}
