package tv.belsario.utils.Async.websocket.command

/**
 * Result of command processing
 */
sealed class CommandProcessingResult {
    /**
     * Command was completed immediately (fire-and-forget)
     */
    object Completed : CommandProcessingResult()

    /**
     * Command was started and is waiting for a response
     */
    object Started : CommandProcessingResult()

    /**
     * No command was available to process
     */
    object NoCommand : CommandProcessingResult()
}
