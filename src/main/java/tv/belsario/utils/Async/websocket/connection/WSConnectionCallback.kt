/*
 * Single-method listener that receives WSConnectionStatus updates for a websocket connection.
 */
package tv.belsario.utils.Async.websocket.connection

interface WSConnectionCallback {

    fun onConnectionStatusChanged(status: WSConnectionStatus)
}
