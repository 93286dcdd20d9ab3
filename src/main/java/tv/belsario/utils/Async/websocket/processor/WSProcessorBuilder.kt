/*
 * Collects optional WebSocket settings through chained setters and, when build is called, hands
 * them with a component factory to WSProcessorImpl. Any setting left unset reaches the processor
 * as null. When no component factory is given, an anonymous default is used. It builds a
 * WSConnectionManagerImpl, substituting a WSExponentialBackoffStrategy over the primary and
 * fallback URIs and a plain WebSocketFactory for missing values, and builds a
 * WSCommandProcessorImpl from the callbacks it receives. Within that default, the fallback URI
 * reaches the connection manager only through the default strategy, so a custom strategy gets no
 * fallback URI from it.
 */
package tv.belsario.utils.Async.websocket.processor

import java.net.URI

import javax.net.ssl.TrustManager

import tv.belsario.utils.Async.websocket.command.WSCommandProcessor
import tv.belsario.utils.Async.websocket.command.WSCommandProcessorImpl
import tv.belsario.utils.Async.websocket.connection.WSConnectionManager
import tv.belsario.utils.Async.websocket.connection.WSConnectionManagerImpl
import tv.belsario.utils.Async.websocket.connection.WSConnectionStatus
import tv.belsario.utils.Async.websocket.connection.strategy.WSExponentialBackoffStrategy
import tv.belsario.utils.Async.websocket.connection.strategy.WSRetryStrategy
import tv.belsario.utils.Async.websocket.core.AsyncWebSocket
import tv.belsario.utils.Async.websocket.core.WebSocketFactory

/**
 * Builder for WebSocket processor
 */
class WSProcessorBuilder(private val uri: URI) {
    /**
     * All optional settings start as null; build passes them through unchanged, and any defaults
     * are chosen later by the component factory.
     */
    private var fallbackUri: URI? = null
    private var retryStrategy: WSRetryStrategy? = null
    private var componentFactory: WSComponentFactory? = null
    private var webSocketFactory: WebSocketFactory? = null
    private var trustManagers: Array<TrustManager>? = null

    /**
     * Sets a fallback URI to use if the primary URI fails
     */
    fun withFallbackUri(uri: URI): WSProcessorBuilder {
        // Calling a setter again replaces the earlier value, and each setter returns this so calls
        // can be chained.
        this.fallbackUri = uri
        return this
    }

    /**
     * Sets trust managers for SSL connections
     */
    fun withTrustManagers(trustManagers: Array<TrustManager>): WSProcessorBuilder {
        this.trustManagers = trustManagers
        return this
    }

    /**
     * Sets a custom retry strategy
     */
    fun withRetryStrategy(strategy: WSRetryStrategy): WSProcessorBuilder {
        this.retryStrategy = strategy
        return this
    }

    /**
     * Sets a custom WebSocket factory
     */
    fun withWebSocketFactory(factory: WebSocketFactory): WSProcessorBuilder {
        this.webSocketFactory = factory
        return this
    }

    /**
     * Sets a custom component factory
     */
    fun withComponentFactory(factory: WSComponentFactory): WSProcessorBuilder {
        this.componentFactory = factory
        return this
    }

    /**
     * Builds a WebSocket processor with the configured settings
     */
    fun build(): WSProcessor {
        // A custom component factory receives the same nullable settings and must supply its own
        // defaults.
        val factory = componentFactory ?: createDefaultComponentFactory()
        return WSProcessorImpl(
            uri = uri,
            fallbackUri = fallbackUri,
            trustManagers = trustManagers,
            retryStrategy = retryStrategy,
            webSocketFactory = webSocketFactory,
            componentFactory = factory
        )
    }

    /**
     * Creates a default component factory
     */
    private fun createDefaultComponentFactory(): WSComponentFactory {
        return object : WSComponentFactory {
            override fun createConnectionManager(
                uri: URI,
                fallbackUri: URI?,
                trustManagers: Array<TrustManager>?,
                retryStrategy: WSRetryStrategy?,
                webSocketFactory: WebSocketFactory?,
                onStateChange: (WSConnectionStatus) -> Unit,
                handleMessage: (String) -> Unit
            ): WSConnectionManager {
                // Example: with a fallback set and no custom strategy, nextRetry yields the
                // fallback at 0 ms, then the primary after 1000, 2000 and 4000 ms, then null,
                // since the defaults are three attempts, a 1000 ms start and a 30000 ms cap.
                val strategy = retryStrategy ?: WSExponentialBackoffStrategy(
                    preferredUri = uri,
                    fallbackUri = fallbackUri
                )
                // The default factory applies trust managers only when the URI scheme is wss.
                val factory = webSocketFactory ?: WebSocketFactory()

                return WSConnectionManagerImpl(
                    preferredUri = uri,
                    webSocketFactory = factory,
                    retryStrategy = strategy,
                    trustManagers = trustManagers,
                    onStateChange = onStateChange,
                    handleMessage = handleMessage
                )
            }

            /**
             * Receives the socket and the connection state as functions rather than as fixed
             * values.
             */
            override fun createCommandManager(
                getWebSocket: () -> AsyncWebSocket?,
                isConnected: () -> Boolean
            ): WSCommandProcessor {
                return WSCommandProcessorImpl(
                    webSocketGetter = getWebSocket,
                    isConnected = isConnected
                )
            }
        }
    }
}
