package com.dranedex.tv.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.WebView

import org.json.JSONObject

/**
 * Sends events to the web page by invoking
 *   window.__ativeAndroidEvent(domain, type, payloadJson)
 * via evaluateJavascript on the main thread. If the page does not define
 * window.__ativeAndroidEvent, the call silently does nothing.
 */
class BridgeEventEmitter(private val webView: WebView) {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * @param payloadJson JSON payload passed to the page as a string; defaults to "{}".
     */
    fun emit(domain: String, type: String, payloadJson: String = "{}") {
        // JSONObject.quote turns each argument into a JS string literal, so the payload arrives as
        // text the page must parse itself.
        val js = "window.__ativeAndroidEvent && window.__ativeAndroidEvent(" +
                JSONObject.quote(domain) + "," + JSONObject.quote(type) + "," +
                JSONObject.quote(payloadJson) + ");"
        mainHandler.post { webView.evaluateJavascript(js, null) }
    }
}
