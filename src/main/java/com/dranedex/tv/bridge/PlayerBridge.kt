/*
 * Turns calls from a JavaScript caller into PlayerController calls. Only open and setDisplayRect
 * take JSON, and they parse it on the calling thread before posting, so a payload that fails to
 * parse never reaches the handler queue. All other operations wrap one controller call in onMain.
 * Posted runnables run in posting order on the main looper, so a script's call sequence reaches
 * the controller unchanged. getStatus is the one call that is not posted.
 */
package com.dranedex.tv.bridge

import android.os.Handler
import android.util.Log
import com.dranedex.tv.player.DisplayRectRequest
import com.dranedex.tv.player.PlayerController
import com.dranedex.tv.player.PlayerOpenOptions
import org.json.JSONObject

/**
 * Ponte JS → PlayerController. Cada chamada agenda a operação no main thread
 * do Android; falhas são registradas em log sem propagar. JSON inválido é
 * registrado em log e descartado.
 */
class PlayerBridge(
    private val controller: PlayerController,
    private val mainHandler: Handler,
) {
    /**
     * sessionId and url are read with getInt/getString, which throw when the key is missing or has
     * the wrong type, so such a payload is dropped here and nothing is posted.
     */
    fun open(optionsJson: String) {
        val options = try {
            parsePlayerOpenOptions(optionsJson)
        } catch (e: Exception) {
            Log.w(TAG, "playerOpen JSON inválido", e)
            return
        }
        mainHandler.post {
            try {
                controller.open(options)
            } catch (e: Exception) {
                Log.w(TAG, "open falhou", e)
            }
        }
    }

    fun setDisplayRect(rectJson: String) {
        val rect = try {
            parseDisplayRect(rectJson)
        } catch (e: Exception) {
            Log.w(TAG, "displayRect inválido", e)
            return
        }
        mainHandler.post {
            try {
                controller.setDisplayRect(rect)
            } catch (e: Exception) {
                Log.w(TAG, "setDisplayRect falhou", e)
            }
        }
    }

    fun close() = onMain("close") { controller.close() }
    fun prepare() = onMain("prepare") { controller.prepare() }
    fun play() = onMain("play") { controller.play() }
    fun pause() = onMain("pause") { controller.pause() }
    fun stop() = onMain("stop") { controller.stop() }

    /**
     * toLong truncates toward zero, so 1500.9 becomes 1500 ms.
     */
    fun seek(positionMs: Double) = onMain("seek") { controller.seek(positionMs.toLong()) }

    fun goToLiveEdge() = onMain("goToLiveEdge") { controller.goToLiveEdge() }

    fun destroy() = onMain("destroy") { controller.destroy() }

    fun setAudioTrack(index: Int) = onMain("setAudioTrack") { controller.setAudioTrack(index) }
    fun setSubtitleTrack(index: Int) = onMain("setSubtitleTrack") { controller.setSubtitleTrack(index) }
    fun setSubtitleEnabled(enabled: Boolean) = onMain("setSubtitleEnabled") { controller.setSubtitleEnabled(enabled) }

    fun setVolume(volume: Int) = onMain("setVolume") { controller.setVolume(volume) }
    fun setMuted(muted: Boolean) = onMain("setMuted") { controller.setMuted(muted) }
    fun setResizeMode(mode: String) = onMain("setResizeMode") { controller.setResizeMode(mode) }

    /**
     * This runs on the calling thread and does not wait for queued runnables, so a read right
     * after play() can return a snapshot taken before play ran.
     */
    fun getStatus(): String = controller.statusSnapshot

    fun suspendPlayer() = onMain("suspend") { controller.suspendPlayback() }
    fun restorePlayer() = onMain("restore") { controller.restorePlayback() }
    fun captureWasPlayingBeforePause() = onMain("captureWasPlayingBeforePause") { controller.captureWasPlayingBeforePause() }
    /**
     * This calls the same controller.pause() as pause; only the log label differs.
     */
    fun pauseDefensive() = onMain("pauseDefensive") { controller.pause() }

    /**
     * This returns at once after posting. The catch inside the runnable stops an Exception from
     * reaching the looper, but Error subclasses are not caught.
     */
    private fun onMain(op: String, block: () -> Unit) {
        mainHandler.post {
            try {
                block()
            } catch (e: Exception) {
                Log.w(TAG, "$op falhou", e)
            }
        }
    }

    private fun parsePlayerOpenOptions(json: String): PlayerOpenOptions {
        val obj = JSONObject(json)
        // The map keeps the order in which keys() yields the header names. optString stores each
        // value as a string, so a numeric header value of 5 becomes "5".
        val headers = LinkedHashMap<String, String>()
        obj.optJSONObject("headers")?.let { h ->
            h.keys().forEach { key -> headers[key] = h.optString(key) }
        }
        // optString returns an empty string for an absent key, and takeIf turns blank text into
        // null, so "  " means no preference. maxVideoBitrate is null when the key is absent or
        // explicitly null. A non-numeric value makes getInt throw, which drops the whole open
        // call.
        return PlayerOpenOptions(
            sessionId = obj.getInt("sessionId"),
            url = obj.getString("url"),
            startPositionMs = obj.optLong("startPositionMs", 0L),
            autoPlay = obj.optBoolean("autoPlay", false),
            isLive = obj.optBoolean("isLive", false),
            preferredAudioLanguage = obj.optString("preferredAudioLanguage").takeIf { it.isNotBlank() },
            preferredSubtitleLanguage = obj.optString("preferredSubtitleLanguage").takeIf { it.isNotBlank() },
            enableSubtitles = obj.optBoolean("enableSubtitles", false),
            headers = headers,
            userAgent = obj.optString("userAgent").takeIf { it.isNotBlank() },
            maxVideoBitrate = if (obj.has("maxVideoBitrate") && !obj.isNull("maxVideoBitrate"))
                obj.getInt("maxVideoBitrate") else null,
            forceLowestBitrate = obj.optBoolean("forceLowestBitrate", false),
        )
    }

    /**
     * Each missing field falls back to 0.0, so {"x":10} gives x=10f with zero width, height and
     * viewport. Values are narrowed from Double to Float.
     */
    private fun parseDisplayRect(json: String): DisplayRectRequest {
        val obj = JSONObject(json)
        return DisplayRectRequest(
            x = obj.optDouble("x", 0.0).toFloat(),
            y = obj.optDouble("y", 0.0).toFloat(),
            width = obj.optDouble("width", 0.0).toFloat(),
            height = obj.optDouble("height", 0.0).toFloat(),
            viewportWidth = obj.optDouble("viewportWidth", 0.0).toFloat(),
            viewportHeight = obj.optDouble("viewportHeight", 0.0).toFloat(),
        )
    }

    companion object { private const val TAG = "PlayerBridge" }
}
