package com.dranedex.tv.web

import android.app.Activity
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.io.IOException

/**
 * All navigation is pinned to [APP_HOST] (appassets.androidplatform.net).
 * Off-host navigation is not loaded in the WebView.
 */
class AppWebViewClient(private val appContext: Context) : WebViewClient() {

    companion object {
        const val APP_HOST = "appassets.androidplatform.net"
        const val APP_URL = "https://$APP_HOST/index.html"

        private const val TAG = "AppWebViewClient"

        // Bounded renderer-crash recovery: instead of only logging we recreate
        // the Activity (which rebuilds the WebView and reloads the app). Capped
        // per time window so a page that keeps killing the renderer can't loop
        // forever.
        private const val MAX_RECOVERIES = 3
        private const val RECOVERY_WINDOW_MS = 60_000L
        /**
         * These counters live in the companion, so they survive the Activity recreation and span
         * all client instances.
         */
        @Volatile private var recoveryCount = 0
        @Volatile private var recoveryWindowStart = 0L

        /**
         * Fallback stub for the native-event bridge: defines
         * `window.__ativeAndroidEvent` (if not already present) as a function
         * that queues its calls, keeping at most the last 200.
         */
        internal val BOOTSTRAP_JS = """
        (function () {
          if (window.__ativeAndroidEvent) return;
          var q = [];
          var f = function (d, t, p) { q.push([d, t, p]); if (q.length > 200) q.shift(); };
          f.__queue = q;
          window.__ativeAndroidEvent = f;
        })();
        """.trimIndent()
    }

    private val assetManager: AssetManager = appContext.assets
    private val assetsHandler = WebViewAssetLoader.AssetsPathHandler(appContext)

    private val assetLoader: WebViewAssetLoader = WebViewAssetLoader.Builder()
        .addPathHandler("/") { path -> handleWww(path) }
        .build()

    // Serves <path> from assets/www (empty path -> index.html). Paths containing
    // ".." are rejected, and files that are not bundled in assets yield null
    // instead of being passed to the assets handler.
    private fun handleWww(rawPath: String): WebResourceResponse? {
        val tail = rawPath.trimStart('/')
        // This is a substring check, so a name like "a..b.js" is rejected too.
        if (tail.contains("..")) return null
        val file = tail.ifEmpty { "index.html" }
        return if (assetExists("www/$file")) {
            assetsHandler.handle("www/$file")
        } else {
            null
        }
    }

    private fun assetExists(assetPath: String): Boolean {
        return try {
            assetManager.open(assetPath).use { /* existence probe only */ }
            true
        } catch (e: IOException) {
            false
        }
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val url = request.url
        // Null lets WebView perform its normal network load for other hosts.
        if (url.host != APP_HOST) return null // external host -> default handling

        // handleWww returns null for missing or ".." paths, so those requests fall through to the
        // SPA rules below.
        val lib = assetLoader.shouldInterceptRequest(url)
        if (lib != null) return lib

        val lastSegment = url.lastPathSegment ?: ""

        // SPA: only document load + extensionless navigations may fall back to index.html.
        // Requests that are clearly a file (base.js) get 404 instead of being hijacked as HTML.
        val isDocumentNavigation =
            request.isForMainFrame || lastSegment.isEmpty() || !lastSegment.contains('.')
        if (!isDocumentNavigation) {
            return WebResourceResponse(
                "text/plain",
                "utf-8",
                404,
                "Not Found",
                mapOf("Cache-Control" to "no-store"),
                ByteArrayInputStream(ByteArray(0))
            )
        }

        // Unknown path: SPA fallback.
        return assetsHandler.handle("www/index.html")
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // True stops the WebView from loading any URL whose host is not APP_HOST.
        return request.url.host != APP_HOST
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // The older String overload applies the same host rule.
        return Uri.parse(url).host != APP_HOST
    }

    // On WebView builds without DOCUMENT_START_SCRIPT support, inject the
    // bridge bootstrap here when the page starts loading.
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // BOOTSTRAP_JS returns early if the function already exists, so running it again does
            // no harm.
            view.evaluateJavascript(BOOTSTRAP_JS, null)
        }
        super.onPageStarted(view, url, favicon)
    }

    /**
     * Keeps the app alive when the WebView renderer process goes away, whether
     * it crashed or was killed.
     *
     * Returning true keeps the host process alive; we then restore a working
     * state by recreating the Activity, which tears down the dead WebView and
     * builds a fresh one that reloads the web app.
     */
    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail
    ): Boolean {
        Log.w(TAG, "Renderer gone (didCrash=${detail.didCrash()}) — attempting recovery")

        // Crash-loop guard: after MAX_RECOVERIES within the window, log and
        // stop recreating.
        val now = System.currentTimeMillis()
        // The window restarts only once more than 60 s have passed since it began. The first call
        // always resets, because the start is 0. Four crashes within 60 s: the fourth gives up.
        if (now - recoveryWindowStart > RECOVERY_WINDOW_MS) {
            recoveryWindowStart = now
            recoveryCount = 0
        }
        recoveryCount++
        if (recoveryCount > MAX_RECOVERIES) {
            Log.e(TAG, "Renderer recovered $recoveryCount×/window — giving up to avoid a crash loop")
            return true
        }

        // An application Context is not an Activity, so nothing is recreated; the renderer loss is
        // still reported as handled.
        val activity = appContext as? Activity ?: return true
        if (!activity.isFinishing && !activity.isDestroyed) {
            // Recreate via post(...) and re-check the Activity state when it runs.
            view.post {
                // The Activity may have started finishing between posting and running, so the
                // state is checked again.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.recreate()
                }
            }
        }
        return true // handled — do not let the default app-kill happen
    }

}
