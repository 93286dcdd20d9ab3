package tv.belsario.utils.Async.websocket.command

import tv.belsario.utils.BelsarioError

/**
 * Result of handling a JSON response
 */
sealed class MessageHandlingResult {
    /**
     * Message was handled by the current command
     */
    object HandledByCommand : MessageHandlingResult()

    /**
     * Message was not handled by any command
     */
    data class Unhandled(val message: String) : MessageHandlingResult()

    /**
     * Message handling failed with an error
     */
    data class Failed(val error: BelsarioError) : MessageHandlingResult()
}
