package tv.belsario.utils.Async.websocket.command

import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONException
import org.json.JSONObject

import tv.belsario.utils.Async.websocket.message.MessageSender
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Manages WebSocket command queue and processing
 *
 * Handles:
 * - Command queue management
 * - Prerequisite commands for connection establishment
 * - Fire-and-forget commands
 * - Commands requiring responses
 * - JSON response parsing and routing
 * - Error handling and failure notification
 *
 * Usage:
 * - Set prerequisite command to be executed first after connection
 * - Enqueue commands for processing in FIFO order
 * - Handle JSON responses with automatic routing to current command
 * - Process failures with automatic cleanup and error notification
 */
internal class CommandManager {
    companion object {
        private const val LOG_TAG = "CommandQueueManager"
    }

    /**
     * The queue is copy-on-write, so the unsynchronized clear can run while a synchronized method
     * is using the list.
     */
    private val commandQueue = CopyOnWriteArrayList<WSCommand<*>>()
    private var prerequisiteCommand: WSCommand<*>? = null

    /**
     * Get the currently processing command
     */
    var currentCommand: WSCommand<*>? = null
        private set

    /**
     * Set a prerequisite command that will be executed first after connection
     *
     * The prerequisite command is automatically added to the front of the queue
     * when the connection is established, ensuring it runs before any other commands.
     *
     * @param command Command to execute first after connection
     */
    fun setPrerequisiteCommand(command: WSCommand<*>?) {
        Logger.d(LOG_TAG, "Setting prerequisite command: $command")
        prerequisiteCommand = command
    }

    /**
     * Called when connection is established to add prerequisite command
     *
     * This method should be called when the WebSocket connection is established
     * to ensure the prerequisite command (if any) is at the front of the queue.
     */
    @Synchronized
    fun onConnectionEstablished() {
        Logger.d(LOG_TAG, "Connection established, checking prerequisite command")
        prerequisiteCommand?.let { command ->
            Logger.d(LOG_TAG, "Adding prerequisite command to queue front: $command")
            // The prerequisite is kept after insertion, so each new connection puts it at the
            // front again. If a previous copy is still queued because clear was not called, it
            // will sit in the queue twice.
            commandQueue.add(0, command)
        }
    }

    /**
     * Add a command to the processing queue
     *
     * Commands are added to the end of the queue and will be processed in FIFO order
     * unless there's a prerequisite command that takes priority.
     *
     * @param command Command to enqueue
     */
    @Synchronized
    fun enqueueCommand(command: WSCommand<*>) {
        Logger.v(LOG_TAG, "Enqueueing command: $command")
        commandQueue.add(command)
    }

    /**
     * Process the next command in the queue
     *
     * Fire-and-forget commands are marked as completed immediately after sending.
     * Commands requiring responses remain as the current command until a response is received.
     *
     * @param sender Sender to transmit the command request
     * @return Result indicating the outcome of command processing
     */
    @Synchronized
    fun processNextCommand(sender: MessageSender): CommandProcessingResult {
        if (commandQueue.isEmpty()) {
            return CommandProcessingResult.NoCommand
        }

        // Removing the head keeps FIFO order, so a prerequisite inserted at index 0 is always sent
        // first. The command is removed before sending, so a failed send cannot leave it queued
        // for a retry.
        val command = commandQueue.removeAt(0)
        currentCommand = command

        Logger.v(LOG_TAG, "Processing command: $command")

        // Send command request over the wire
        sender.send(command.request.toString())

        // A fire-and-forget command is cleared right away, so the caller can call this again at
        // once; a response-awaiting command stays current until handleMessage or
        // handleCommandFailure clears it.
        return if (command.isFireAndForget) {
            // Fire-and-forget: command is complete immediately
            Logger.v(LOG_TAG, "Fire and forget command, completing immediately")
            completeCurrentCommand()
            CommandProcessingResult.Completed
        } else {
            // Command requires response: keep as current command
            Logger.v(LOG_TAG, "Command requires response, waiting for completion")
            CommandProcessingResult.Started
        }
    }

    /**
     * Mark the current command as completed
     *
     * Clears the current command reference, allowing the next command to be processed.
     */
    @Synchronized
    fun completeCurrentCommand() {
        Logger.v(LOG_TAG, "Completing current command: $currentCommand")
        currentCommand = null
    }

    /**
     * Handle a command failure
     *
     * Notifies the current command of the failure and completes it.
     * Should be called when errors occur that affect command processing.
     */
    fun handleCommandFailure(error: BelsarioError) {
        Logger.w(LOG_TAG, "Command failure: $currentCommand, error: $error")
        // The failure callback runs before the current command is cleared, so the callback can
        // still read currentCommand.
        currentCommand?.onCommandFailure(error)
        completeCurrentCommand()
    }

    /**
     * Clear all pending commands and reset state
     */
    fun clear() {
        Logger.v(LOG_TAG, "Clearing command queue")
        commandQueue.clear()
        currentCommand = null
    }

    /**
     * Process a JSON response from the WebSocket
     *
     * Routes the response to the current command and determines if the command
     * is complete. Handles JSON parsing and error cases.
     *
     * @param message Raw JSON message string
     * @return Result indicating how the message was handled
     */
    fun handleMessage(message: String): MessageHandlingResult {
        return try {
            val response = JSONObject(message)

            Logger.d(LOG_TAG, "Handling response when current command is: $currentCommand")

            currentCommand?.let { command ->
                val commandResult = command.handleJSONResponse(response)
                Logger.d(LOG_TAG, "Command result: $commandResult")
                // Only SUCCESS or FAILURE finish the command. Any other result keeps it current
                // and returns the raw message as Unhandled, so the caller still sees it.
                when (commandResult) {
                    WSCommand.WSCommandResponse.SUCCESS,
                    WSCommand.WSCommandResponse.FAILURE -> {
                        // Command finished, either successfully or with a failure
                        completeCurrentCommand()
                        MessageHandlingResult.HandledByCommand
                    }
                    else -> MessageHandlingResult.Unhandled(message)
                }
            } ?: MessageHandlingResult.Unhandled(message)

        } catch (e: JSONException) {
            val error = BelsarioError.newError(
                BelsarioError.GENERIC_ERROR,
                e.localizedMessage ?: "JSON parsing error"
            )
            // A message that is not valid JSON fails the current command, even when the bad
            // message was meant for nothing in particular. With no current command this only logs.
            handleCommandFailure(error)
            MessageHandlingResult.Failed(error)
        }
    }
}
