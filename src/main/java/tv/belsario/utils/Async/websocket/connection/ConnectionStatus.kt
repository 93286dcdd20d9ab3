/*
 * Represents a connection's state as one of three variants, each reporting whether the link is
 * secure; the two failure variants also hold the error and whether further attempts remain.
 */
package tv.belsario.utils.Async.websocket.connection

import tv.belsario.utils.BelsarioError

sealed class ConnectionStatus {
    abstract val isSecureConnection: Boolean

    data class Connected(override val isSecureConnection: Boolean) : ConnectionStatus()

    data class Disconnected(
        override val isSecureConnection: Boolean,
        val error: BelsarioError,
        val hasRemainingRetries: Boolean
    ) : ConnectionStatus()

    data class ConnectionFailed(
        override val isSecureConnection: Boolean,
        val error: BelsarioError,
        val hasRemainingRetries: Boolean
    ) : ConnectionStatus()
}
