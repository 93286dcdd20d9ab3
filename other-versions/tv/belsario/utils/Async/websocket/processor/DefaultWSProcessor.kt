/*
 * Joins a connection manager and a command processor behind the WSProcessor interface, both built
 * by the given component factory. The connection manager calls back into this class with status
 * changes and with each raw text message. A status change first starts or stops the command
 * processor and is then passed on to the registered listeners. A message goes to the inbound
 * handler if it claims it, and otherwise to the command processor as a command response. Adding a
 * command queues it and opens the connection when none is up.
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

class DefaultWSProcessor(
    uri: URI,
    fallbackUri: URI?,
    trustManagers: Array<TrustManager>?,
    retryStrategy: WSRetryStrategy?,
    webSocketFactory: WebSocketFactory?,
    componentFactory: WSComponentFactory
) : WSProcessor {

    companion object {
        private const val TAG = "WSProcessor"
    }

    /**
     * CopyOnWriteArrayList lets listeners be added or cleared while a status change is being
     * forwarded, without a ConcurrentModificationException.
     */
    private val connectionStatusCallbacks = CopyOnWriteArrayList<(WSConnectionStatus) -> Unit>()
    private var inboundMessageHandler: WSInboundMessageHandler? = null

    private val connectionManager: WSConnectionManager
    private val commandProcessor: WSCommandProcessor

    init {
        Logger.log(TAG, LogAction.Init, "uri: $uri, fallback: $fallbackUri", Logger.TYPE.INFO)

        connectionManager = componentFactory.createConnectionManager(
            uri = uri,
            fallbackUri = fallbackUri,
            trustManagers = trustManagers,
            retryStrategy = retryStrategy,
            webSocketFactory = webSocketFactory,
            connectionStatusCallback = ::onConnectionStatusChange,
            messageCallback = ::handleMessage
        )

        // The lambdas read the socket and the connected flag from connectionManager each time they
        // are called, so the command processor gets the current values rather than ones captured
        // at construction.
        commandProcessor = componentFactory.createCommandManager(
            { connectionManager.getWebSocket() },
            { connectionManager.isConnected() }
        )
    }

    /**
     * The command is queued before connect() is called, so it is already pending when a Connected
     * status starts the command processor.
     */
    override fun addCommand(command: WSCommand<*>) {
        Logger.log(TAG, LogAction.AddCommand, command.javaClass.simpleName, Logger.TYPE.DEBUG)
        commandProcessor.addCommand(command)

        if (!connectionManager.isConnected()) {
            connectionManager.connect()
        }
    }

    override fun setInboundMessageHandler(listener: WSInboundMessageHandler) {
        this.inboundMessageHandler = listener
    }

    override fun setPrerequisiteCommand(command: WSCommand<*>?) {
        commandProcessor.setPrerequisiteCommand(command)
    }

    override fun addConnectionStatusCallback(listener: (WSConnectionStatus) -> Unit) {
        connectionStatusCallbacks.add(listener)
    }

    /**
     * Unlike clear, this keeps the inbound handler and status listeners registered, so a later
     * addCommand that reconnects still reports to them.
     */
    override fun disconnect() {
        Logger.log(TAG, LogAction.Disconnect, "", Logger.TYPE.INFO)
        commandProcessor.stop()
        connectionManager.disconnect()
    }

    override fun clear() {
        Logger.log(TAG, LogAction.Clear, "", Logger.TYPE.INFO)
        // The handler and listeners are dropped before the disconnect, so no external listener
        // receives a status the disconnect may produce.
        inboundMessageHandler = null
        connectionStatusCallbacks.clear()
        commandProcessor.clear()
        connectionManager.disconnect()
    }

    override fun isConnected(): Boolean {
        return connectionManager.isConnected()
    }

    override fun isConnectionClosed(): Boolean {
        return connectionManager.isConnectionClosed()
    }

    /**
     * The command processor runs only after Connected and is stopped on each of the other three
     * statuses. Listeners are called after that change, so they see the processor already started
     * or stopped.
     */
    private fun onConnectionStatusChange(status: WSConnectionStatus) {
        log(status)

        // Automatically control command processor based on connection status
        when (status) {
            is WSConnectionStatus.Connected -> {
                commandProcessor.start()
            }
            is WSConnectionStatus.ConnectionFailed,
            is WSConnectionStatus.Disconnected,
            is WSConnectionStatus.Reconnecting -> {
                commandProcessor.stop()
            }
        }

        // Forward to external listeners
        connectionStatusCallbacks.forEach { it.invoke(status) }
    }

    private fun handleMessage(message: String) {
        // The "== true" check turns a missing handler into false, so with no handler set every
        // message goes to commandProcessor.handleResponse.
        val canInboundHandlerHandle = inboundMessageHandler?.canHandle(message) == true
        if (canInboundHandlerHandle) {
            inboundMessageHandler?.handle(message)
        } else {
            commandProcessor.handleResponse(message)
        }
    }

    /**
     * Connected is logged at INFO, ConnectionFailed and Disconnected at ERROR, and Reconnecting at
     * WARNING; the last three include the error message.
     */
    private fun log(status: WSConnectionStatus) {
        when (status) {
            is WSConnectionStatus.Connected -> {
                Logger.log(TAG, LogAction.ConnectSuccess, "", Logger.TYPE.INFO)
            }

            is WSConnectionStatus.ConnectionFailed -> {
                Logger.log(TAG, LogAction.ConnectFailure, status.error.message,
                    Logger.TYPE.ERROR
                )
            }

            is WSConnectionStatus.Disconnected -> {
                Logger.log(TAG, LogAction.OnDisconnection, status.error.message, Logger.TYPE.ERROR)
            }

            is WSConnectionStatus.Reconnecting -> {
                Logger.log(TAG, LogAction.Reconnecting, status.error.message, Logger.TYPE.WARNING)
            }
        }
    }
}
