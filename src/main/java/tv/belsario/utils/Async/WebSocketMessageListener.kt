/*
 * Declares a callback contract whose single method receives one message as a string.
 */
package tv.belsario.utils.Async

interface WebSocketMessageListener {
    fun onMessageReceived(message: String)
}
