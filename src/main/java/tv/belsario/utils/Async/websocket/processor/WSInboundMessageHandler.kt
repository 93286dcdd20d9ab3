package tv.belsario.utils.Async.websocket.processor

/**
 * Interface for WebSocket message processors
 */
interface WSInboundMessageHandler {

    /**
     * Determines if this handler can process the message
     */
    fun canHandle(message: String): Boolean

    /**
     * Handles the message payload
     */
    fun handle(message: String)
}
