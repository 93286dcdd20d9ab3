package tv.belsario.utils.Async.websocket.connection.strategy

import java.net.URI

import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Tries the fallback once, then goes back to the preferred URI for up to MAX_RETRIES attempts; a
 * success resets both counters.
 */
class RetryStrategy(private var preferredUri: URI, private var fallbackUri: URI?) :
    ConnectionStrategy {
    private var currentUri = preferredUri
    private var retryCount = 0
    private var hasTriedFallback = false

    companion object {
        private const val LOG_TAG = "RetryConnectionStrategy"
        private const val MAX_RETRIES = 3
    }

    override fun getCurrentUri(): URI = currentUri

    override fun onConnectionSuccess() {
        Logger.d(LOG_TAG, "Connection successful with URI: $currentUri")

        // If we succeeded with fallback, make it our preferred URI
        if (currentUri == fallbackUri) {
            Logger.d(LOG_TAG, "Fallback URI worked, making it preferred URI")
            preferredUri = currentUri
        }
        // Clear fallback since we're connected
        fallbackUri = null
        retryCount = 0
        hasTriedFallback = false
    }

    override fun onConnectionFailure(error: BelsarioError) {
        Logger.w(LOG_TAG, "Connection failed with URI: $currentUri, error: $error")

        // Try fallback if we haven't already
        if (!hasTriedFallback && fallbackUri != null && fallbackUri != currentUri) {
            Logger.d(LOG_TAG, "Attempting fallback URI: $fallbackUri")
            currentUri = fallbackUri!!
            hasTriedFallback = true
            return
        }


        // If fallback failed or wasn't available, retry preferred URI
        retryCount++
        Logger.d(LOG_TAG, "Retrying with preferred URI, attempt: $retryCount/$MAX_RETRIES")
        // Every failure after the fallback lands back on the preferred URI, even when the failure
        // was on the fallback itself.
        currentUri = preferredUri
    }

    override fun hasRemainingRetries(): Boolean {
        // First check if we haven't tried fallback yet
        if (!hasTriedFallback && fallbackUri != null && fallbackUri != currentUri) {
            return true
        }

        // Then check if we still have retry attempts
        if (retryCount >= MAX_RETRIES) {
            return false
        }

        return true
    }

    override fun prepareNextRetry() {
        // Preparing a retry counts as a failure, so it moves the URI and the counters in the same
        // way as onConnectionFailure.
        onConnectionFailure(BelsarioError.newError(BelsarioError.GENERIC_ERROR, "Preparing next retry"))
    }
}
