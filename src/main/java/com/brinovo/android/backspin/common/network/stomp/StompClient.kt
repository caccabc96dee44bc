/*
 * Speaks STOMP over an OkHttp web socket. connect opens the socket and sends CONNECT from onOpen;
 * the server's CONNECTED frame marks the client connected, replays SUBSCRIBE for every registered
 * topic and starts the heart-beat. Received text is parsed into a StompMessage, and each MESSAGE
 * frame goes to the action of the subscription named in its header. Caller threads and the
 * socket's listener thread share the subscriptions map under a lock, and onClose resets all
 * connection state so that connect can run again.
 */
package com.brinovo.android.backspin.common.network.stomp

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

fun interface Action<T> {
    fun call(value: T)
}

class StompHeader(val key: String, val value: String)

class StompMessage(val command: String, val headers: Map<String, String>, val payload: String)

/**
 * In this client, exception is filled only for ERROR events.
 */
class LifecycleEvent(val type: Type, val exception: Throwable? = null) {
    enum class Type { OPENED, CLOSED, ERROR }
}

/**
 * Where and through which client the web socket is opened.
 */
class OkHttpConnectionProvider(val url: String, val client: OkHttpClient)

class StompSubscription internal constructor(private val client: StompClient, internal val id: String,
                                             internal val destination: String, internal val action: Action<StompMessage>) {
    fun dispose() = client.unsubscribe(this)
}

/**
 * A small STOMP 1.2 client over an OkHttp web socket: CONNECT with the given headers and heart-beat,
 * SUBSCRIBE per topic (also for topics added before the server answered CONNECTED), MESSAGE frames
 * handed to their topic's action, and a heart-beat newline sent while connected.
 */
class StompClient(private val provider: OkHttpConnectionProvider, private val heartBeatMillis: Long) {

    /**
     * Volatile because the listener thread writes these flags while caller threads read them.
     */
    @Volatile
    var isConnected = false
        private set

    @Volatile
    var isConnecting = false
        private set

    private var webSocket: WebSocket? = null
    private var lifecycleListener: Action<LifecycleEvent>? = null
    private var heartBeat: ScheduledExecutorService? = null
    /**
     * Insertion-ordered, so CONNECTED replays the subscriptions in the order their topics were
     * added.
     */
    private val subscriptions = LinkedHashMap<String, StompSubscription>()
    private val ids = AtomicInteger()

    fun setLifecycleListener(listener: Action<LifecycleEvent>?) {
        lifecycleListener = listener
    }

    fun connect(headers: List<StompHeader>) {
        // While a socket is opening or open, a new call is ignored, along with its headers.
        if (isConnected || isConnecting) return
        isConnecting = true
        val request = Request.Builder().url(provider.url).build()
        webSocket = provider.client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A heartBeatMillis of 10000 gives heart-beat:10000,10000; the caller's headers
                // follow these two fixed ones.
                val connectHeaders = listOf(StompHeader("accept-version", "1.1,1.2"),
                    StompHeader("heart-beat", "$heartBeatMillis,$heartBeatMillis")) + headers
                webSocket.send(frame("CONNECT", connectHeaders, ""))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                onFrame(text)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Callbacks from a socket that disconnect has already dropped fail this check, so
                // CLOSED is not sent twice.
                if (webSocket === this@StompClient.webSocket) onClose(null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket === this@StompClient.webSocket) onClose(t)
            }
        })
    }

    fun disconnect() {
        val socket = webSocket ?: return
        // DISCONNECT goes out only after CONNECTED has arrived; 1000 is the normal web-socket
        // close code.
        if (isConnected) socket.send(frame("DISCONNECT", emptyList(), ""))
        socket.close(1000, null)
        onClose(null)
    }

    fun topic(destination: String, action: Action<StompMessage>): StompSubscription {
        val subscription = StompSubscription(this, ids.incrementAndGet().toString(), destination, action)
        // Stored before the connected check, so a CONNECTED handled later subscribes this topic
        // too.
        synchronized(subscriptions) { subscriptions[subscription.id] = subscription }
        if (isConnected) subscribe(subscription)
        return subscription
    }

    internal fun unsubscribe(subscription: StompSubscription) {
        synchronized(subscriptions) { subscriptions.remove(subscription.id) }
        // Later MESSAGE frames carrying this id find no entry and are dropped.
        if (isConnected) webSocket?.send(frame("UNSUBSCRIBE", listOf(StompHeader("id", subscription.id)), ""))
    }

    private fun subscribe(subscription: StompSubscription) {
        webSocket?.send(frame("SUBSCRIBE", listOf(StompHeader("id", subscription.id),
            StompHeader("destination", subscription.destination)), ""))
    }

    private fun onFrame(text: String) {
        if (text.isBlank()) return // a heart-beat
        val message = parse(text)
        // Other commands, such as RECEIPT, are ignored. An ERROR frame becomes an exception whose
        // message is the frame's message header or, without one, its body.
        when (message.command) {
            "CONNECTED" -> {
                isConnecting = false
                isConnected = true
                // The values are copied under the lock and sent outside it, so topic calls on
                // other threads are not held up by socket sends.
                synchronized(subscriptions) { subscriptions.values.toList() }.forEach { subscribe(it) }
                startHeartBeat()
                lifecycleListener?.call(LifecycleEvent(LifecycleEvent.Type.OPENED))
            }
            "MESSAGE" -> {
                // A frame without a subscription header looks up null and is dropped, just like a
                // frame for an unknown id.
                val subscription = synchronized(subscriptions) { subscriptions[message.headers["subscription"]] }
                subscription?.action?.call(message)
            }
            "ERROR" -> lifecycleListener?.call(LifecycleEvent(LifecycleEvent.Type.ERROR,
                Exception(message.headers["message"] ?: message.payload)))
        }
    }

    private fun onClose(error: Throwable?) {
        // A repeated onClose finds both flags already cleared and sends no events.
        val wasOpen = isConnected || isConnecting
        isConnected = false
        isConnecting = false
        webSocket = null
        heartBeat?.shutdownNow()
        heartBeat = null
        if (!wasOpen) return
        if (error != null) lifecycleListener?.call(LifecycleEvent(LifecycleEvent.Type.ERROR, error))
        lifecycleListener?.call(LifecycleEvent(LifecycleEvent.Type.CLOSED))
    }

    private fun startHeartBeat() {
        // An interval of zero or less turns the client heart-beat off.
        if (heartBeatMillis <= 0) return
        heartBeat = Executors.newSingleThreadScheduledExecutor().also {
            // The first newline goes out after one interval, then one per interval until onClose
            // shuts the executor down.
            it.scheduleAtFixedRate({ webSocket?.send("\n") }, heartBeatMillis, heartBeatMillis, TimeUnit.MILLISECONDS)
        }
    }

    companion object {
        /**
         * For example, frame("UNSUBSCRIBE", [id:3], "") gives the line UNSUBSCRIBE, the line id:3,
         * a blank line and then a NUL with no body; keys and values are written without escaping.
         */
        internal fun frame(command: String, headers: List<StompHeader>, body: String): String {
            val sb = StringBuilder(command).append('\n')
            headers.forEach { sb.append(it.key).append(':').append(it.value).append('\n') }
            return sb.append('\n').append(body).append('\u0000').toString()
        }

        internal fun parse(text: String): StompMessage {
            // Leading newlines, which are heart-beats sent ahead of a frame, are dropped, and
            // everything from the first NUL onward is cut off.
            val frame = text.trimStart('\n', '\r').substringBefore('\u0000')
            val head = frame.substringBefore("\n\n")
            val body = if (frame.contains("\n\n")) frame.substringAfter("\n\n") else ""
            val lines = head.split('\n').map { it.trimEnd('\r') }
            val headers = LinkedHashMap<String, String>()
            // A header's value starts after its first colon, so "destination:/a:b" gives "/a:b".
            // Lines without a colon are skipped, and putIfAbsent keeps the first of any repeated
            // header.
            lines.drop(1).filter { it.contains(':') }.forEach {
                headers.putIfAbsent(it.substringBefore(':'), it.substringAfter(':'))
            }
            return StompMessage(lines[0], headers, body)
        }
    }
}
