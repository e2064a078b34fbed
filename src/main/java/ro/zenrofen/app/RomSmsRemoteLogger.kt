package ro.zenrofen.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.concurrent.thread

object RomSmsRemoteLogger {

    /**
     * Sends one log line to {api_url}/device/log on a background thread. Nothing is sent while
     * api_url or device_key is blank, and no failure reaches the caller.
     */
    fun remoteOnly(
        context: Context,
        message: String,
        level: String,
        source: String,
        channel: String
    ) {
        try {
            thread {
                try {
                    val prefs = context.getSharedPreferences("", Context.MODE_PRIVATE)

                    val apiUrl = prefs.getString("api_url", "") ?: ""
                    val deviceKey = prefs.getString("device_key", "") ?: ""

                    if (apiUrl.isBlank() || deviceKey.isBlank()) {
                        return@thread
                    }

                    val postData =
                        "device_key=${enc(deviceKey)}&message=${enc(message)}&level=${enc(level)}" +
                            "&source=${enc(source)}&channel=${enc(channel)}"

                    val conn = post("$apiUrl/device/log", postData)
                    try {
                        conn.responseCode
                    } finally {
                        conn.disconnect()
                    }
                } catch (_: Exception) {
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Opens a form-encoded POST to url and writes postData; the caller reads the answer.
     */
    fun post(url: String, postData: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection

        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty(
            "Content-Type",
            "application/x-www-form-urlencoded"
        )
        conn.connectTimeout = 15000
        conn.readTimeout = 15000

        try {
            conn.outputStream.use {
                it.write(postData.toByteArray(StandardCharsets.UTF_8))
            }
        } catch (e: Exception) {
            conn.disconnect()
            throw e
        }

        return conn
    }

    private fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8")
}
