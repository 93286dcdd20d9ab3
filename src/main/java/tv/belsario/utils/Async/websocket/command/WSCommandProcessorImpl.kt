/*
 * Runs WebSocket commands strictly one at a time. addCommand appends to a queue, and
 * processNextCommand moves the head into currentCommand, sends its JSON request over the socket
 * from webSocketGetter and then waits. Replies arrive through handleResponse, which asks the
 * current command to classify them. A final success or failure, a timeout, a send problem or
 * stop() clears currentCommand and moves on to the next entry. Nothing is sent until start sets
 * isActive, and the public entry points and the timeout task all lock this instance's monitor.
 */
package tv.belsario.utils.Async.websocket.command

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

import tv.belsario.utils.Async.AsyncManager
import tv.belsario.utils.Async.websocket.command.WSCommand.WSCommandResponse
import tv.belsario.utils.Async.websocket.core.AsyncWebSocket
import tv.belsario.utils.LogAction
import tv.belsario.utils.Logger
import tv.belsario.utils.Logger.TYPE
import tv.belsario.utils.BelsarioError

/**
* Processor for WebSocket commands with queue management and timeout handling
*/
class WSCommandProcessorImpl(
    /** Function to get the current WebSocket connection */
    private val webSocketGetter  : () -> AsyncWebSocket?, 
    /** Function to check if connection is ready */
    private val isConnected : () -> Boolean
) : WSCommandProcessor {
    
    companion object {
        private const val TAG = "WSCommandProcessor"
    }
    
    /**
     * Pending commands in send order, where index 0 is the next to run.
     */
    private val commandQueue = CopyOnWriteArrayList<WSCommand<*>>()
    /**
     * The single command that has been sent and is awaiting completion; while it is non-null,
     * processNextCommand sends nothing else.
     */
    private var currentCommand: WSCommand<*>? = null
    private var prerequisiteCommand: WSCommand<*>? = null
    /**
     * Gates dispatch: it is false until start and again after stop, and queued commands stay
     * queued while it is false.
     */
    private var isActive = false
    /**
     * Kept so that a final reply, an IGNORE reply or stop can cancel the pending timeout;
     * startTimeout cancels the previous one first, so at most one is pending.
     */
    private var timeoutTask: Future<*>? = null
    
    /**
     * Start processing commands
     */
    @Synchronized
    override fun start() {
        Logger.log(TAG, LogAction.Start, "", TYPE.INFO)
        isActive = true
        // Inserted ahead of anything already queued so it is sent first; each call to start
        // inserts it again.
        prerequisiteCommand?.let { commandQueue.add(0, it) }
        processNextCommand()
    }
    
    /**
     * Stop processing commands and fail the current command
     */
    @Synchronized
    override fun stop() {
        Logger.log(TAG, LogAction.Stop, "", TYPE.INFO)
        logCommandQueue()
        
        isActive = false
        
        // Only the in-flight command fails. Because isActive is already false, the
        // completeCurrentCommand reached through handleCommandFailure dispatches nothing, so
        // queued commands wait for the next start.
        currentCommand?.let { cmd ->
            cancelTimeout()
            
            val error = BelsarioError.newError(
                BelsarioError.WEB_SOCKET_ERROR,
                "Connection lost"
            )
            
            handleCommandFailure(error)
        }
    }
    
    /**
     * Add a command to the queue
     */
    @Synchronized
    override fun addCommand(command: WSCommand<*>) {
        Logger.log(TAG, LogAction.AddCommand, name(command), TYPE.DEBUG)
        commandQueue.add(command)
        processNextCommand()
    }
    
    /**
     * Set a prerequisite command that will be executed first
     */
    override fun setPrerequisiteCommand(command: WSCommand<*>?) {
        prerequisiteCommand = command
    }
    
    /**
     * Handle a response from the WebSocket. It runs on the socket's thread, so it takes the same
     * lock as the timeout task and addCommand before it reads currentCommand.
     */
    @Synchronized
    override fun handleResponse(message: String) {
        try {
            val json = JSONObject(message)
            // A message that arrives with no command in flight is parsed and then dropped.
            currentCommand?.let { command ->
                val response = command.handleJSONResponse(json)
                
                log(command, response)
                
                when (response) {
                    WSCommandResponse.SUCCESS, WSCommandResponse.FAILURE -> {
                        cancelTimeout()
                        completeCurrentCommand()
                    }
                    
                    WSCommandResponse.IGNORE -> {
                        // An IGNORE reply restarts the clock. With a 5000 ms timeout and an
                        // interim reply at 3000 ms, the command fails only if no final reply
                        // arrives by 8000 ms after sending.
                        if (command.finalResponseTimeoutMs > 0) {
                            startTimeout(command)
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            // Invalid JSON fails the current command, if there is one, and advances the queue.
            Logger.e(TAG, "JSON parsing error", e)
            val error = BelsarioError.newError(
                BelsarioError.GENERIC_ERROR,
                e.localizedMessage ?: "JSON parsing error"
            )
            cancelTimeout()
            handleCommandFailure(error)
        }
    }
    
    /**
     * Process the next command in the queue
     */
    @Synchronized
    private fun processNextCommand() {
        logCommandQueue()
        
        Logger.d(TAG, "processNextCommand: currentCommand=$currentCommand, isActive=$isActive")
        
        // Check if we can process commands
        if (!isActive) {
            Logger.log(TAG, LogAction.NotConnected, "Cannot process commands", TYPE.WARNING)
            return
        }
        
        if (commandQueue.isEmpty()) {
            // No commands to process
            return
        }
        
        if (currentCommand != null) {
            Logger.log(TAG, LogAction.CommandInProgress, "current command: ${currentCommand?.let { name(it) }}", TYPE.WARNING)
            return
        }
        
        // The head is claimed before the connection checks, so a failure below reports against
        // this command and then moves past it.
        currentCommand = commandQueue.removeAt(0)
        currentCommand?.let { command ->      
            if (!isConnected.invoke()) {
                Logger.log(TAG, LogAction.NotConnected, name(command), TYPE.WARNING)
                val error = BelsarioError.newError(
                    BelsarioError.WEB_SOCKET_ERROR,
                    "WebSocket not connected"
                )
                handleCommandFailure(error)
                return
            }

            Logger.log(TAG, LogAction.ExecuteCommand, name(command), TYPE.DEBUG)
            
            val ws = webSocketGetter.invoke()
            if (ws != null) {
                ws.send(command.getRequest().toString())
            } else {
                Logger.log(TAG, LogAction.NotConnected, "${name(command)}, no web socket instance", TYPE.WARNING)
                val error = BelsarioError.newError(
                    BelsarioError.WEB_SOCKET_ERROR,
                    "WebSocket not available"
                )
                handleCommandFailure(error)
                return
            }
            
            // A fire-and-forget command is reported successful right after sending, and the next
            // command is dispatched at once. A command that is neither fire-and-forget nor given a
            // positive timeout waits for its final reply with no limit.
            if (command.isFireAndForget) {
                Logger.log(TAG, LogAction.CommandSuccess, name(command), TYPE.DEBUG)
                command.onCommandSuccess(true)
                completeCurrentCommand()
            }
            else if (command.finalResponseTimeoutMs > 0) {
                // Start timeout for long-running commands
                startTimeout(command)
            }
        }
    }
    
    /**
     * Start the timeout timer for a command
     */
    private fun startTimeout(command: WSCommand<*>) {
        cancelTimeout()
        Logger.log(TAG, LogAction.CommandTimeoutStarted, "${name(command)}, timeout: ${command.getFinalResponseTimeoutMs()} ms", TYPE.DEBUG)
        
        val timeout = command.getFinalResponseTimeoutMs()
        timeoutTask = AsyncManager.scheduleTask({
            // Inside the lambda, `this` is the processor, so this is the same lock the
            // @Synchronized methods take. The identity check drops a timeout that fires after its
            // command already finished or was replaced, because cancel(false) does not stop a task
            // that is already running.
            synchronized(this) {
                if (currentCommand == command) {
                    Logger.log(TAG, LogAction.CommandTimeout,"${name(command)}, timeout: $timeout ms", TYPE.WARNING)
                    
                    val error = BelsarioError.newError(
                        BelsarioError.EXCEEDED_TIMEOUT,
                        "Command timed out waiting for final response after $timeout ms"
                    )
                    
                    handleCommandFailure(error)
                }
            }
        }, timeout, TimeUnit.MILLISECONDS)
    }
    
    /**
     * Cancel the current timeout
     */
    private fun cancelTimeout() {
        Logger.d(TAG, "cancelTimeout")
        // Passing false lets a timeout that is already running finish; the check in startTimeout's
        // task makes that harmless.
        timeoutTask?.cancel(false)
        timeoutTask = null
    }
    
    /**
     * Complete the current command and process the next one
     */
    @Synchronized
    private fun completeCurrentCommand() {
        // Clearing this first lets processNextCommand accept the next entry instead of logging
        // CommandInProgress.
        currentCommand = null
        processNextCommand()
    }
    
    /**
     * Handle command failure
     */
    private fun handleCommandFailure(error: BelsarioError) {
        // currentCommand can be null here, for example after bad JSON with nothing in flight; then
        // no callback runs and only the queue advances.
        Logger.log(TAG, LogAction.CommandFailure, "${currentCommand?.let { name(it) }}, error: ${error.message}", TYPE.WARNING)
        
        currentCommand?.onCommandFailure(error)
        completeCurrentCommand()
    }
    
    /**
     * Log command response
     */
    private fun log(command: WSCommand<*>, response: WSCommandResponse) {
        // Maps each reply kind to a log action and level; FAILURE is logged as a warning.
        val (action, logType) = when (response) {
            WSCommandResponse.SUCCESS -> LogAction.CommandSuccess to TYPE.DEBUG
            WSCommandResponse.FAILURE -> LogAction.CommandFailure to TYPE.WARNING
            WSCommandResponse.IGNORE -> LogAction.CommandIgnore to TYPE.DEBUG
        }
        
        Logger.log(TAG, action, name(command), logType)
    }
    
    /**
     * Log command queue
     */
    private fun logCommandQueue() {
        val qStr = StringBuilder()
        // Iterating a CopyOnWriteArrayList reads a snapshot, so this loop cannot throw if the
        // queue changes meanwhile.
        for (cmd in commandQueue) {
            qStr.append("${name(cmd)}  ")
        }
        Logger.log(TAG, LogAction.CommandQueue, "[$qStr]", TYPE.VERBOSE)
    }
    
    /**
     * Get command name for logging
     */
    private fun name(command: WSCommand<*>) = command.javaClass.simpleName
}
