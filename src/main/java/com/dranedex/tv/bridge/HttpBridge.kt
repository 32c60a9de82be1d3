package com.dranedex.tv.bridge

import android.util.Base64
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * HTTP bridge that runs requests described as JSON and reports the results as events.
 *
 * Owns its own [OkHttpClient], its own session of cookies, and the in-flight
 * requests map. Max 16 in-flight (`QUEUE_FULL` on overflow), max 32 MiB response
 * body, default 15s timeout (1s..120s allowed), charset decoding for `textual`
 * content-types, strict UTF-8 or base64 fallback otherwise, and the
 * caller-supplied request id is rejected as `DUPLICATE_ID` if it collides with an
 * in-flight request.
 *
 * Cookies are kept in an in-memory `CookieJar` for the lifetime of the bridge;
 * there is no on-disk persistence.
 */
class HttpBridge(
    private val emitEvent: (domain: String, type: String, payloadJson: String) -> Unit,
    private val defaultUserAgent: String
) {
    /** In-flight calls keyed by caller id. */
    private val inFlight = ConcurrentHashMap<String, Call>()

    /** Monotonic counter numbering each accepted request. */
    private val sessionCounter = AtomicInteger(0)

    /** In-memory cookie jar — never written to disk. */
    private val cookieJar = InMemoryCookieJar()

    /**
     * Base client used as the [OkHttpClient.newBuilder] source. Per-call timeout
     * is applied via the builder so each request can carry its own `timeout`
     * pushed from the JS side (clamped to 1s..120s).
     */
    private val baseClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .writeTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .callTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
        .retryOnConnectionFailure(true)
        .cookieJar(cookieJar)
        .build()

    /**
     * Validates the incoming request, schedules it on OkHttp, and returns the
     * synchronous receipt JSON (`{accepted:true}` or `{accepted:false,error:...}`).
     */
    fun request(requestJson: String): String {
        val req = try {
            JSONObject(requestJson)
        } catch (_: Exception) {
            return rejected("INVALID_JSON")
        }

        val id = req.optString("id")
        if (id.isEmpty()) return rejected("INVALID_JSON")

        val method = req.optString("method", "GET").uppercase(Locale.ROOT)
        if (method !in ALLOWED_METHODS) return rejected("INVALID_JSON")

        val urlString = req.optString("url")
        val httpUrl = urlString.toHttpUrlOrNull() ?: return rejected("INVALID_URL")
        if (httpUrl.scheme != "http" && httpUrl.scheme != "https") return rejected("INVALID_URL")

        // isNull is true for both a missing key and JSON null. POST and PUT then send an empty
        // body, and DELETE sends none.
        val bodyStr = if (req.isNull("body")) null else req.optString("body")
        // The limit is in UTF-8 bytes, not characters. Example: 600,000 two-byte characters are
        // 1.2 MB and get rejected.
        if (bodyStr != null && bodyStr.toByteArray(Charsets.UTF_8).size > MAX_REQUEST_BODY_BYTES) {
            return rejected("REQUEST_TOO_LARGE")
        }
        if (inFlight.size >= MAX_IN_FLIGHT) return rejected("QUEUE_FULL")

        // Out-of-range values are clamped, not rejected. Example: 500 becomes 1000, and 300000
        // becomes 120000.
        val requestedTimeout = req.optLong("timeoutMs", DEFAULT_TIMEOUT_MS).coerceIn(1_000L, 120_000L)
        val followRedirects = req.optBoolean("followRedirects", true)

        val builder = Request.Builder().url(httpUrl)
        // Caller headers are applied as given, except Accept-Encoding which is
        // ignored. The default User-Agent is used only when none was supplied.
        var sawUserAgent = false
        req.optJSONObject("headers")?.let { h ->
            for (name in h.keys()) {
                // Leaving Accept-Encoding unset lets OkHttp add gzip itself and decompress
                // transparently. A caller-set value would make it hand back the compressed bytes.
                if (name.lowercase(Locale.ROOT) == "accept-encoding") continue
                if (name.lowercase(Locale.ROOT) == "user-agent") {
                    // header() replaces any earlier value, so if the JSON holds several case
                    // variants of a name, the last key iterated wins.
                    builder.header("User-Agent", h.getString(name))
                    sawUserAgent = true
                } else {
                    builder.header(name, h.getString(name))
                }
            }
        }
        if (!sawUserAgent) builder.header("User-Agent", defaultUserAgent)

        val contentTypeHeader = req.optJSONObject("headers")
            ?.keys()
            ?.asSequence()
            ?.firstOrNull { it.equals("content-type", ignoreCase = true) }
            ?.let { req.optJSONObject("headers")!!.getString(it) }
            ?: "application/json; charset=utf-8"
        // An unparsable Content-Type yields null, and the body is then sent without a media type.
        val mediaType = contentTypeHeader.toMediaTypeOrNull()

        when (method) {
            "GET" -> builder.get()
            "HEAD" -> builder.head()
            "POST" -> builder.post((bodyStr ?: "").toRequestBody(mediaType))
            "PUT" -> builder.put((bodyStr ?: "").toRequestBody(mediaType))
            "DELETE" -> if (bodyStr != null) builder.delete(bodyStr.toRequestBody(mediaType)) else builder.delete()
        }

        // newBuilder shares the base client's connection pool, dispatcher and cookie jar; only the
        // timeouts and redirect flags differ per call.
        val client = baseClient.newBuilder()
            .connectTimeout(requestedTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(requestedTimeout, TimeUnit.MILLISECONDS)
            .writeTimeout(requestedTimeout, TimeUnit.MILLISECONDS)
            .callTimeout(requestedTimeout, TimeUnit.MILLISECONDS)
            .followRedirects(followRedirects)
            .followSslRedirects(followRedirects)
            .build()

        val call = try {
            client.newCall(builder.build())
        } catch (_: Exception) {
            return rejected("INVALID_JSON")
        }
        // The id is reserved here, just before enqueue, so that both callbacks always find their
        // own entry to remove. A rejected duplicate's Call is dropped without ever being executed.
        if (inFlight.putIfAbsent(id, call) != null) return rejected("DUPLICATE_ID")

        val sessionNo = sessionCounter.incrementAndGet()
        val start = System.nanoTime()
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: java.io.IOException) {
                // The entry is removed before the event is emitted, so the caller may reuse the id
                // as soon as it sees the result.
                inFlight.remove(id, call)
                val error = mapError(call, e)
                Log.w(TAG, "[$id] $error: ${e.message}")
                emitError(id, error, e.message ?: error)
            }

            override fun onResponse(call: Call, response: Response) {
                inFlight.remove(id, call)
                // use() closes the response on every path, including the early BODY_TOO_LARGE
                // returns.
                response.use { handleResponse(id, it, start, sessionNo) }
            }
        })
        return "{\"accepted\":true}"
    }

    /** Cancels a single in-flight call by caller id; no-op otherwise. */
    fun cancel(id: String) {
        inFlight[id]?.cancel()
    }

    /** Cancels every in-flight call. */
    fun cancelAll() {
        for (call in inFlight.values) call.cancel()
        // Callbacks of the cancelled calls still fire; each removes only its own call, so a new
        // call that reuses a cleared id keeps its entry.
        inFlight.clear()
    }

    private fun handleResponse(id: String, response: Response, start: Long, sessionNo: Int) {
        // Enforce the 32 MiB body limit both via Content-Length header (cheap) and
        // by buffering one byte beyond the limit (catches bodies of unknown size).
        // Either path emits BODY_TOO_LARGE.
        val cl = response.body?.contentLength() ?: -1
        // contentLength() is -1 when the length is unknown, so chunked bodies skip this check and
        // rely on the buffered check below.
        if (cl > MAX_RESPONSE_BYTES) {
            emitError(id, "BODY_TOO_LARGE", "Content-Length $cl > $MAX_RESPONSE_BYTES")
            return
        }
        val bytes = try {
            val body = response.body
            if (body == null) ByteArray(0) else {
                // Buffer up to MAX+1 bytes; if that many are available the body
                // is over the limit.
                val source = body.source()
                // request(n) returns true only if n bytes could be buffered. If it returns false,
                // the source hit end-of-stream, so the buffer already holds the whole body and
                // readByteArray takes all of it. Example: a body of exactly 32 MiB passes, while
                // 32 MiB + 1 is rejected.
                if (source.request(MAX_RESPONSE_BYTES + 1)) {
                    emitError(id, "BODY_TOO_LARGE", "body exceeds $MAX_RESPONSE_BYTES bytes")
                    return
                }
                source.buffer.readByteArray()
            }
        } catch (e: java.io.IOException) {
            // No Call is passed, so a cancel during the body read maps to TIMEOUT or IO, not
            // CANCELED.
            emitError(id, mapError(null, e), e.message ?: "read failed")
            return
        }
        val (bodyText, bodyEncoding) = encodeBody(bytes, response.body?.contentType())

        val headers = JSONObject()
        for (name in response.headers.names()) {
            // Names are lowercased, and repeated headers are joined into one string. Example: two
            // Set-Cookie values become "a=1, b=2".
            headers.put(name.lowercase(Locale.ROOT), response.headers.values(name).joinToString(", "))
        }
        val event = JSONObject()
            .put("id", id)
            .put("status", response.code)
            .put("headers", headers)
            .put("body", bodyText)
            .put("bodyEncoding", bodyEncoding)
        emitEvent("http", "response", event.toString())
    }

    private fun emitError(id: String, error: String, message: String) {
        val event = JSONObject()
            .put("id", id)
            .put("status", 0)
            .put("error", error)
            .put("message", message)
        emitEvent("http", "error", event.toString())
    }

    private fun mapError(call: Call?, e: java.io.IOException): String = when {
        // OkHttp's call timeout cancels the call and surfaces as InterruptedIOException rather
        // than SocketTimeoutException, hence both, tested before the cancel check.
        e is java.net.SocketTimeoutException || e is java.io.InterruptedIOException -> "TIMEOUT"
        // A cancel arrives as another IOException, so it must be tested before IO.
        call?.isCanceled() == true -> "CANCELED"
        e is java.net.UnknownHostException -> "DNS"
        e is java.net.ConnectException -> "CONNECT"
        e is javax.net.ssl.SSLException -> "SSL"
        else -> "IO"
    }

    private fun rejected(error: String): String =
        "{\"accepted\":false,\"error\":\"$error\"}"

    @Suppress("unused")
    private fun redact(url: okhttp3.HttpUrl): String {
        val builder = url.newBuilder()
        if (url.queryParameter("username") != null) builder.setQueryParameter("username", "***")
        if (url.queryParameter("password") != null) builder.setQueryParameter("password", "***")
        return builder.build().toString()
    }

    /**
     * - `textual` content-types are decoded with their declared charset (UTF-8 by default).
     * - Non-textual content that is valid strict UTF-8 is returned as utf8.
     * - Everything else gets base64-encoded with an explicit `bodyEncoding` marker.
     *
     * Returns `(body, bodyEncoding)`.
     */
    private fun encodeBody(bytes: ByteArray, contentType: MediaType?): Pair<String, String> {
        // Empty bodies are always reported as utf8, whatever the content type.
        if (bytes.isEmpty()) return "" to "utf8"
        if (isTextual(contentType)) {
            val charset = contentType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
            return String(bytes, charset) to "utf8"
        }
        // Strict decoding throws on any malformed sequence instead of substituting U+FFFD, so only
        // bytes that round-trip are returned as text.
        val decoded = tryStrictUtf8(bytes)
        if (decoded != null) return decoded to "utf8"
        return Base64.encodeToString(bytes, Base64.NO_WRAP) to "base64"
    }

    private fun isTextual(ct: MediaType?): Boolean {
        if (ct == null) return false
        if (ct.type == "text") return true
        // The mpegurl match covers both application/vnd.apple.mpegurl and application/x-mpegurl
        // playlists.
        return ct.subtype == "json" || ct.subtype.endsWith("+json") ||
            ct.subtype == "xml" || ct.subtype.endsWith("+xml") ||
            ct.subtype == "javascript" ||
            ct.subtype == "x-www-form-urlencoded" ||
            ct.subtype.contains("mpegurl")
    }

    private fun tryStrictUtf8(bytes: ByteArray): String? = try {
        Charsets.UTF_8
            .newDecoder()
            .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
            .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
            .decode(java.nio.ByteBuffer.wrap(bytes))
            .toString()
    } catch (_: Exception) {
        null
    }

    /**
     * Simple per-host in-memory cookie jar. Stores cookies while the bridge
     * instance lives; nothing is persisted.
     */
    private class InMemoryCookieJar : CookieJar {
        private val store = ConcurrentHashMap<String, MutableList<okhttp3.Cookie>>()

        @Synchronized
        override fun saveFromResponse(url: okhttp3.HttpUrl, cookies: List<okhttp3.Cookie>) {
            // Cookies are keyed by request host alone. A new cookie replaces any stored one with
            // the same name, regardless of its path.
            val list = store.getOrPut(url.host) { mutableListOf() }
            for (c in cookies) {
                list.removeAll { it.name == c.name }
                list.add(c)
            }
        }

        @Synchronized
        override fun loadForRequest(url: okhttp3.HttpUrl): List<okhttp3.Cookie> {
            val list = store[url.host] ?: return emptyList()
            val now = System.currentTimeMillis()
            // Expired cookies are pruned only when a request loads them.
            list.removeAll { it.expiresAt <= now }
            return list.filter { it.matches(url) }
        }
    }

    companion object {
        private const val TAG = "HttpBridge"

        /** Hard cap on simultaneous in-flight requests. Beyond this → `QUEUE_FULL`. */
        const val MAX_IN_FLIGHT: Int = 16

        /** Hard cap on the (raw) response body size. */
        const val MAX_RESPONSE_BYTES: Long = 32L * 1024 * 1024

        /** Hard cap on the raw request body size. */
        const val MAX_REQUEST_BODY_BYTES: Int = 1 * 1024 * 1024

        /** Default per-request timeout when `timeoutMs` is not supplied. */
        const val DEFAULT_TIMEOUT_MS: Long = 15_000L

        private val ALLOWED_METHODS = setOf("GET", "POST", "PUT", "DELETE", "HEAD")
    }
}
