/*
 * Wraps a Java-WebSocket client so that a single connection forwards its events to a Listener.
 * connect() builds the client with the given headers, gives it a TLS socket factory when the URI
 * is wss, stores it and starts the handshake. setTrustManagers only takes effect if it is called
 * before connect, and send and disconnect do nothing until connect has stored a client. The
 * client's callbacks share two flags: opened decides whether the end is a disconnect or an error,
 * and ended lets only one callback report that end.
 */
package tv.belsario.utils.Async.websocket.core

import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

import tv.belsario.utils.BelsarioError
import tv.belsario.utils.Logger

/**
 * WebSocket client for one connection, on top of Java-WebSocket. Each socket reports exactly one
 * end: onDisconnect once it had connected, onError when it never did.
 */
class AsyncWebSocket(
    private val uri: URI,
    private val listener: Listener,
    private val headers: Map<String, String>?
) {

    /**
     * Receives the socket's events on the socket's own thread.
     */
    interface Listener {
        fun onConnect()
        fun onMessage(message: String)
        fun onMessage(data: ByteArray)
        fun onDisconnect(code: Int, reason: String?)
        fun onError(error: BelsarioError)
    }

    companion object {
        private const val LOG_TAG = "AsyncWebSocket"
    }

    /**
     * Read only inside connect, so changing it later does not affect a client that has already
     * started.
     */
    private var trustManagers: Array<TrustManager>? = null
    private var client: WebSocketClient? = null
    /**
     * Set when the handshake completes; from then on the end is reported as onDisconnect.
     */
    private val opened = AtomicBoolean(false)
    /**
     * Claimed with compareAndSet by whichever of onClose and onError reports the end first; the
     * other then stays silent.
     */
    private val ended = AtomicBoolean(false)

    /**
     * Used for a wss URI; null keeps the platform's default trust.
     */
    fun setTrustManagers(trustManagers: Array<TrustManager>?) {
        this.trustManagers = trustManagers
    }

    fun connect() {
        Logger.d(LOG_TAG, "Connecting to $uri")
        val webSocketClient = object : WebSocketClient(uri, headers) {
            override fun onOpen(handshakedata: ServerHandshake?) {
                // The flag is set before the listener hears onConnect, so any close after this
                // point counts as a disconnect.
                opened.set(true)
                listener.onConnect()
            }

            override fun onMessage(message: String) {
                listener.onMessage(message)
            }

            override fun onMessage(bytes: ByteBuffer) {
                // Copies only the bytes from the buffer's position to its limit, e.g. 5 remaining
                // bytes give a 5-byte array; get advances the position.
                val data = ByteArray(bytes.remaining())
                bytes.get(data)
                listener.onMessage(data)
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                Logger.d(LOG_TAG, "Closed $uri, code: $code, reason: $reason, remote: $remote")
                // Returns when onError has already reported a failed connect, so a close that
                // follows it adds nothing.
                if (!ended.compareAndSet(false, true)) {
                    return
                }
                // A close that comes before any open, such as a refused handshake, becomes an
                // error, with "Connection closed" when there is no reason.
                if (opened.get()) {
                    listener.onDisconnect(code, reason)
                } else {
                    listener.onError(BelsarioError.newError(BelsarioError.WEB_SOCKET_ERROR, reason ?: "Connection closed"))
                }
            }

            override fun onError(ex: Exception) {
                Logger.w(LOG_TAG, "Error on $uri: ${ex.message}")
                // Once connected, the close that follows an error reports the end.
                if (!opened.get() && ended.compareAndSet(false, true)) {
                    // An exception can have a null message; toString still gives at least its
                    // class name.
                    listener.onError(BelsarioError.newError(BelsarioError.WEB_SOCKET_ERROR, ex.message ?: ex.toString()))
                }
            }
        }
        if (uri.scheme.equals("wss", ignoreCase = true)) {
            val sslContext = SSLContext.getInstance("TLS")
            // Passing no key managers means no client certificate is offered, and the null random
            // source selects the default one.
            sslContext.init(null, trustManagers, null)
            webSocketClient.setSocketFactory(sslContext.socketFactory)
        }
        // Stored before the connect starts, so disconnect or send called during the handshake
        // reach this client.
        client = webSocketClient
        // Returns at once; the handshake runs on the client's own thread, and its results arrive
        // through the callbacks above.
        webSocketClient.connect()
    }

    fun disconnect() {
        Logger.d(LOG_TAG, "Disconnecting from $uri")
        // Closing an open client leads to onClose, which reports onDisconnect to the listener.
        client?.close()
    }

    fun send(message: String) {
        client?.send(message)
    }
}
