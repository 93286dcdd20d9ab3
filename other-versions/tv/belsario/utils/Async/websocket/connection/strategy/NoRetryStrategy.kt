package tv.belsario.utils.Async.websocket.connection.strategy

import tv.belsario.utils.BelsarioError

/**
 * Strategy that never retries - fails immediately on error
 */
class NoRetryStrategy : WSRetryStrategy {
    /**
     * Returning null signals that no further attempt should be made.
     */
    override fun nextRetry(error: BelsarioError): RetryAttempt? = null

    override fun reset() {}
}
