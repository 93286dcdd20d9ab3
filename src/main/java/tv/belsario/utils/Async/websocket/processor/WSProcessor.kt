package tv.belsario.utils.Async.websocket.processor

import tv.belsario.utils.Async.websocket.command.WSCommand
import tv.belsario.utils.Async.websocket.connection.WSConnectionStatus

/**
 * Main WebSocket processor interface
 * Acts as a facade for the command processor and connection manager
 */
interface WSProcessor {
    /**
     * Adds a command to be executed when the connection is established
     */
    fun addCommand(command: WSCommand<*>)

    /**
     * Sets a prerequisite command that must be executed before normal commands
     */
    fun setPrerequisiteCommand(command: WSCommand<*>?)

    /**
     * Adds a message handler to process WebSocket messages
     */
    fun addInboundMessageHandler(handler: WSInboundMessageHandler)

    /**
     * Removes a message handler
     */
    fun removeInboundMessageHandler(handler: WSInboundMessageHandler)

    /**
     * Adds a callback to be notified of connection status changes
     */
    fun addConnectionStatusCallback(listener: (WSConnectionStatus) -> Unit)

    /**
     * Removes a connection status callback
     */
    fun removeConnectionStatusCallback(listener: (WSConnectionStatus) -> Unit)

    /**
     * Resets the connection, forcing a reconnect
     */
    fun resetConnection()

    /**
     * Checks if the WebSocket is currently connected
     */
    fun isConnected(): Boolean

    /**
     * Checks if the WebSocket connection is closed
     */
    fun isConnectionClosed(): Boolean

    /**
     * Checks if the current connection is secure (wss)
     */
    fun isSecureConnection(): Boolean
}
