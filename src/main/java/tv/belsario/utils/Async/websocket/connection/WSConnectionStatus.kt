/*
 * Models the states WSConnectionManagerImpl publishes. Each state records whether the URI in use
 * has the wss scheme, and the three failure states also carry their error.
 */
package tv.belsario.utils.Async.websocket.connection

import tv.belsario.utils.BelsarioError

sealed class WSConnectionStatus {

    abstract val isSecureConnection: Boolean

    data class Connecting(
        override val isSecureConnection: Boolean
    ) : WSConnectionStatus()

    data class Connected(
        override val isSecureConnection: Boolean
    ) : WSConnectionStatus()

    data class Reconnecting(
        override val isSecureConnection: Boolean,
        val error: BelsarioError
    ) : WSConnectionStatus()

    /**
     * Used when attempts end before any connection succeeded. Disconnected covers the end after a
     * connection had succeeded.
     */
    data class ConnectionFailed(
        override val isSecureConnection: Boolean,
        val error: BelsarioError
    ) : WSConnectionStatus()

    data class Disconnected(
        override val isSecureConnection: Boolean,
        val error: BelsarioError
    ) : WSConnectionStatus()
}
