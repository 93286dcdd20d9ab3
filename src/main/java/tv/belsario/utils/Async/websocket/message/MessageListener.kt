package tv.belsario.utils.Async.websocket.message

/**
 * Interface to define methods of listener which accepts
 * messages from the web socket client
 */
interface MessageListener {

    /**
     * Callback for listener when a message is received on the web socket client
     */
    fun onMessageReceived(message: String)
}
