/*
 * Pairs the target URI with the wait before connecting, which defaults to none.
 */
package tv.belsario.utils.Async.websocket.connection.strategy

import java.net.URI

data class RetryAttempt(
    val uri: URI,
    val delayMs: Long = 0
)
