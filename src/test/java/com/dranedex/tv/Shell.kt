package com.dranedex.tv

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.dranedex.tv.bridge.AndroidTVBridge
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import com.dranedex.tv.host.HostWebView

/** Keeps every script the app evaluates, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : HostWebView() {
    val scripts = CopyOnWriteArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** MainActivity started as the app starts, with the WebView and the `AndroidTV` object it attached. */
class Shell {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val webView: WebView = findWebView(activity.window.decorView)
    val bridge = shadowOf(webView).getJavascriptInterface(AndroidTVBridge.JS_NAME) as AndroidTVBridge
    val scripts: MutableList<String> get() = Shadow.extract<RecordingWebView>(webView).scripts

    /** Events the page got through window.__ativeAndroidEvent, as (type, payload). */
    fun events(domain: String): List<Pair<String, JSONObject>> = scripts
        .filter { it.startsWith("window.__ativeAndroidEvent && ") }
        .map { JSONArray("[" + it.substringAfter("__ativeAndroidEvent(").removeSuffix(");") + "]") }
        .filter { it.getString(0) == domain }
        .map { it.getString(1) to JSONObject(it.getString(2)) }

    /** Runs what the main looper has due now, such as the bridge's posted calls. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper in small steps, letting worker threads work, until [done] holds. */
    fun idleUntil(steps: Int = 2_000, done: () -> Boolean) {
        repeat(steps) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        fail("timed out; events: ${(events("player") + events("http")).filter { it.first != "timeupdate" }}")
    }
}

fun findWebView(v: android.view.View): WebView = findView(v, WebView::class.java)

fun <T : android.view.View> findView(v: android.view.View, type: Class<T>): T = when {
    type.isInstance(v) -> type.cast(v)
    v is android.view.ViewGroup -> (0 until v.childCount).asSequence()
        .mapNotNull { runCatching { findView(v.getChildAt(it), type) }.getOrNull() }.first()
    else -> throw NoSuchElementException()
}
