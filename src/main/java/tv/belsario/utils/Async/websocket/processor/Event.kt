/*
 * Enumerates four event kinds: command added, socket connect, socket disconnect, and processing
 * completed.
 */
package tv.belsario.utils.Async.websocket.processor

enum class Event {
    COMMAND_ADDED,
    WS_CONNECTED,
    WS_DISCONNECTED,
    COMMAND_PROCESSING_COMPLETED
}
