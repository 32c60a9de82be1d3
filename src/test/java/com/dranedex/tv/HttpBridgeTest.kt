/*
 * Tests the bridge's HTTP call against a MockWebServer whose dispatcher picks a canned reply by
 * request path. Each call returns a receipt at once, and its outcome arrives later as an "http"
 * event carrying the same id, read back through the scripts the WebView evaluated. `send` posts a
 * request, `result` runs the main looper until that id's event shows up, and `response` does both
 * and requires a "response" event. Tests also read requests from the server with takeRequest in
 * arrival order, so the number of takeRequest calls must match the requests already made.
 */
package com.dranedex.tv

import android.webkit.WebSettings
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import okio.GzipSink
import okio.buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpBridgeTest {
    /**
     * "/hang" never answers and holds requests open for the timeout, cancel and queue tests.
     * "/huge" declares 40,000,000 bytes in Content-Length but sends one. Any other path echoes
     * method and body: a POST of {"a":1} answers POST:{"a":1}.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/hang" -> MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
                "/slow" -> MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS)
                "/gzip" -> MockResponse().addHeader("Content-Encoding", "gzip")
                    .setBody(Buffer().also { b -> GzipSink(b).buffer().use { it.writeUtf8("zipped") } })
                "/latin1" -> MockResponse().addHeader("Content-Type", "text/plain; charset=ISO-8859-1")
                    .setBody(Buffer().write(byteArrayOf(0x63, 0xE9.toByte())))
                "/octets" -> MockResponse().addHeader("Content-Type", "application/octet-stream").setBody("ok ✓")
                "/binary" -> MockResponse().setBody(Buffer().write(byteArrayOf(0, 0xFF.toByte(), 0xFE.toByte())))
                "/huge" -> MockResponse().setBody("x").setHeader("Content-Length", 40_000_000)
                "/redirect" -> MockResponse().setResponseCode(302).addHeader("Location", "/echo")
                "/cookie" -> MockResponse().addHeader("Set-Cookie", "session=abc")
                else -> MockResponse().addHeader("X-Reply", "Yes").addHeader("Content-Type", "text/plain")
                    .setBody(request.method + ":" + request.body.readUtf8())
            }
        }
    }
    private val shell = Shell()

    @After
    fun close() = server.shutdown()

    /**
     * The request JSON is built by string interpolation, so `extra` must start with a comma,
     * because it is spliced in after the url field.
     */
    private fun send(id: String, path: String, extra: String = ""): String =
        shell.bridge.httpRequest("""{"id":"$id","url":"${server.url(path)}"$extra}""")

    private fun result(id: String): Pair<String, JSONObject> {
        // idleUntil fails the test if the event never comes, and `single` below fails if two
        // events share the id.
        shell.idleUntil { shell.events("http").any { it.second.getString("id") == id } }
        return shell.events("http").single { it.second.getString("id") == id }
    }

    private fun response(id: String, path: String, extra: String = ""): JSONObject {
        // The receipt is compared as exact text, so any extra field in an accepted receipt fails
        // here.
        assertEquals("""{"accepted":true}""", send(id, path, extra))
        return result(id).also { assertEquals("response", it.first) }.second
    }

    @Test
    fun requestsReachTheServerAndAnswersComeBackAsEvents() {
        val post = response("p", "/echo", ""","method":"POST","body":"{\"a\":1}","headers":{"X-Token":"t","Content-Type":"application/x-test"}""")
        assertEquals(200, post.getInt("status"))
        assertEquals("POST:{\"a\":1}", post.getString("body"))
        assertEquals("utf8", post.getString("bodyEncoding"))
        // Response header names come back lowercased: X-Reply is read as x-reply.
        assertEquals("Yes", post.getJSONObject("headers").getString("x-reply"))
        server.takeRequest().run {
            assertEquals("t", getHeader("X-Token"))
            // The server sees the page's Content-Type with "; charset=utf-8" appended.
            assertEquals("application/x-test; charset=utf-8", getHeader("Content-Type"))
        }
        // Methods are accepted in lower case. HEAD comes back with an empty body, and the others
        // echo "METHOD:" because they send no body.
        for (method in listOf("GET", "PUT", "DELETE", "HEAD")) {
            val body = response(method, "/echo", ""","method":"${method.lowercase()}"""").getString("body")
            assertEquals(method, server.takeRequest().method)
            assertEquals(if (method == "HEAD") "" else "$method:", body)
        }
    }

    @Test
    fun userAgentAndAcceptEncodingHeaders() {
        response("1", "/echo")
        assertEquals(WebSettings.getDefaultUserAgent(shell.activity), server.takeRequest().getHeader("User-Agent"))
        response("2", "/echo", ""","headers":{"user-agent":"Page/1"}""")
        assertEquals("Page/1", server.takeRequest().getHeader("User-Agent"))
        // The page's "br" is not what the server sees; it sees gzip, and the gzipped reply arrives
        // already decompressed as text.
        assertEquals("zipped", response("3", "/gzip", ""","headers":{"Accept-Encoding":"br"}""").getString("body"))
        assertEquals("gzip", server.takeRequest().getHeader("Accept-Encoding"))
    }

    @Test
    fun bodiesAreTextWhereTheyCanBeAndBase64Otherwise() {
        // The path doubles as the request id, so each call here uses a distinct id.
        fun body(path: String) = response(path, path).let { it.getString("body") to it.getString("bodyEncoding") }
        // The declared ISO-8859-1 charset is used to decode the body. An octet-stream body that is
        // valid UTF-8 still comes back as text, bytes that are not valid UTF-8 come back as
        // base64, and an empty body is "" as utf8.
        assertEquals("cé" to "utf8", body("/latin1"))
        assertEquals("ok ✓" to "utf8", body("/octets"))
        assertEquals(Base64.getEncoder().encodeToString(byteArrayOf(0, -1, -2)) to "base64", body("/binary"))
        assertEquals("" to "utf8", body("/cookie"))
    }

    @Test
    fun receiptsRefuseBadRequests() {
        fun error(receipt: String) = JSONObject(receipt).also { assertEquals(false, it.getBoolean("accepted")) }.getString("error")
        assertEquals("INVALID_JSON", error(shell.bridge.httpRequest("not json")))
        // A request without an id and a PATCH method are both reported as INVALID_JSON, not as
        // separate codes.
        assertEquals("INVALID_JSON", error(shell.bridge.httpRequest("""{"url":"${server.url("/")}"}""")))
        assertEquals("INVALID_JSON", error(send("m", "/", ""","method":"PATCH"""")))
        assertEquals("INVALID_URL", error(shell.bridge.httpRequest("""{"id":"u","url":"ftp://host/file"}""")))
        assertEquals("INVALID_URL", error(shell.bridge.httpRequest("""{"id":"u","url":"::nope"}""")))
        // 600,000 "é" characters are 1,200,000 bytes as UTF-8, and the receipt refuses them.
        assertEquals("REQUEST_TOO_LARGE", error(send("b", "/", ""","method":"POST","body":"${"é".repeat(600_000)}"""")))
        // h1 never gets an answer, so it stays outstanding and its id cannot be reused.
        send("h1", "/hang")
        assertEquals("DUPLICATE_ID", error(send("h1", "/echo")))
        // With h1 to h16 all hanging, the 17th request is refused. Cancelling all 16 afterwards
        // leaves nothing in flight.
        for (i in 2..16) send("h$i", "/hang")
        assertEquals("QUEUE_FULL", error(send("h17", "/hang")))
        for (i in 1..16) shell.bridge.httpCancel("h$i")
    }

    @Test
    fun failuresArriveAsErrorEvents() {
        fun error(id: String) = result(id).also { assertEquals("error", it.first) }.second.getString("error")
        // 10 ms is clamped to 1 s: a 300 ms reply still comes, a silent server times out.
        assertEquals(200, response("s", "/slow", ""","timeoutMs":10""").getInt("status"))
        send("t", "/hang", ""","timeoutMs":10""")
        assertEquals("TIMEOUT", error("t"))
        send("c", "/hang")
        // The three requests are s, t and c. Waiting until the server has seen c means the cancel
        // hits a request already in flight.
        shell.idleUntil { server.requestCount == 3 }
        shell.bridge.httpCancel("c")
        assertEquals("CANCELED", error("c"))
        // BODY_TOO_LARGE follows from the declared Content-Length alone, since only one byte is
        // sent.
        send("big", "/huge")
        assertEquals("BODY_TOO_LARGE", error("big"))
        // Starting and then shutting down a server yields a URL with nothing listening on it, so
        // connecting fails with CONNECT.
        val closed = MockWebServer().apply { start(); shutdown() }
        shell.bridge.httpRequest("""{"id":"x","url":"${closed.url("/")}"}""")
        assertEquals("CONNECT", error("x"))
    }

    @Test
    fun redirectsAndCookies() {
        assertEquals("GET:", response("r", "/redirect").getString("body"))
        assertEquals(302, response("n", "/redirect", ""","followRedirects":false""").getInt("status"))
        response("c", "/cookie")
        // The three requests are r's /redirect and /echo and n's /redirect. The next one is
        // /cookie, sent before any cookie was stored, and the later /echo shows the cookie kept
        // across bridge calls.
        repeat(3) { server.takeRequest() }
        assertNull(server.takeRequest().getHeader("Cookie"))
        response("d", "/echo")
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"))
    }
}
