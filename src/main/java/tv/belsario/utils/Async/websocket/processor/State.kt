package tv.belsario.utils.Async.websocket.processor

/**
 * State of WebSocket Connection
 */
enum class State {
    /**
     * Initial state, before any socket connection is established.
     */
    NOT_CONNECTED,
    CONNECTED,
    PROCESSING_COMMAND
}
