/*
 * Listener interface that receives incoming websocket messages as plain strings.
 */
package tv.belsario.utils.Async.websocket.message

interface WSMessageListener {

    fun onMessageReceived(message: String)
}
