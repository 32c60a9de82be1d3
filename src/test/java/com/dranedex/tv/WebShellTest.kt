/*
 * Exercises MainActivity's WebView shell by calling AppWebViewClient's callbacks directly with
 * hand-built WebResourceRequest objects, by calling the bridge's device, window and lease methods,
 * and by stepping the activity through ActivityController. Bridge calls that act on the window
 * take effect only when the main looper runs, so tests check state before and after shell.idle().
 * Some tests first change process-wide state, such as the Android ID in Settings.Secure or the
 * package's signing info, and only then build a Shell, so the activity reads it at start.
 */
package com.dranedex.tv

import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import com.dranedex.tv.bridge.DeviceIdentity
import com.dranedex.tv.web.AppWebViewClient
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebShellTest {

    /**
     * Only the URL and the main-frame flag vary between these requests; everything else is a fixed
     * GET without headers.
     */
    private fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun client(shell: Shell) = shadowOf(shell.webView).webViewClient as AppWebViewClient

    @Test
    fun servesTheBundledWebAppFromAssets() {
        val shell = Shell()
        val client = client(shell)
        val app = "https://${AppWebViewClient.APP_HOST}"
        val index = String(client.shouldInterceptRequest(shell.webView, request("$app/index.html"))!!.data.readBytes())
        assertTrue(index.contains("Dranedex TV"))
        // Unknown main-frame paths are answered with index.html, so the page's own routes load the
        // app.
        for (route in listOf("$app/player/42", "$app/settings")) {
            assertEquals(index, String(client.shouldInterceptRequest(shell.webView, request(route, true))!!.data.readBytes()))
        }
        // A missing subresource gets a 404, and so does a path climbing out of www with "..",
        // instead of being resolved.
        assertEquals(404, client.shouldInterceptRequest(shell.webView, request("$app/missing.js"))!!.statusCode)
        assertEquals(404, client.shouldInterceptRequest(shell.webView, request("$app/www/../index.html"))!!.statusCode)
        // Other hosts are not intercepted: null lets the WebView load them itself.
        assertNull(client.shouldInterceptRequest(shell.webView, request("https://example.org/index.html")))
        // The HTTPS page loads no plain-HTTP subresource, which could run with the bridge attached.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, shell.webView.settings.mixedContentMode)
    }

    @Test
    @Suppress("DEPRECATION")
    fun navigationIsPinnedToTheAppHost() {
        val shell = Shell()
        val client = client(shell)
        // Both the request overload and the deprecated String overload let the app URL load
        // (false) and take over any other host (true).
        assertFalse(client.shouldOverrideUrlLoading(shell.webView, request(AppWebViewClient.APP_URL)))
        assertTrue(client.shouldOverrideUrlLoading(shell.webView, request("https://example.org/")))
        assertFalse(client.shouldOverrideUrlLoading(shell.webView, AppWebViewClient.APP_URL))
        assertTrue(client.shouldOverrideUrlLoading(shell.webView, "https://example.org/"))
    }

    @Test
    fun pageStartEvaluatesTheEventBootstrap() {
        val shell = Shell()
        client(shell).onPageStarted(shell.webView, AppWebViewClient.APP_URL, null)
        // The bootstrap defines window.__ativeAndroidEvent, which every event script Shell.events
        // parses calls.
        assertTrue(shell.scripts.last().contains("window.__ativeAndroidEvent = f"))
    }

    @Test
    fun rendererLossRecreatesTheActivityUpToThreeTimesAMinute() {
        val shell = Shell()
        // A renderer loss reported as a crash, used for every call below.
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Each of the first three losses destroys the activity and a new one takes its place, so
        // the WebView is looked up again each time.
        repeat(3) {
            val activity = shell.activity
            val webView = findWebView(activity.window.decorView)
            assertTrue(shadowOf(webView).webViewClient.onRenderProcessGone(webView, gone))
            shell.idleUntil { activity.isDestroyed }
            assertNotEquals(activity, shell.activity)
        }
        val activity = shell.activity
        val webView = findWebView(activity.window.decorView)
        // The fourth loss comes within the same minute of looper time. It is still handled, but
        // the activity is not destroyed.
        assertTrue(shadowOf(webView).webViewClient.onRenderProcessGone(webView, gone))
        shell.idle()
        assertFalse(activity.isDestroyed)
    }

    @Test
    fun mappedRemoteKeysReachThePageAsKeyboardEvents() {
        val shell = Shell()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            // Play is consumed on both down and up, and reaches the page as a KeyboardEvent with
            // key MediaPlay and keyCode 415.
            assertTrue(shell.activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY)))
        }
        assertEquals(listOf("keydown", "keyup").map {
            "window.dispatchEvent(new KeyboardEvent('$it',{key:'MediaPlay',code:'MediaPlay',keyCode:415,which:415,bubbles:true}));"
        }, shell.scripts.takeLast(2))
        // Back is mapped to Escape with keyCode 27.
        assertTrue(shell.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(shell.scripts.last().contains("key:'Escape',code:'Escape',keyCode:27"))
        val count = shell.scripts.size
        // DPAD_CENTER adds no script.
        shell.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(count, shell.scripts.size)
    }

    @Test
    fun deviceIdIsUuidV5OfTheAndroidId() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // The ID must be set before the Shell is built. androidId comes back exactly as set, while
        // the hash input in the comment below is its lowercase form.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "ABCDEF0123456789")
        val info = JSONObject(Shell().bridge.getDeviceInfo())
        // uuid.uuid5(UUID("b5a4e2d8-7c3f-4a91-b6e0-4f8c2d9a1e57"), "abcdef0123456789") in Python
        assertEquals("f3f57ef8-2bb7-5b07-96a7-83614e64cc8e", info.getString("deviceId"))
        assertEquals("ABCDEF0123456789", info.getString("androidId"))
    }

    @Test
    fun missingOrBrokenAndroidIdGivesAPersistedFallback() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // The constant here gets a fallback id, not a uuid5 of the constant.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val shell = Shell()
        val id = JSONObject(shell.bridge.getDeviceInfo()).getString("deviceId")
        // not uuid5 of the broken constant itself
        assertNotEquals("774520f8-9464-554b-b13f-87cdf204ec6d", id)
        // With no Android ID at all, resolveDeviceId returns the same fallback, so the fallback is
        // stored and reused rather than made again.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, null)
        assertEquals(id, DeviceIdentity.resolveDeviceId(shell.activity))
        val version = JSONObject(shell.bridge.getVersionInfo())
        assertEquals("1.0.49", version.getString("appVersion"))
        assertEquals(50, version.getInt("versionCode"))
        assertEquals(1, version.getInt("bridgeVersion"))
        assertEquals("com.dranedex.tv", version.getString("applicationId"))
        assertEquals(1, shell.bridge.getBridgeVersion())
    }

    @Test
    fun exitAndKeepAwakeActOnTheWindowAndTask() {
        val shell = Shell()
        val flags = { shell.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        // setKeepAwake is posted to the main looper, so the flag is still unset until idle runs.
        // exitApp below works the same way.
        shell.bridge.setKeepAwake(true)
        assertEquals(0, flags())
        shell.idle()
        assertNotEquals(0, flags())
        shell.bridge.setKeepAwake(false)
        shell.idle()
        assertEquals(0, flags())
        shell.bridge.exitApp()
        assertFalse(shell.activity.isFinishing)
        shell.idle()
        assertTrue(shell.activity.isFinishing)
    }

    @Test
    fun leaseVerdicts() {
        val bridge = Shell().bridge
        fun reason(json: String?) = JSONObject(json!!).getString("reason")
        // Before any verification the state is "none". A null or blank token is "absent", two
        // parts are "malformed", and a four-character signature decoding to three bytes is
        // "sig_len".
        assertEquals("none", reason(bridge.leaseState()))
        assertEquals("absent", reason(bridge.verifyLease(null, "")))
        assertEquals("absent", reason(bridge.verifyLease("  ", "")))
        assertEquals("malformed", reason(bridge.verifyLease("a.b", "")))
        assertEquals("sig_len", reason(bridge.verifyLease("a.b.AAAA", "")))
        // A one-character signature fails to decode, and the reason names the exception's class.
        assertEquals("exc:IllegalArgumentException", reason(bridge.verifyLease("a.b.A", "")))

        val b64 = Base64.getUrlEncoder().withoutPadding()
        // A P-256 key with P1363 output gives the raw signature form that ES256 tokens carry. The
        // token expires an hour from now and its mac matches the "aa" passed in.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val exp = System.currentTimeMillis() / 1000 + 3600
        val signingInput = b64.encodeToString("""{"alg":"ES256"}""".toByteArray()) + "." +
            b64.encodeToString("""{"active":true,"exp":$exp,"mac":"aa"}""".toByteArray())
        val sig = Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initSign(keys.private); update(signingInput.toByteArray()); sign()
        }
        // Signed with this freshly generated key, the token is rejected as bad_sig, and leaseState
        // afterwards returns that same verdict.
        val verdict = JSONObject(bridge.verifyLease(signingInput + "." + b64.encodeToString(sig), "aa")!!)
        assertEquals("bad_sig", verdict.getString("reason"))
        assertFalse(verdict.getBoolean("valid"))
        assertEquals(verdict.toString(), JSONObject(bridge.leaseState()!!).toString())
    }

    @Test
    fun integrityVerdictIsLoggedAndNeverBlocksTheStart() {
        Shell()
        // The default test package has no signatures, so the gate logs ok=true with NO_SIGNATURES.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg.startsWith("IntegrityGate ok=true reason=NO_SIGNATURES") })

        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val info = pm.getInternalMutablePackageInfo("com.dranedex.tv")
        // Giving the package a signature of bytes 1, 2, 3 makes the next start log SIG_MISMATCH,
        // yet the app URL still loads.
        info.signingInfo = android.content.pm.SigningInfo().also {
            shadowOf(it).setSignatures(arrayOf(android.content.pm.Signature(byteArrayOf(1, 2, 3))))
        }
        val shell = Shell()
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg.startsWith("IntegrityGate ok=false reason=SIG_MISMATCH") })
        assertEquals(AppWebViewClient.APP_URL, shadowOf(shell.webView).lastLoadedUrl)
    }

    @Test
    fun resumeRefocusesAndDestroyStopsPlayerHttpAndWebView() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
            val shell = Shell()
            // Moving focus to another view while paused shows that resume gives focus back to the
            // WebView.
            shell.controller.pause()
            val other = View(shell.activity).apply { isFocusable = true }
            (shell.webView.parent as ViewGroup).addView(other)
            assertTrue(other.requestFocus() && !shell.webView.hasFocus())
            shell.controller.resume()
            assertTrue(shell.webView.hasFocus())

            shell.bridge.playerOpen("""{"sessionId":1,"url":"${server.url("/a.wav")}"}""")
            assertEquals("""{"accepted":true}""", shell.bridge.httpRequest("""{"id":"r1","url":"${server.url("/slow")}"}"""))
            shell.idleUntil { server.requestCount > 0 }
            // Counts live ExoPlayer playback threads. Destroying the activity ends exactly one of
            // them, the one playerOpen created.
            val players = { Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" && it.isAlive } }
            val before = players()
            shell.controller.pause().stop().destroy()
            shell.idleUntil { players() == before - 1 }
            shell.idleUntil { shell.events("http").isNotEmpty() }
            // The hanging request ends with a single CANCELED event. The WebView is destroyed and
            // removed from its parent.
            assertEquals("CANCELED", shell.events("http").single().second.getString("error"))
            assertTrue(shadowOf(shell.webView).wasDestroyCalled())
            assertNull(shell.webView.parent)
        }
    }
}
