/*
 * Tests the bridge's player calls against HLS files served from the /media test resources by a
 * MockWebServer that records every request. Each test opens session 7 with user agent TestUA/1 and
 * an X-Session header, then drives playback through bridge calls. Outcomes are read from "player"
 * events and from playerGetStatus JSON. `seen` turns the events into a list where a statechange
 * stands for its state, with timeupdates dropped. `player()` reaches the ExoPlayer by reflection,
 * through MainActivity's playerController field and that object's exoPlayer field, so it depends
 * on those field names; it returns null once the player is destroyed.
 */
package com.dranedex.tv

import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.C
import com.dranedex.tv.player.PlayerController
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * The dispatcher adds requests on server threads while the test reads them on its own thread,
     * hence a concurrent list.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // A path with no matching resource gets a 404, which the missing-media test relies
                // on.
                val media = javaClass.getResourceAsStream("/media" + request.path) ?: return MockResponse().setResponseCode(404)
                return MockResponse().setBody(Buffer().readFrom(media))
            }
        }
    }
    private val shell = Shell()
    private val bridge = shell.bridge

    @After
    fun close() = server.shutdown()

    /**
     * `options` is spliced in after the headers field, so it must start with a comma.
     */
    private fun open(file: String, options: String = "") = bridge.playerOpen(
        """{"sessionId":7,"url":"${server.url("/$file")}","userAgent":"TestUA/1","headers":{"X-Session":"s7"}$options}""")

    /** Player events as the page saw them, a statechange as its state. */
    private fun seen() = shell.events("player").map { (type, p) -> if (type == "statechange") p.getString("state") else type }
        .filter { it != "timeupdate" }

    /**
     * Only the latest entry counts, so a state that was passed through and then left never
     * satisfies this wait.
     */
    private fun await(event: String) = shell.idleUntil { seen().lastOrNull() == event }

    private fun status() = JSONObject(bridge.playerGetStatus()!!)

    /**
     * The field names are looked up as strings, so renaming either field breaks every test that
     * calls player().
     */
    private fun player(): ExoPlayer? = PlayerController::class.java.getDeclaredField("exoPlayer")
        .apply { isAccessible = true }.get(MainActivity::class.java.getDeclaredField("playerController")
            .apply { isAccessible = true }.get(shell.activity)) as ExoPlayer?

    @Test
    fun openPrepareAutoPlayRunsToTheEnd() {
        open("master.m3u8", ""","autoPlay":true""")
        bridge.playerPrepare()
        shell.idleUntil { "ended" in seen() }
        // indexOf gives each entry's first appearance, and -1 would mean it never came. Equality
        // with the sorted list means they first appeared in exactly this order.
        val order = listOf("buffering", "durationchange", "trackschange", "ready", "playing").map { seen().indexOf(it) }
        assertFalse(-1 in order)
        assertEquals(order.sorted(), order)
        // The last two entries are the "ended" state change and the "ended" event, in either
        // order.
        assertEquals(listOf("ended", "ended"), seen().takeLast(2))
        assertEquals(shell.events("player").last { it.first == "ended" }.second.getInt("sessionId"), 7)
        status().run {
            assertEquals(7, getInt("sessionId"))
            assertEquals("ended", getString("state"))
            assertEquals(6000, getInt("duration"))
        }
        // Both playlists and segments are listed, and every request, segments included, must carry
        // the user agent and header given at open.
        assertTrue(requests.map { it.path }.containsAll(listOf("/master.m3u8", "/video.m3u8", "/audio_pt.m3u8", "/v5.ts", "/a_pt.ts")))
        for (request in requests) {
            assertEquals("TestUA/1", request.getHeader("User-Agent"))
            assertEquals("s7", request.getHeader("X-Session"))
        }
    }

    @Test
    fun controlsReachThePlayerUntilDestroy() {
        open("video.m3u8")
        bridge.playerPrepare()
        await("ready")
        bridge.playerPlay()
        await("playing")
        bridge.playerPause()
        await("paused")
        // A negative seek is clamped to 0. A seek far past the end stops near the 6000 duration
        // and leaves playback paused.
        bridge.playerSeek(-500.0)
        shell.idleUntil { status().getLong("currentTime") == 0L }
        bridge.playerSeek(1e9)
        shell.idleUntil { status().getLong("currentTime") >= 5900 && seen().last() == "paused" }
        bridge.playerStop()
        await("idle")
        bridge.playerClose()
        bridge.playerDestroy()
        // Destroy clears the player, and afterwards prepare, play, seek and volume add no events
        // during a second of looper time (20 × 50 ms).
        shell.idleUntil { player() == null }
        val count = seen().size
        bridge.playerPrepare(); bridge.playerPlay(); bridge.playerSeek(10.0); bridge.playerSetVolume(5)
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        assertEquals(count, seen().size)
        // Opening again after destroy builds a working player.
        open("video.m3u8")
        bridge.playerPrepare()
        await("ready")
    }

    @Test
    fun missingMediaGivesANetworkErrorThenIdle() {
        // The missing playlist gets a 404. That is reported as NETWORK_ERROR with httpStatus 404,
        // and the state then goes to idle.
        open("missing.m3u8")
        bridge.playerPrepare()
        await("idle")
        val error = shell.events("player").single { it.first == "error" }.second
        assertEquals("NETWORK_ERROR", error.getString("code"))
        assertEquals(404, error.getJSONObject("details").getInt("httpStatus"))
        assertEquals(listOf("error", "idle"), seen().takeLast(2))
    }

    private fun count(type: String) = shell.events("player").count { it.first == type }

    /** Runs [action] and waits for the next [type] event the page gets. */
    private fun next(type: String, action: () -> Unit): JSONObject {
        // The count is taken before the action, so an older event of the same type is not mistaken
        // for the new one.
        val before = count(type)
        action()
        shell.idleUntil { count(type) > before }
        return shell.events("player").last { it.first == type }.second
    }

    @Test
    fun tracksAreListedAndChosenAndCuesReachThePage() {
        // With subtitles enabled and "pt" preferred, Portuguese cues reach the page without any
        // explicit track choice.
        open("master.m3u8", ""","autoPlay":true,"enableSubtitles":true,"preferredSubtitleLanguage":"pt"""")
        bridge.playerPrepare()
        shell.idleUntil { shell.events("player").any { it.first == "subtitlecue" && it.second.getString("text") == "Olá, mundo" } }
        val tracks = shell.events("player").last { it.first == "trackschange" }.second
        fun names(type: String) = tracks.getJSONArray(type).let { a ->
            (0 until a.length()).map { a.getJSONObject(it).run { getString("language") + ":" + getString("label") } }
        }
        // Tracks are listed as "language:label" in the order the bridge reports them. Audio index
        // 1 is therefore the English track.
        assertEquals(listOf("pt:Português", "en:English"), names("audio"))
        assertEquals(listOf("pt:Legendas"), names("subtitle"))

        val audio = next("audiotrackchange") { bridge.playerSetAudioTrack(1) }
        assertEquals(1, audio.getInt("index"))
        assertEquals("en", audio.getJSONObject("track").getString("language"))
        val on = next("subtitletrackchange") { bridge.playerSetSubtitleTrack(0) }
        assertTrue(on.getBoolean("enabled"))
        assertEquals("pt", on.getJSONObject("track").getString("language"))
        // Index -1 turns subtitles off and disables the text track type in ExoPlayer's selection
        // parameters.
        assertFalse(next("subtitletrackchange") { bridge.playerSetSubtitleTrack(-1) }.getBoolean("enabled"))
        assertTrue(C.TRACK_TYPE_TEXT in player()!!.trackSelectionParameters.disabledTrackTypes)
        val changes = count("audiotrackchange") + count("subtitletrackchange")
        // Only two audio tracks and one subtitle track exist, so these indexes are out of range
        // and produce no change events.
        bridge.playerSetAudioTrack(2)
        bridge.playerSetSubtitleTrack(1)
        shell.idle()
        assertEquals(changes, count("audiotrackchange") + count("subtitletrackchange"))
    }

    @Test
    fun volumeIsClampedAndMuteSilencesAndRestores() {
        open("video.m3u8")
        // Volume is a percentage clamped to 0..100, and the player gets it divided by 100: 150
        // gives 100 and 1.0, -3 gives 0, 40 gives 0.4.
        for ((set, expected) in listOf(150 to 100, -3 to 0, 40 to 40)) {
            bridge.playerSetVolume(set)
            shell.idle()
            assertEquals(expected, status().getInt("volume"))
            assertEquals(expected / 100f, player()!!.volume, 0.001f)
        }
        // Muting zeroes the player's volume but keeps the 40, so unmuting restores 0.4.
        bridge.playerSetMuted(true)
        shell.idle()
        assertEquals(0f, player()!!.volume, 0f)
        assertTrue(status().getBoolean("muted"))
        bridge.playerSetMuted(false)
        shell.idle()
        assertEquals(0.4f, player()!!.volume, 0.001f)
        assertFalse(status().getBoolean("muted"))
    }

    @Test
    fun displayRectAndResizeMode() {
        // The AspectRatioFrameLayout sits in a wrapper FrameLayout, whose margins and size place
        // the video inside the root FrameLayout.
        val frame = findView(shell.activity.window.decorView, AspectRatioFrameLayout::class.java)
        val wrapper = frame.parent as FrameLayout
        val root = wrapper.parent as FrameLayout
        assertTrue(root.width > 0)
        // The rect is given in a 1920×1080 viewport and scaled to the root's size: x 960 is half
        // the width, y 270 a quarter of the height, width 480 a quarter, height 540 half. The
        // results are rounded into the margins and size.
        bridge.playerSetDisplayRect("""{"x":960,"y":270,"width":480,"height":540,"viewportWidth":1920,"viewportHeight":1080}""")
        shell.idle()
        (wrapper.layoutParams as FrameLayout.LayoutParams).run {
            assertEquals(listOf(root.width / 2f, root.height / 4f, root.width / 4f, root.height / 2f).map { Math.round(it) },
                listOf(leftMargin, topMargin, width, height))
        }
        // A rect covering the whole viewport sets the wrapper back to MATCH_PARENT in both
        // directions.
        bridge.playerSetDisplayRect("""{"x":0,"y":0,"width":1920,"height":1080,"viewportWidth":1920,"viewportHeight":1080}""")
        shell.idle()
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, wrapper.layoutParams.width)
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, wrapper.layoutParams.height)

        // fixed_4_3 uses FIT mode plus a fixed aspect ratio. Measured at exactly 400×400 it gives
        // 400×300, and fixed_16_9 gives 400×225 (400 × 9 / 16).
        val modes = mapOf("fill" to AspectRatioFrameLayout.RESIZE_MODE_FILL, "zoom" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            "fixed_width" to AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, "fixed_height" to AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
            "fit" to AspectRatioFrameLayout.RESIZE_MODE_FIT, "fixed_4_3" to AspectRatioFrameLayout.RESIZE_MODE_FIT)
        for ((mode, expected) in modes) {
            bridge.playerSetResizeMode(mode)
            shell.idle()
            assertEquals(mode, expected, frame.resizeMode)
        }
        val exactly = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)
        frame.measure(exactly, exactly)
        assertEquals(listOf(400, 300), listOf(frame.measuredWidth, frame.measuredHeight))
        bridge.playerSetResizeMode("fixed_16_9")
        shell.idle()
        frame.measure(exactly, exactly)
        assertEquals(listOf(400, 225), listOf(frame.measuredWidth, frame.measuredHeight))
    }

    @Test
    fun suspendAndRestoreResumeOnlyWhatWasPlaying() {
        open("video.m3u8", ""","autoPlay":true""")
        bridge.playerPrepare()
        await("playing")
        // Suspend pauses, and restore resumes only because the player was playing. The position
        // must not move back.
        bridge.playerSuspend()
        await("paused")
        val at = status().getLong("currentTime")
        bridge.playerRestore()
        await("playing")
        assertTrue(status().getLong("currentTime") >= at)

        bridge.playerPause()
        await("paused")
        val pausedAt = status().getLong("currentTime")
        // Here the player was already paused. Restore must not start it, and going to the live
        // edge on this non-live stream must leave the position unchanged.
        bridge.playerSuspend()
        bridge.playerRestore()
        bridge.playerGoToLiveEdge()
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        assertEquals("paused", seen().last())
        assertEquals(pausedAt, status().getLong("currentTime"))
    }

    @Test
    fun livePlaysAndReturnsToTheLiveEdge() {
        // Seeking a live stream to 0 moves it below one second, and playerGoToLiveEdge brings it
        // back to 2000 ms or more.
        open("live.m3u8", ""","autoPlay":true,"isLive":true""")
        bridge.playerPrepare()
        await("playing")
        bridge.playerSeek(0.0)
        shell.idleUntil { status().getLong("currentTime") < 1000 }
        bridge.playerGoToLiveEdge()
        shell.idleUntil { status().getLong("currentTime") >= 2000 }

        bridge.playerSeek(0.0)
        shell.idleUntil { status().getLong("currentTime") < 1000 }
        // On a live stream, restoring after a suspend returns to the live edge and plays again,
        // even after a seek back.
        bridge.playerSuspend()
        await("paused")
        bridge.playerRestore()
        shell.idleUntil { status().getLong("currentTime") >= 2000 && status().getBoolean("isPlaying") }
    }
}
