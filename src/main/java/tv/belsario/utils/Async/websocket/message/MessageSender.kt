package tv.belsario.utils.Async.websocket.message

/**
 * Interface to define all methods required to send messages
 * via web socket channel
 */
interface MessageSender {

    /**
     * Send a message.
     * Concrete Implementation may differ as needed.
    */
    fun send(message: String)
}
