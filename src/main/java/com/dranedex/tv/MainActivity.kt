/*
 * Hosts a web UI in a transparent WebView layered over a native video surface, and connects the
 * two through a JavaScript bridge. onCreate builds the view stack first, because the player
 * controller needs the video frame and texture it creates. It then wires the player and HTTP
 * bridges to one event emitter bound to the WebView, registers the bridge, and only then loads the
 * app URL. Mapped remote-control keys are turned into synthetic DOM keyboard events. onDestroy
 * tears down the player, the pending HTTP work and the WebView, in that order.
 */
package com.dranedex.tv

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.dranedex.tv.bridge.AndroidTVBridge
import com.dranedex.tv.bridge.BridgeEventEmitter
import com.dranedex.tv.bridge.DeviceIdentity
import com.dranedex.tv.bridge.HttpBridge
import com.dranedex.tv.bridge.LeaseBridge
import com.dranedex.tv.bridge.PlayerBridge
import com.dranedex.tv.input.KeyMapper
import com.dranedex.tv.player.PlayerController
import com.dranedex.tv.security.IntegrityGate
import com.dranedex.tv.web.AppWebViewClient

/**
 * Base única: WebView por cima, player nativo por baixo do DOM.
 *
 * Bridge v1 exposta ao JS como AndroidTV.
 */
class MainActivity : Activity() {

    /**
     * Assigned in onCreate; any lifecycle callback that runs before then would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    private lateinit var videoFrame: AspectRatioFrameLayout
    private lateinit var rootLayout: FrameLayout

    /**
     * Kept as fields, unlike the other bridges, because onDestroy must release them.
     */
    private lateinit var playerController: PlayerController
    private lateinit var httpBridge: HttpBridge
    /**
     * Bound to the main looper and passed to PlayerBridge.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Suppress("DEPRECATION")
    private lateinit var defaultVideoUa: String

    @Suppress("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ── Integrity Gate (soft: apenas log) ──
        val integrityResult = IntegrityGate.check(this)
        // The result is only logged, and startup continues whether ok is true or false.
        Log.i(TAG, "IntegrityGate ok=${integrityResult.ok} reason=${integrityResult.reason} enforce=false remote=false")

        // The black background shows wherever neither the video nor the page paints.
        rootLayout = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        // ── Player natural: vídeo POR BAIXO do DOM (wrapper isola z-below) ──
        val videoTexture = TextureView(this)
        // FIT keeps the video's aspect ratio, so a mismatched stream gets black bars from this
        // frame's background.
        videoFrame = AspectRatioFrameLayout(this).apply {
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            setBackgroundColor(Color.BLACK)
            addView(videoTexture, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            ))
        }
        // Clipping keeps the video frame's drawing inside this wrapper's bounds.
        val videoLayerWrapper = FrameLayout(this).apply {
            setClipChildren(true)
            setClipToPadding(true)
            addView(videoFrame, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            ))
        }
        // FrameLayout draws children in the order they were added, so this layer sits beneath the
        // WebView added next.
        rootLayout.addView(videoLayerWrapper, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // ── WebView por cima (transparente) ──
        webView = WebView(this)
        configureWebView(webView)
        rootLayout.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        setContentView(rootLayout)

        // UA padrão do WebView para as requisições de vídeo e HTTP
        @Suppress("DEPRECATION")
        defaultVideoUa = WebSettings.getDefaultUserAgent(this)

        // ── Bridge v1 ──
        val emitter = BridgeEventEmitter(webView)
        // The frame and texture built above become the render target, and emitter::emit sends
        // playback events to the page.
        playerController = PlayerController(this, videoFrame, videoTexture, emitter::emit, defaultVideoUa)
        val playerBridge = PlayerBridge(playerController, mainHandler)

        // Shares the same emitter and user agent as the player, so HTTP results reach the page
        // through the same channel.
        httpBridge = HttpBridge(emitter::emit, defaultVideoUa)
        val androidBridge = AndroidTVBridge(
            activity = this,
            deviceInfoJson = DeviceIdentity.buildDeviceInfoJson(this),
            versionInfoJson = DeviceIdentity.buildVersionInfoJson(this),
            player = playerBridge,
            http = httpBridge,
            lease = LeaseBridge(),
        )
        // Registered before loadUrl because an interface added with addJavascriptInterface only
        // appears on the next page load.
        webView.addJavascriptInterface(androidBridge, AndroidTVBridge.JS_NAME)
        Log.i(TAG, "Bridge v1 attached")

        webView.webViewClient = AppWebViewClient(this)

        // The bootstrap script runs at document start only for the https app host origin, and is
        // skipped on WebViews that lack the feature.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(
                webView, AppWebViewClient.BOOTSTRAP_JS,
                setOf("https://${AppWebViewClient.APP_HOST}")
            )
        }
        WebView.setWebContentsDebuggingEnabled(false)
        webView.loadUrl(AppWebViewClient.APP_URL)
        // Focus is needed so that key events reach this window's dispatch path while the page is
        // shown.
        webView.requestFocus()
    }

    private fun buildLockView(reason: String): View {
        Log.e(TAG, "IntegrityGate LOCK: $reason")
        return FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(TextView(this@MainActivity).apply {
                text = "Este aplicativo não pôde ser verificado.\nContate o suporte — código: $reason"
                setTextColor(Color.WHITE); textSize = 16f; gravity = Gravity.CENTER; setPadding(48, 48, 48, 48)
            }, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER
            ))
        }
    }

    /** Configuração do WebView (sem zoom, sem long-press, sem acesso a arquivos). */
    private fun configureWebView(wv: WebView) {
        // Transparency lets the video layer beneath show through the page.
        wv.setBackgroundColor(Color.TRANSPARENT)
        wv.isFocusable = true
        wv.isFocusableInTouchMode = true
        // Returning true consumes the long-press, so no context menu or text selection starts.
        wv.setOnLongClickListener { true }
        wv.isLongClickable = false
        wv.isHapticFeedbackEnabled = false

        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            textZoom = 100; useWideViewPort = true; loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = false; allowContentAccess = false
            setSupportZoom(false); builtInZoomControls = false
            @Suppress("DEPRECATION") setGeolocationEnabled(false)
        }
        // Disabling algorithmic darkening keeps the page's own colors under a dark system theme.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(wv.settings, false)
        }
    }

    /** DOM KeyboardEvent synthesis via KeyMapper. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While the on-screen keyboard is visible, keys take the normal path so text entry keeps
        // working.
        if (isImeVisible()) return super.dispatchKeyEvent(event)
        // Keys that KeyMapper does not map fall through to default handling.
        val k = KeyMapper.map(event.keyCode) ?: return super.dispatchKeyEvent(event)
        when (event.action) {
            KeyEvent.ACTION_DOWN -> injectDomKey("keydown", k)
            KeyEvent.ACTION_UP   -> injectDomKey("keyup", k)
        }
        // Mapped keys are consumed for every action, so the WebView never receives the native
        // event.
        return true
    }

    private fun injectDomKey(type: String, k: KeyMapper.DomKey) {
        // key and code are placed inside single quotes as given, and keyCode is used for both
        // keyCode and which. The event is dispatched on window, not on the focused element.
        val js = "window.dispatchEvent(new KeyboardEvent('$type'," +
            "{key:'${k.key}',code:'${k.code}',keyCode:${k.keyCode},which:${k.keyCode},bubbles:true}));"
        // The result is ignored because the callback is null.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Returns false when no insets are available, for example before the decor view is attached.
     */
    private fun isImeVisible(): Boolean =
        ViewCompat.getRootWindowInsets(window.decorView)?.isVisible(WindowInsetsCompat.Type.ime()) ?: false

    /**
     * Focus is requested again on resume so remote keys reach this window's dispatch path.
     */
    override fun onResume() { super.onResume(); webView.onResume(); webView.requestFocus() }
    override fun onPause() { webView.onPause(); super.onPause() }
    /**
     * The player and HTTP work are stopped before the WebView that their emitter targets is
     * detached and destroyed.
     */
    override fun onDestroy() {
        playerController.destroy()
        httpBridge.cancelAll()
        rootLayout.removeView(webView); webView.destroy()
        super.onDestroy()
    }

    private companion object { const val TAG = "MainActivity" }
}
