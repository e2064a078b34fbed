// Stand-in for the shop's server, which can't be had here: a small HTTP server on loopback
// (the JDK's com.sun.net.httpserver) that does the work of each endpoint the app calls.
// It is compiled into the test class path only.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class ShopServer(port: Int = 0) : AutoCloseable {

    data class Sms(val id: Long, val phone: String, val message: String)

    /** The last FCM token of each device_key. */
    val tokens = ConcurrentHashMap<String, String>()

    /** Each log line as posted: device_key, message, level, source, channel. */
    val logs = CopyOnWriteArrayList<Map<String, String>>()

    /** The last device status fields that each device_key sent with its pull. */
    val statuses = ConcurrentHashMap<String, Map<String, String>>()

    private val queues = ConcurrentHashMap<String, MutableList<Sms>>()
    private val nextId = AtomicLong(1)

    private val server =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        route("/device/token") { key, form -> tokens[key] = form["fcm_token"] ?: ""; "{\"ok\":true}" }
        route("/device/log") { _, form -> logs.add(form); "{\"ok\":true}" }
        route("/device/pull") { key, form ->
            statuses[key] = form
            val taken = synchronized(queues) { queues.remove(key) ?: mutableListOf() }
            val messages = JSONArray()
            taken.forEach {
                messages.put(JSONObject().put("id", it.id).put("phone", it.phone).put("message", it.message))
            }
            JSONObject().put("messages", messages).toString()
        }
        server.start()
    }

    /** Queues an SMS for a device, as a new shop order does; returns its id. */
    fun queueSms(deviceKey: String, phone: String, message: String): Long {
        val sms = Sms(nextId.getAndIncrement(), phone, message)
        synchronized(queues) { queues.getOrPut(deviceKey) { mutableListOf() }.add(sms) }
        return sms.id
    }

    fun queued(deviceKey: String): List<Sms> = synchronized(queues) { queues[deviceKey]?.toList() ?: emptyList() }

    override fun close() = server.stop(0)

    private fun route(path: String, handle: (String, Map<String, String>) -> String) {
        server.createContext(path) { exchange: HttpExchange ->
            exchange.use {
                val form = parseForm(it.requestBody.readBytes().toString(Charsets.UTF_8))
                val key = form["device_key"]
                val (code, answer) =
                    if (key.isNullOrBlank()) 400 to "{\"error\":\"device_key\"}" else 200 to handle(key, form)
                val bytes = answer.toByteArray(Charsets.UTF_8)
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(code, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
    }

    private fun parseForm(body: String): Map<String, String> =
        body.split('&').filter { it.isNotEmpty() }.associate {
            val pair = it.split('=', limit = 2)
            URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
}
