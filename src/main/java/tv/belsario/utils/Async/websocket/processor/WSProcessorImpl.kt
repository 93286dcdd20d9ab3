/*
 * Connects a websocket connection manager to a command processor and distributes connection events
 * and inbound messages. The connection manager is built first and receives this object's status
 * and message callbacks. The command processor then reads the socket and the connection state
 * through that manager. A status change starts or stops the command processor before outside
 * callbacks hear of it. Each inbound message goes to every matching handler, and reaches the
 * command processor only when no handler matched.
 */
package tv.belsario.utils.Async.websocket.processor

import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

import javax.net.ssl.TrustManager

import tv.belsario.utils.Async.websocket.command.WSCommand
import tv.belsario.utils.Async.websocket.command.WSCommandProcessor
import tv.belsario.utils.Async.websocket.connection.WSConnectionManager
import tv.belsario.utils.Async.websocket.connection.WSConnectionStatus
import tv.belsario.utils.Async.websocket.connection.strategy.WSRetryStrategy
import tv.belsario.utils.Async.websocket.core.WebSocketFactory
import tv.belsario.utils.LogAction
import tv.belsario.utils.Logger

internal class WSProcessorImpl(
    uri: URI,
    fallbackUri: URI?,
    trustManagers: Array<TrustManager>?,
    retryStrategy: WSRetryStrategy?,
    webSocketFactory: WebSocketFactory?,
    componentFactory: WSComponentFactory,
) : WSProcessor {

    companion object {
        private const val TAG = "WSProcessor"
    }

    /**
     * CopyOnWriteArrayList lets handlers be added or removed while handleMessage iterates; each
     * iteration works on a snapshot and never throws ConcurrentModificationException.
     */
    private var inboundMessageHandlers: CopyOnWriteArrayList<WSInboundMessageHandler> = CopyOnWriteArrayList()

    private val connectionStatusCallbacks: CopyOnWriteArrayList<(WSConnectionStatus) -> Unit> = CopyOnWriteArrayList()

    init {
        Logger.log(TAG, LogAction.Init, "uri: $uri, fallback: $fallbackUri", Logger.TYPE.INFO)
    }

    /**
     * Declaration order matters: commandProcessor below binds references to this manager, so this
     * property must be initialized before it.
     */
    private val connectionManager: WSConnectionManager =
        componentFactory.createConnectionManager(
            uri,
            fallbackUri,
            trustManagers,
            retryStrategy,
            webSocketFactory,
            ::onConnectionStatusChange,
            ::handleMessage
        )

    /**
     * Method references rather than values, so the processor reads the current socket and
     * connection state on every call.
     */
    private val commandProcessor: WSCommandProcessor = componentFactory.createCommandManager(
        connectionManager::getWebSocket,
        connectionManager::isConnected
    )

    override fun addCommand(command: WSCommand<*>) {
        Logger.log(TAG, LogAction.AddCommand, command::class.java.simpleName, Logger.TYPE.DEBUG)
        // The command is queued before any reconnect, so it is already pending when the Connected
        // status starts the processor.
        commandProcessor.addCommand(command)
        if (connectionManager.isConnectionClosed()) {
            connectionManager.connect()
        }
    }

    override fun setPrerequisiteCommand(command: WSCommand<*>?) {
        commandProcessor.setPrerequisiteCommand(command)
    }

    override fun addInboundMessageHandler(handler: WSInboundMessageHandler) {
        inboundMessageHandlers.add(handler)
    }

    override fun removeInboundMessageHandler(handler: WSInboundMessageHandler) {
        inboundMessageHandlers.remove(handler)
    }

    override fun addConnectionStatusCallback(listener: (WSConnectionStatus) -> Unit) {
        Logger.d(TAG, "Adding connection status callback: $listener")
        connectionStatusCallbacks.add(listener)
    }

    override fun removeConnectionStatusCallback(listener: (WSConnectionStatus) -> Unit) {
        Logger.d(TAG, "Removing connection status callback: $listener")
        connectionStatusCallbacks.remove(listener)
    }

    override fun resetConnection() {
        Logger.log(TAG, LogAction.Reset, "", Logger.TYPE.INFO)
        // Command processing is stopped before the connection is reset, so queued commands are not
        // sent during the reset.
        commandProcessor.stop()
        connectionManager.resetConnection()
    }

    override fun isConnected(): Boolean = connectionManager.isConnected()

    override fun isConnectionClosed(): Boolean = connectionManager.isConnectionClosed()

    override fun isSecureConnection(): Boolean = connectionManager.isSecureConnection()

    /* Connection Manager Listeners */

    internal fun onConnectionStatusChange(status: WSConnectionStatus) {
        log(status)
        // Connecting falls into the else branch and leaves the processor's running state
        // unchanged.
        when (status) {
            is WSConnectionStatus.Connected -> commandProcessor.start()
            is WSConnectionStatus.ConnectionFailed,
            is WSConnectionStatus.Disconnected,
            is WSConnectionStatus.Reconnecting -> commandProcessor.stop()
            else -> {}
        }
        Logger.d(TAG, "Notifying connection status callbacks: ${connectionStatusCallbacks.size}")
        // Outside callbacks run only after the processor has been started or stopped for this
        // status.
        connectionStatusCallbacks.forEach { it(status) }
    }

    internal fun handleMessage(message: String) {
        var handled = false
        // Every handler whose canHandle matches is called, not only the first one. If two handlers
        // match, both handle the same message.
        inboundMessageHandlers.forEach { handler ->
            if (handler.canHandle(message)) {
                handler.handle(message)
                handled = true
            }
        }
        if (!handled) {
            // The command processor sees the message only when no inbound handler claimed it.
            commandProcessor.handleResponse(message)
        }
    }

    private fun log(status: WSConnectionStatus) {
        // Logging only, with a level per status. Connecting logs nothing here.
        when(status) {
            is WSConnectionStatus.Connected -> Logger.log(TAG, LogAction.ConnectSuccess, "", Logger.TYPE.INFO)
            is WSConnectionStatus.ConnectionFailed -> Logger.log(TAG, LogAction.ConnectFailure, status.error.message, Logger.TYPE.ERROR)
            is WSConnectionStatus.Disconnected -> Logger.log(TAG, LogAction.OnDisconnection, status.error.message, Logger.TYPE.ERROR)
            is WSConnectionStatus.Reconnecting -> Logger.log(TAG, LogAction.Reconnecting, status.error.message, Logger.TYPE.WARNING)
            is WSConnectionStatus.Connecting -> {}
        }
    }

}
