package tv.belsario.utils.Async.websocket.processor

import java.net.URI

import javax.net.ssl.TrustManager

import tv.belsario.utils.Async.websocket.command.WSCommandProcessor
import tv.belsario.utils.Async.websocket.connection.WSConnectionManager
import tv.belsario.utils.Async.websocket.connection.WSConnectionStatus
import tv.belsario.utils.Async.websocket.connection.strategy.WSRetryStrategy
import tv.belsario.utils.Async.websocket.core.AsyncWebSocket
import tv.belsario.utils.Async.websocket.core.WebSocketFactory

/**
 * Component factory for WebSocket processor
 */
interface WSComponentFactory {
    /**
     * Creates a new connection manager
     */
    fun createConnectionManager(
        uri: URI,
        fallbackUri: URI?,
        trustManagers: Array<TrustManager>?,
        retryStrategy: WSRetryStrategy?,
        webSocketFactory: WebSocketFactory?,
        onStateChange: (WSConnectionStatus) -> Unit,
        handleMessage: (String) -> Unit
    ): WSConnectionManager

    /**
     * Creates a new command manager
     */
    fun createCommandManager(
        getWebSocket: () -> AsyncWebSocket?,
        isConnected: () -> Boolean
    ): WSCommandProcessor
}
