/*
 * Stand-in for the reports API server, which can't be had here: an HTTP server on 127.0.0.1
 * taking what ApiService sends (POST <base path>reports, multipart) and keeping the reports.
 */
package com.fenrilor.sdk.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.buffer
import okio.source

/**
 * Takes requests to <basePath>reports: a wrong Bearer key gives 401, a method other than POST
 * gives 405, and a missing or empty description part gives 400; otherwise the named multipart
 * parts are stored and 201 returns a URL numbered from 1. Port 0 picks a free port, which url
 * shows.
 */
class StubReportsServer(private val apiKey: String, port: Int = 0, basePath: String = "/prod/") : Closeable {

    class Part(val contentType: String?, val bytes: ByteArray) {
        val text get() = bytes.decodeToString()
    }

    /** The parts of each stored report by name: description, metadata, screenshot, logFile. */
    val reports = mutableListOf<Map<String, Part>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url = "http://127.0.0.1:${server.address.port}$basePath"

    init {
        server.createContext("${basePath}reports") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val (code, body) = when {
            exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey" -> 401 to error("Unknown API key")
            exchange.requestMethod != "POST" -> 405 to error("Method not allowed")
            else -> store(readParts(exchange))
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun readParts(exchange: HttpExchange): Map<String, Part> {
        val contentType = exchange.requestHeaders.getFirst("Content-Type").toMediaType()
        val parts = mutableMapOf<String, Part>()
        MultipartReader(exchange.requestBody.source().buffer().asResponseBody(contentType)).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("; name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())
                    ?.groupValues?.get(1) ?: continue
                parts[name] = Part(part.headers["Content-Type"], part.body.readByteArray())
            }
        }
        return parts
    }

    private fun store(parts: Map<String, Part>): Pair<Int, String> {
        if (parts["description"]?.text.isNullOrEmpty()) return 400 to error("Description is required")
        val number = synchronized(reports) { reports += parts; reports.size }
        return 201 to "{\"issueUrls\": [\"http://127.0.0.1:${server.address.port}/reports/$number\"]}"
    }

    private fun error(message: String) = "{\"message\": \"$message\"}"

    override fun close() = server.stop(0)
}
