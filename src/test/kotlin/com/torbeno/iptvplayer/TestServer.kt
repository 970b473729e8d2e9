package com.torbeno.iptvplayer

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Serves fixed bodies by path on 127.0.0.1; unknown paths answer 404. Counts hits per path and
 * calls [onHit] with the path before answering.
 */
class TestServer : AutoCloseable {
    val routes = mutableMapOf<String, ByteArray>()
    val hits = mutableMapOf<String, Int>()
    var onHit: (String) -> Unit = {}
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            synchronized(hits) { hits[path] = (hits[path] ?: 0) + 1 }
            onHit(path)
            val body = routes[path]
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> body?.let(out::write) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    operator fun set(path: String, body: String) { routes[path] = body.toByteArray() }

    override fun close() = server.stop(0)
}
