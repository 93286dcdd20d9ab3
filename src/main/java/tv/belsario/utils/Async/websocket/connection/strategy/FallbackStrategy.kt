/*
 * Picks the URI for each connection attempt: it starts at the preferred URI and can switch at most
 * once, to the optional fallback, when prepareNextRetry is called. Failures are only logged; a
 * success clears the fallback, so no retries remain afterwards.
 */
package tv.belsario.utils.Async.websocket.connection.strategy

import java.net.URI

import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class FallbackStrategy(
    private var preferredUri: URI,
    private var fallbackUri: URI?
) : ConnectionStrategy {

    private var currentUri: URI = preferredUri


    companion object {
        private const val LOG_TAG = "FallbackConnectionStrategy"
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
    }

    override fun onConnectionFailure(error: BelsarioError) {
        Logger.w(LOG_TAG, "Connection failed with URI: $currentUri, error: $error")
    }

    /**
     * For example, preferred A and fallback B give true until prepareNextRetry moves to B; a null
     * fallback always gives false.
     */
    override fun hasRemainingRetries(): Boolean = fallbackUri?.let { it != currentUri } ?: false

    override fun prepareNextRetry() {
        fallbackUri?.let { fUri ->
            if (fUri != currentUri) {
                Logger.d(LOG_TAG, "Preparing retry with fallback URI: $fUri")
                currentUri = fUri
            }
        }
    }
}
