/*
 * Declares how to open, reset and query the state of a single WebSocket connection, and how to
 * reach the socket currently in use.
 */
package tv.belsario.utils.Async.websocket.connection

import tv.belsario.utils.Async.websocket.core.AsyncWebSocket

interface WSConnectionManager {

    fun connect()

    fun resetConnection()

    fun isConnected(): Boolean

    fun isConnectionClosed(): Boolean

    fun isSecureConnection(): Boolean

    fun getWebSocket(): AsyncWebSocket?
}
