package tv.belsario.utils.Async.websocket.connection.strategy

import java.net.URI

/**
 * Represents a single retry attempt with URI and delay
 */
data class WSRetryAttempt(
    val uri: URI,
    val delayMs: Long = 0
)
