package com.dranedex.tv.bridge

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface

/**
 * The JavaScript surface exposed as `window.AndroidTV` inside the shell's WebView.
 *
 * Methods here run on a WebView JavaScript-interface thread (NOT the main thread). Anything
 * touching the window or the activity is posted to the main thread. The readonly
 * strings (deviceInfo/versionInfo) are passed in once at construction.
 */
class AndroidTVBridge(
    private val activity: Activity,
    deviceInfoJson: String,
    versionInfoJson: String,
    private val player: PlayerBridge,
    private val http: HttpBridge,
    private val lease: LeaseBridge,
) {

    // Main-thread handler for window flags + activity task calls.
    private val mainHandler = Handler(Looper.getMainLooper())

    // Snapshot strings passed in at construction.
    @Volatile private var deviceInfoSnapshot: String = deviceInfoJson
    /**
     * Volatile because these are read on the JavaScript-interface thread. Nothing in this class
     * reassigns them after construction.
     */
    @Volatile private var versionInfoSnapshot: String = versionInfoJson

    // ── Identity / info ────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun getDeviceInfo(): String = deviceInfoSnapshot

    @JavascriptInterface
    fun getVersionInfo(): String = versionInfoSnapshot

    @JavascriptInterface
    fun exitApp() {
        // Remove the task from recents + finish.
        try {
            // The outer try only guards posting; the inner one guards finishAndRemoveTask when it
            // later runs on the main thread, where nothing can report back to JavaScript.
            mainHandler.post { try { activity.finishAndRemoveTask() } catch (e: Exception) { Log.w(TAG, "exitApp failed", e) } }
        } catch (e: Exception) { Log.w(TAG, "exitApp post failed", e) }
    }

    // ── Display / keep-awake ───────────────────────────────────────────────────────

    @JavascriptInterface
    fun setKeepAwake(on: Boolean) {
        // Sets or clears the keep-screen-on window flag.
        try {
            // Window flags must change on the main thread. The post returns at once, so the page
            // gets no result and failures are only logged.
            mainHandler.post {
                try {
                    if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } catch (e: Exception) { Log.w(TAG, "keepAwake failed", e) }
            }
        } catch (e: Exception) { Log.w(TAG, "keepAwake post failed", e) }
    }

    // ── Lease ─────────────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun verifyLease(leaseJwt: String?, expectedMac: String): String? =
        lease.verify(leaseJwt, expectedMac)

    @JavascriptInterface
    fun leaseState(): String? = lease.state()

    // ── Player control ────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun playerOpen(optionsJson: String) = player.open(optionsJson)

    /**
     * The player calls are forwarded on the JavaScript-interface thread without posting to the
     * main thread, unlike exitApp and setKeepAwake.
     */
    @JavascriptInterface
    fun playerPrepare() = player.prepare()

    @JavascriptInterface
    fun playerPlay() = player.play()

    @JavascriptInterface
    fun playerPause() = player.pause()

    @JavascriptInterface
    fun playerStop() = player.stop()

    @JavascriptInterface
    fun playerSeek(positionMs: Double) = player.seek(positionMs)

    @JavascriptInterface
    fun playerGoToLiveEdge() = player.goToLiveEdge()

    @JavascriptInterface
    fun playerClose() = player.close()

    @JavascriptInterface
    fun playerDestroy() = player.destroy()

    @JavascriptInterface
    fun playerSuspend() = player.suspendPlayer()

    @JavascriptInterface
    fun playerRestore() = player.restorePlayer()

    @JavascriptInterface
    fun playerSetAudioTrack(index: Int) = player.setAudioTrack(index)

    @JavascriptInterface
    fun playerSetSubtitleTrack(index: Int) = player.setSubtitleTrack(index)

    @JavascriptInterface
    fun playerSetSubtitleEnabled(enabled: Boolean) = player.setSubtitleEnabled(enabled)

    @JavascriptInterface
    fun playerSetVolume(volume: Int) = player.setVolume(volume)

    @JavascriptInterface
    fun playerSetMuted(muted: Boolean) = player.setMuted(muted)

    @JavascriptInterface
    fun playerSetDisplayRect(rectJson: String) = player.setDisplayRect(rectJson)

    @JavascriptInterface
    fun playerSetResizeMode(mode: String) = player.setResizeMode(mode)

    // Return-valued sync read over the bridge.
    @JavascriptInterface
    fun playerGetStatus(): String? = player.getStatus()

    // ── Native HTTP ───────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun httpRequest(requestJson: String): String {
        // Any Exception from the HTTP layer becomes an unaccepted INVALID_JSON reply, whatever its
        // real cause, so the JavaScript caller always gets a string back instead of an exception.
        return try {
            http.request(requestJson)
        } catch (e: Exception) {
            Log.e(TAG, "httpRequest crashed", e)   // the bridge must never throw
            "{\"accepted\":false,\"error\":\"INVALID_JSON\"}"
        }
    }

    @JavascriptInterface
    fun httpCancel(id: String) {
        // Cancel failures are logged and swallowed so the page never sees an exception.
        try { http.cancel(id) } catch (e: Exception) { Log.w(TAG, "httpCancel failed", e) }
    }

    // ── Bridge version ────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun getBridgeVersion(): Int = BRIDGE_VERSION

    /**
     * BRIDGE_VERSION is also written into the version info JSON, so both reads report the same
     * contract version.
     */
    companion object {
        private const val TAG = "AndroidTVBridge"
        /**
         * The page reaches this object as window.AndroidTV, so changing this name breaks every
         * caller.
         */
        const val JS_NAME = "AndroidTV"

        /** Version of the AndroidTV.* bridge contract. */
        const val BRIDGE_VERSION = 1
    }
}
