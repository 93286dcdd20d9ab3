/*
 * Returns null for every retry request and keeps no state, so failed connections are never
 * retried.
 */
package tv.belsario.utils.Async.websocket.connection.strategy

import java.net.URI

import tv.belsario.utils.BelsarioError

/**
 * Retry strategy that never retries - fails immediately
 */
class WSNoRetryStrategy : WSRetryStrategy {
    override fun nextRetry(error: BelsarioError): WSRetryAttempt? = null
    override fun onConnectionSuccess(uri: URI) {}
    override fun onDisconnection() {}
}
