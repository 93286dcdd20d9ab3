/*
 * Runs WebSocket commands one at a time in first-in, first-out order. processNextCommand sends the
 * head of the queue only while the processor is active, connected and idle. A sent command waits
 * in currentCommand until handleResponse gets a SUCCESS or FAILURE from it or it fails;
 * fire-and-forget commands finish once sent. Each completion calls processNextCommand again, so
 * the queue drains itself. start() activates the processor and puts the prerequisite first, and
 * stop() fails the command in flight; shared fields are guarded by this object's monitor.
 */
package tv.belsario.utils.Async.websocket.command

import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONException
import org.json.JSONObject

import tv.belsario.utils.Async.websocket.core.AsyncWebSocket
import tv.belsario.utils.LogAction
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Processes commands in sequential order.
 * Handles command queuing, command lifecycle management, message receiving from server
 */
internal class DefaultWSCommandProcessor(
    private val webSocketGetter: () -> AsyncWebSocket?,
    private val isConnected: () -> Boolean
): WSCommandProcessor {
    companion object {
        private const val TAG = "WSCommandProcessor"
    }


    private val commandQueue = CopyOnWriteArrayList<WSCommand<*>>()
    /**
     * At most one command is in flight, and while this is non-null later commands stay queued.
     */
    private var currentCommand: WSCommand<*>? = null
    private var prerequisiteCommand: WSCommand<*>? = null
    private var isActive = false

    override fun setPrerequisiteCommand(command: WSCommand<*>?) {
        prerequisiteCommand = command
    }

    @Synchronized
    override fun addCommand(command: WSCommand<*>) {
        Logger.log(TAG, LogAction.AddCommand, command.name(), Logger.TYPE.DEBUG)
        commandQueue.add(command)
        processNextCommand()
    }

    @Synchronized
    override fun start() {
        Logger.log(TAG, LogAction.Start, "", Logger.TYPE.INFO)
        isActive = true
        // Each start() inserts the prerequisite at the head, so it runs before anything queued
        // while stopped.
        prerequisiteCommand?.let { commandQueue.add(0, it) }
        processNextCommand()
    }

    @Synchronized
    override fun stop() {
        Logger.log(TAG, LogAction.Stop, "", Logger.TYPE.INFO)
        logCommandQueue()
        // Deactivating first means the failure below completes the current command without
        // starting the next one, and queued commands stay for the next start().
        isActive = false
        if (currentCommand != null) {
            val error = BelsarioError.newError(BelsarioError.GENERIC_ERROR, "Connection lost")
            handleCommandFailure(error)
        }
    }

    // Process incoming responses that were received from the server, under the same lock as the
    // other methods that read or change the current command
    @Synchronized
    override fun handleResponse(message: String) {
        try {
            val response = JSONObject(message)
            // A reply that arrives with no command in flight is dropped, and IGNORE keeps the
            // command waiting for another message.
            currentCommand?.let { command ->
                val status = command.handleJSONResponse(response)
                log(command, status)
                when (status) {
                    WSCommand.WSCommandResponse.SUCCESS, WSCommand.WSCommandResponse.FAILURE -> completeCurrentCommand()
                    WSCommand.WSCommandResponse.IGNORE -> {}
                }
            }
        } catch (e: JSONException) {
            // A reply that is not a JSON object fails the current command and moves on to the next
            // one.
            Logger.e(TAG, "JSON parsing error", e)
            val error = BelsarioError.newError(
                BelsarioError.GENERIC_ERROR,
                e.localizedMessage ?: "JSON parsing error"
            )
            handleCommandFailure(error)
        }
    }

    /**
     * Empties the queue and forgets the current command without calling its onCommandFailure.
     */
    fun clear() {
        synchronized(this) {
            commandQueue.clear()
            currentCommand = null
            isActive = false
        }
    }

    @Synchronized
    private fun processNextCommand() {
        logCommandQueue()

        if (!isActive) {
            Logger.log(TAG, LogAction.NotConnected, "Cannot process commands", Logger.TYPE.WARNING)
            return
        }

        if (commandQueue.isEmpty()) {
            return
        }

        if (currentCommand != null) {
            Logger.log(TAG, LogAction.CommandInProgress, "current command: ${currentCommand?.name()}", Logger.TYPE.WARNING)
            return
        }

        // Taking index 0 keeps the order in which commands were added.
        currentCommand = commandQueue.removeAt(0)
        currentCommand?.let { command ->

            if (!isConnected()) {
                Logger.log(TAG, LogAction.NotConnected, command.name(), Logger.TYPE.DEBUG)
                val error = BelsarioError.newError(BelsarioError.GENERIC_ERROR, "WebSocket not connected")
                handleCommandFailure(error)
                return
            }

            Logger.log(TAG, LogAction.ExecuteCommand, command.name(), Logger.TYPE.DEBUG)
            val webSocket = webSocketGetter.invoke()
            if (webSocket != null) {
                webSocket.send(command.request.toString())
            } else {
                Logger.log(TAG, LogAction.NotConnected, command.name() + ", no web socket instance", Logger.TYPE.DEBUG)
                val error = BelsarioError.newError(BelsarioError.GENERIC_ERROR, "WebSocket not available")
                handleCommandFailure(error)
                // As above, the slot may already hold the next command, which must not be completed.
                return
            }

            // If the command is to send only, mark as complete after sending
            if (command.isFireAndForget()) {
                Logger.log(TAG, LogAction.CommandSuccess, command.name(), Logger.TYPE.DEBUG)
                completeCurrentCommand()
            }
        }
    }

    @Synchronized
    private fun completeCurrentCommand() {
        currentCommand = null
        processNextCommand()
    }

    /**
     * This method is not synchronized itself, but it is only reached from synchronized methods, so
     * it runs under the same lock.
     */
    private fun handleCommandFailure(error: BelsarioError) {
        Logger.log(TAG, LogAction.CommandFailure, "${currentCommand?.name()}, error: ${error.message}", Logger.TYPE.WARNING)
        currentCommand?.onCommandFailure(error)
        completeCurrentCommand()
    }

    private fun log(command: WSCommand<*>, status: WSCommand.WSCommandResponse) {
        val action = when (status) {
            WSCommand.WSCommandResponse.SUCCESS -> LogAction.CommandSuccess
            WSCommand.WSCommandResponse.FAILURE -> LogAction.CommandFailure
            WSCommand.WSCommandResponse.IGNORE -> LogAction.CommandIgnore
        }
        Logger.log(TAG, action, command.name(), Logger.TYPE.DEBUG)
    }

    private fun logCommandQueue() {
        Logger.log(TAG, LogAction.CommandQueue, "[${commandQueue.joinToString("") { it.name() + "  " }}]", Logger.TYPE.VERBOSE)
    }

    /**
     * The name comes from the command's runtime class and is used only in log lines.
     */
    private fun WSCommand<*>.name(): String {
        return this::class.java.simpleName
    }
}
