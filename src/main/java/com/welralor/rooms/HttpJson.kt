/*
 * Runs one blocking HttpURLConnection exchange on the IO dispatcher, sending the body as UTF-8
 * bytes when one is given, and returns the status together with the text of the response or error
 * stream.
 */
package com.welralor.rooms

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/** A status and the body text, "" when there is none. */
internal data class HttpResult(val status: Int, val body: String)

/** One HTTP exchange, off the caller's thread; HttpURLConnection cannot send PATCH. */
internal suspend fun httpJson(method: String, url: String, headers: Map<String, String>, body: String?): HttpResult =
    withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.encodeToByteArray()) }
            }
            val status = conn.responseCode
            // Statuses of 400 and up are read from errorStream, which can be null when the server
            // sent no body; that case yields "".
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            HttpResult(status, stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            conn.disconnect()
        }
    }
