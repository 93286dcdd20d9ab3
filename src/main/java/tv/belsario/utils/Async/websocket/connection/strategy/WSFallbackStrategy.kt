package tv.belsario.utils.Async.websocket.connection.strategy

import java.net.URI

import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Connection strategy that tries the preferred URI first and then a fallback URI
 */
class WSFallbackStrategy(
    /**
     * The preferred URI of websocket server
     */
    private var preferredUri: URI,
    /**
     * Fallback URI to attempt if the preferred URI fails
     */
    private var fallbackUri: URI?
) : WSConnectionStrategy {
    
    private var currentUri: URI = preferredUri
    
    companion object {
        private const val LOG_TAG = "FallbackConnectionStrategy"
    }
    
    override fun getCurrentUri(): URI = currentUri
    
    override fun onConnectionSuccess() {
        Logger.d(LOG_TAG, "Connection successful with URI: ${currentUri}")
        
        // If the preferred URI fails but the fallback URI succeeds,
        // stick with the fallback for the rest of the session.
        if (currentUri == fallbackUri) {
            Logger.d(LOG_TAG, "Fallback URI worked, making it preferred URI")
            // preferredUri is only written here and not read by this class, so currentUri alone
            // still decides the next connection.
            preferredUri = currentUri
        }

        // Clearing the fallback after any success ends retries for the session: a later failure
        // reports no remaining retries.
        fallbackUri = null
    }
    
    override fun onConnectionFailure(error: BelsarioError) {
        Logger.w(LOG_TAG, "Connection failed with URI: ${currentUri}, error: ${error}")
        
        // Failure state will be updated in prepareNextRetry()
    }
    
    override fun hasRemainingRetries(): Boolean {
        // True only while a fallback exists and is not already in use, so a fallback-configured
        // strategy allows exactly one retry and none after any success.
        return fallbackUri?.let { it != currentUri } ?: false
    }
    
    override fun prepareNextRetry() {
        // Switch to fallback URI if available and different from current
        fallbackUri?.let { fallback ->
            if (fallback != currentUri) {
                Logger.d(LOG_TAG, "Preparing retry with fallback URI: $fallback")
                // Once switched, currentUri never returns to the preferred URI;
                // hasRemainingRetries then reports false.
                currentUri = fallback
            }
        }
    }
}
