/*
 * Module-internal contract for connection events: success, failure or disconnection flagged by
 * whether retries remain, terminal failure, and incoming string messages.
 */
package tv.belsario.utils.Async.websocket.connection

import tv.belsario.utils.BelsarioError

internal interface WSConnectionHandler {

    fun onConnectionSuccess()

    fun onConnectionFailure(error: BelsarioError, hasRemainingRetries: Boolean)

    fun onDisconnection(error: BelsarioError, hasRemainingRetries: Boolean)

    fun onFinalFailure(error: BelsarioError)

    fun onMessage(message: String)


}
