package tv.belsario.utils.Async.websocket.core

import java.net.URI

import javax.net.ssl.TrustManager

/**
 * Factory for creating AsyncWebSocket instances
 */
open class WebSocketFactory {
    /**
     * Creates a new WebSocket instance
     *
     * @param uri The URI to connect to
     * @param trustManagers Optional custom trust managers for SSL connections
     * @param listener Listener to receive connection events
     * @return A new AsyncWebSocket instance
     */
    open fun createWebSocket(
        uri: URI,
        listener: AsyncWebSocket.Listener,
        trustManagers: Array<TrustManager>?
    ): AsyncWebSocket {
        // Trust managers are applied only for wss, so for ws URIs the argument is ignored.
        val webSocket = AsyncWebSocket(uri, listener, null)

        // Check if this is a secure connection (wss:)
        if (isSecureConnection(uri)) {
            webSocket.setTrustManagers(trustManagers)
        }

        return webSocket
    }

    /**
     * Determines if the URI uses a secure protocol (wss:)
     *
     * @param uri URI to check
     * @return true if the URI uses wss: protocol, false otherwise
     */
    private fun isSecureConnection(uri: URI): Boolean {
        val scheme = uri.scheme
        // The comparison ignores case, so "WSS" also counts as secure; a URI without a scheme
        // counts as not secure.
        return scheme != null && scheme.equals("wss", ignoreCase = true)
    }
}
