/*
 * Performs a blocking HTTP GET and parses the body as one JSON object. A 404 and any other non-200
 * status become errors whose message names the caller's `what`.
 */
package com.obsafen.writer.nat

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * The base URL of an outside API: its real [host], unless the `writer.api` setting (a system
 * property) points every outside API at one server, such as the replacement server on this machine.
 */
fun apiBase(host: String): String = System.getProperty("writer.api") ?: host

/** Fetches [url] and parses the body as JSON. Blocking; call it off the main thread. */
@Throws(IOException::class, JSONException::class)
internal fun getJson(url: String, what: String): JSONObject {
    val conn = URL(url).openConnection() as HttpURLConnection
    // Timeouts are in milliseconds: 8 s to connect and 12 s per read.
    conn.connectTimeout = 8000
    conn.readTimeout = 12000
    // Ask for an uncompressed body.
    conn.setRequestProperty("Accept-Encoding", "identity")
    return try {
        if (conn.responseCode == 404) error("$what has nothing at that reference")
        // `error` throws IllegalStateException, for example "X failed (500)".
        if (conn.responseCode != 200) error("$what failed (${conn.responseCode})")
        JSONObject(conn.inputStream.bufferedReader().readText())
    } finally {
        // Runs after the body is read or after a throw.
        conn.disconnect()
    }
}
