/*
 * Defines a one-method callback that passes a ConnectionStatus value to its implementer.
 */
package tv.belsario.utils.Async.websocket.connection

interface ConnectionCallback {
    fun onConnectionStatusChanged(status: ConnectionStatus)
}
