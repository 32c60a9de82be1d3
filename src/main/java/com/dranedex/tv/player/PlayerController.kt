/*
 * Drives one reusable ExoPlayer across a sequence of playback sessions and reports what it does
 * through emitEvent under the "player" domain, as JSON payloads stamped with the current
 * sessionId. A caller starts a session with open() and then calls prepare(); the Player.Listener
 * turns player callbacks into state, duration, track, cue, size and error events. Every emit also
 * rebuilds statusSnapshot. The player is rebuilt only when the live/VOD flag changes, because its
 * buffer sizes are fixed when it is built. suspendPlayback and restorePlayback carry playback
 * across screen changes.
 */
package com.dranedex.tv.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Gerencia uma única instância do ExoPlayer reutilizada entre sessões.
 *
 * Os eventos do player são repassados para emitEvent. Enquanto estiver
 * BUFFERING ou READY, um Handler emite timeupdate a cada 250ms, parando
 * em IDLE/ENDED ou em erro.
 *
 * Cada DataSource HTTP é criado com o User-Agent e os headers da sessão
 * atual, então todas as sub-requests (playlist e segmentos) recebem os
 * mesmos headers.
 */
class PlayerController(
    private val context: Context,
    private val videoFrame: AspectRatioFrameLayout,
    private val textureView: TextureView,
    private val emitEvent: (domain: String, type: String, payloadJson: String) -> Unit,
    private val defaultVideoUa: String
) {
    companion object { private const val TAG = "PlayerController" }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var exoPlayer: ExoPlayer? = null
    /**
     * Holds the live flag the current player was built for, and stays null until the first build.
     */
    private var currentIsLive: Boolean? = null

    /**
     * Copied from the open options and stamped into every payload, so each event can be matched to
     * the session that produced it.
     */
    private var sessionId: Int = 0
    /**
     * Set by open() and consumed on the first READY of a session that has not played yet; that
     * READY then calls play().
     */
    private var pendingAutoPlay: Boolean = false
    /**
     * Until this is true, READY is reported as "ready" rather than "paused". open() resets it.
     */
    private var hasPlayedThisSession: Boolean = false
    /**
     * Holds the previous state, so bufferingend is emitted only when READY directly follows
     * BUFFERING.
     */
    private var lastPlaybackState: Int = Player.STATE_IDLE
    /**
     * Starts at -1 so the first positive duration of a session is always emitted.
     */
    private var lastEmittedDurationMs: Long = -1
    private var optsIsLive: Boolean = false
    /**
     * The last non-fullscreen rect from setDisplayRect. It is kept across sessions and applied
     * again by open().
     */
    private var previewRect: DisplayRectRequest? = null
    /**
     * Display width divided by height from the last video size that had a nonzero height. It stays
     * 0 until one arrives, and no aspect is applied while it is 0.
     */
    private var lastVideoAspect: Float = 0f
    /**
     * Set only by setResizeMode for fixed_16_9 or fixed_4_3, and takes precedence over
     * lastVideoAspect.
     */
    private var fixedAspectOverride: Float? = null

    private var currentUrl: String = ""
    /**
     * The last state passed to emitState, copied into statusSnapshot.
     */
    private var currentNativeState: String = "idle"

    // Headers/UA da sessão atual, lidos sob demanda pelo DataSource.Factory.
    @Volatile
    private var currentUserAgent: String = defaultVideoUa
    @Volatile
    private var currentHeaders: Map<String, String> = emptyMap()

    // Snapshot do status, atualizado a cada emitRaw.
    @Volatile
    var statusSnapshot: String =
        """{"sessionId":0,"state":"idle","currentTime":0,"duration":0,"bufferedTime":0,"isPlaying":false,"volume":100,"muted":false}"""
        /**
         * Only refreshSnapshot writes this. The initial literal has the same keys that
         * refreshSnapshot produces, so readers see one shape even before the first emit.
         */
        private set

    /**
     * Kept apart from the player's volume, so unmuting and rebuilding the player both restore this
     * level.
     */
    private var volumePct: Int = 100
    private var muted: Boolean = false

    // ── Suspend/resume entre telas ──────────────────────────────────────────
    // Preenchido por captureWasPlayingBeforePause antes do pause() e
    // consumido em suspendPlayback.
    private var wasPlayingBeforePause: Boolean? = null

    /**
     * The default instance has valid false, so restorePlayback does nothing until suspendPlayback
     * fills this in.
     */
    private var suspended: SuspendState = SuspendState()

    // Registry interno: índice passado em setAudioTrack/setSubtitleTrack
    // mapeia direto para essas listas. Atualizado em onTracksChanged.
    private data class TrackRef(val group: Tracks.Group, val trackIndexInGroup: Int)
    /**
     * Each list is flattened across all groups of one type. With audio groups of 2 and 1 tracks,
     * indices 0 and 1 are the first group's tracks and 2 is the second group's only track. These
     * same indices appear in trackschange.
     */
    private var audioRegistry: List<TrackRef> = emptyList()
    private var textRegistry: List<TrackRef> = emptyList()
    private var videoRegistry: List<TrackRef> = emptyList()

    // Cria cada DataSource com o User-Agent e os headers da sessão atual.
    private val sessionDataSourceFactory: DataSource.Factory = DataSource.Factory {
        // A new HTTP factory is built for each DataSource and reads the two @Volatile fields at
        // that moment. Redirects between http and https are followed, and connect and read time
        // out after 30 s.
        DefaultHttpDataSource.Factory()
            .setUserAgent(currentUserAgent)
            .setDefaultRequestProperties(currentHeaders)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(30_000)
            .setReadTimeoutMs(30_000)
            .createDataSource()
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    // lastPlaybackState still holds the previous state here, because it is updated
                    // only after the when.
                    if (lastPlaybackState == Player.STATE_BUFFERING) emitSimple("bufferingend")
                    maybeEmitDuration()
                    val p = exoPlayer
                    // On the first READY of a session before any playback, this reports "ready"
                    // and starts playback once if autoPlay was requested. Clearing pendingAutoPlay
                    // keeps a later READY from restarting playback after a pause.
                    if (!hasPlayedThisSession && (p == null || !p.isPlaying)) {
                        emitState("ready")
                        if (pendingAutoPlay) {
                            pendingAutoPlay = false
                            p?.play()
                        }
                    } else if (p != null && p.isPlaying) {
                        emitState("playing")
                    } else {
                        emitState("paused")
                    }
                }
                Player.STATE_BUFFERING -> {
                    emitSimple("bufferingstart")
                    emitState("buffering")
                }
                Player.STATE_ENDED -> {
                    emitState("ended")
                    emitSimple("ended")
                    stopTicker()
                }
                Player.STATE_IDLE -> {
                    emitState("idle")
                    stopTicker()
                }
            }
            lastPlaybackState = playbackState
            if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {
                // startTicker removes any pending run first, so repeated READY or BUFFERING
                // changes keep a single loop.
                startTicker()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Once true, this stays true for the rest of the session.
            if (isPlaying) hasPlayedThisSession = true
            // Re-emite playing/paused quando o player começa ou pausa já
            // estando em READY.
            exoPlayer?.takeIf { it.playbackState == Player.STATE_READY }?.let { p ->
                emitState(if (isPlaying) "playing" else "paused")
            }
        }

        override fun onRenderedFirstFrame() {
            // open() sets alpha to 0, so the view stays invisible until the new session has drawn
            // a frame.
            mainHandler.post { textureView.alpha = 1f }
        }

        // Repeated or unknown durations are filtered out inside maybeEmitDuration.
        override fun onTimelineChanged(timeline: Timeline, reason: Int) { maybeEmitDuration() }

        override fun onTracksChanged(tracks: Tracks) {
            // The registries are rebuilt before tracksJson reads them, so the indices in the event
            // match what the setters accept.
            rebuildRegistries(tracks)
            emitRaw("trackschange", tracksJson())
        }

        override fun onCues(cueGroup: CueGroup) {
            // Cues without text add nothing, and several cues are joined with newlines. An empty
            // group still emits "" in the event.
            val text = cueGroup.cues.mapNotNull { it.text?.toString() }.joinToString("\n")
            emitRaw("subtitlecue", """{"sessionId":$sessionId,"text":${JSONObject.quote(text)}}""")
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // Guarda o aspect do vídeo; um override fixo tem prioridade.
            if (videoSize.height > 0)
                // This uses the display aspect, not the stored one: 1440x1080 with a pixel ratio
                // of 4/3 gives 1440*1.333/1080, about 1.78.
                lastVideoAspect = videoSize.width.toFloat() * videoSize.pixelWidthHeightRatio / videoSize.height

            emitRaw(
                "videosizechanged",
                """{"sessionId":$sessionId,"width":${videoSize.width},"height":${videoSize.height}}"""
            )

            val target = fixedAspectOverride ?: lastVideoAspect
            // Nothing is applied while both values are 0, for example when the size is unknown and
            // no fixed mode is set.
            if (target > 0) mainHandler.post { contentFrame.setAspectRatio(target) }
        }

        override fun onPlayerError(error: PlaybackException) {
            // BEHIND_LIVE_WINDOW é recuperável: o player ficou pra trás da
            // janela da live. Voltamos pro live edge sem emitir error pro JS.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                // The player returns to the window's default position. prepare() is needed because
                // a player error leaves the player idle. The ticker is not stopped on this path.
                exoPlayer?.apply {
                    seekToDefaultPosition()
                    prepare()
                }
                return
            }
            // Any other error is emitted once, with its code mapped by errorJson, and the
            // timeupdate loop stops.
            emitRaw("error", errorJson(error))
            stopTicker()
        }
    }

    private val tickerRunnable: Runnable = object : Runnable {
        override fun run() {
            // With no player, the loop ends without scheduling another run.
            val p = exoPlayer ?: return
            emitRaw("timeupdate", """{"sessionId":$sessionId,"currentTime":${p.currentPosition}}""")
            // Posts itself again every 250 ms until stopTicker removes it.
            mainHandler.postDelayed(this, 250L)
        }
    }

    /** Frame que recebe o aspect ratio; sempre o próprio videoFrame. */
    private val contentFrame: AspectRatioFrameLayout
        get() = videoFrame

    private fun startTicker() {
        // Removing first prevents two overlapping loops. The first tick comes 250 ms later, not at
        // once.
        mainHandler.removeCallbacks(tickerRunnable)
        mainHandler.postDelayed(tickerRunnable, 250L)
    }

    private fun stopTicker() { mainHandler.removeCallbacks(tickerRunnable) }

    // ── Emissão de eventos ────────────────────────────────────────────────────

    private fun emitRaw(type: String, payloadJson: String) {
        // The snapshot is refreshed after the emit, so it reflects the state right after each
        // event.
        emitEvent("player", type, payloadJson)
        refreshSnapshot()
    }

    private fun emitSimple(type: String) =
        emitRaw(type, """{"sessionId":$sessionId}""")

    private fun emitState(state: String) {
        // Set before emitting, so the snapshot written by emitRaw already carries the new state.
        currentNativeState = state
        emitRaw("statechange", """{"sessionId":$sessionId,"state":"$state"}""")
    }

    // ── API pública ───────────────────────────────────────────────────────────

    fun open(opts: PlayerOpenOptions) {
        // The previous session's media is stopped and cleared even when the same player is reused.
        exoPlayer?.apply { stop(); clearMediaItems() }
        // Rebuilds only when there is no player or the live flag differs, because loadControlFor
        // picks the buffer sizes at build time.
        if (exoPlayer == null || currentIsLive != opts.isLive) rebuildPlayer(opts.isLive)

        sessionId = opts.sessionId
        currentUrl = opts.url
        optsIsLive = opts.isLive
        pendingAutoPlay = opts.autoPlay
        hasPlayedThisSession = false
        lastEmittedDurationMs = -1
        wasPlayingBeforePause = null
        // The registries stay empty until onTracksChanged reports the new media's tracks. Until
        // then the track setters log the index and ignore it.
        audioRegistry = emptyList(); textRegistry = emptyList(); videoRegistry = emptyList()

        // Salva UA + headers da sessão. Serão injetados no DataSource.Factory
        // usado pelo Player, em cada sub-request (não só na playlist inicial).
        currentUserAgent = opts.userAgent ?: defaultVideoUa
        currentHeaders = opts.headers
        // Not null here, because rebuildPlayer ran above whenever there was no player.
        val p = exoPlayer!!
        p.setVideoTextureView(textureView)
        // Keeps the texture hidden until onRenderedFirstFrame, so no frame from the previous
        // session shows.
        textureView.alpha = 0f

        // Starts from the current parameters, so any setting not touched here carries over from
        // earlier sessions.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().apply {
            setPreferredAudioLanguage(opts.preferredAudioLanguage)
            setPreferredTextLanguage(opts.preferredSubtitleLanguage)
            // Habilita ou desabilita legendas conforme opts.enableSubtitles.
            setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !opts.enableSubtitles)
            // Limpa overrides de áudio/texto da sessão anterior.
            clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            clearOverridesOfType(C.TRACK_TYPE_TEXT)
            // A null value means no bitrate cap.
            setMaxVideoBitrate(opts.maxVideoBitrate ?: Integer.MAX_VALUE)
            setForceLowestBitrate(opts.forceLowestBitrate)
        }.build()

        // A preview rect kept from an earlier setDisplayRect is applied again to the new session.
        previewRect?.let { applyDisplayRect(it) } ?: run {
            // Sem preview rect, a view pai volta a ocupar todo o espaço.
            (videoFrame.parent as? android.view.View)?.layoutParams =
                android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                )
        }
        // Resize mode resets to FIT and the fixed aspect is dropped. The frame keeps its last
        // aspect ratio until onVideoSizeChanged sets a new one.
        videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        fixedAspectOverride = null

        val builder = MediaItem.Builder().setUri(opts.url)
        // Força o mime HLS quando a URL contém .m3u8.
        val lower = opts.url.lowercase()
        // The match ignores case and can be anywhere in the URL, so a .m3u8 path followed by a
        // query string still counts.
        if (lower.contains(".m3u8")) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        }
        // This only sets the item: loading starts when prepare() is called, and autoPlay takes
        // effect on the first READY.
        p.setMediaItem(builder.build(), /* startPositionMs= */ opts.startPositionMs)
        refreshSnapshot()
    }

    /**
     * These four methods forward to the player and do nothing when there is none, as before open()
     * or after destroy().
     */
    fun prepare() { exoPlayer?.prepare() }
    fun play() { exoPlayer?.play() }
    fun pause() { exoPlayer?.pause() }
    fun stop() { exoPlayer?.stop() }

    fun seek(positionMs: Long) {
        val p = exoPlayer ?: return
        val max = p.duration
        // Example with a duration of 120000: 150000 becomes 120000 and -5 becomes 0. While the
        // duration is unset, only the lower bound applies.
        val clamped = positionMs.coerceIn(
            0,
            if (max == C.TIME_UNSET) Long.MAX_VALUE else maxOf(0L, max)
        )
        p.seekTo(clamped)
    }

    /**
     * Pula pro default position (live edge) da janela. No-op pra VOD.
     */
    fun goToLiveEdge() {
        if (!optsIsLive) {
            Log.w(TAG, "goToLiveEdge em VOD: no-op")
            return
        }
        exoPlayer?.apply {
            // For a live window the default position is the live edge, and play() resumes playback
            // even if it was paused.
            seekToDefaultPosition()
            play()
        }
    }

    fun close() {
        stopTicker()
        // Unlike destroy(), this keeps the player for the next open(), while the texture is
        // detached and hidden.
        exoPlayer?.apply { stop(); clearVideoTextureView(textureView); clearMediaItems() }
        textureView.alpha = 0f
        refreshSnapshot()
    }

    fun destroy() {
        stopTicker()
        exoPlayer?.let { p ->
            p.removeListener(playerListener)
            p.clearVideoTextureView(textureView)
            p.release()
        }
        // Clearing the field makes the next open() build a new player.
        exoPlayer = null
    }

    fun setAudioTrack(index: Int) {
        // O índice refere-se ao registry de áudio montado em onTracksChanged.
        val ref = audioRegistry.getOrNull(index) ?: run {
            Log.w(TAG, "audio index $index fora do registry"); return
        }
        val p = exoPlayer ?: return
        // setOverrideForType replaces any earlier audio override, so only the chosen track is
        // forced.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setOverrideForType(
            TrackSelectionOverride(ref.group.mediaTrackGroup, ref.trackIndexInGroup)
        ).build()
        // The index in the event is the registry position, and isDefault in the track JSON
        // reflects the selection at the moment of the call.
        emitRaw("audiotrackchange", """{"sessionId":$sessionId,"index":$index,"track":${trackJson(ref, C.TRACK_TYPE_AUDIO, index)}}""")
    }

    fun setSubtitleTrack(index: Int) {
        val p = exoPlayer ?: return
        // Any negative index turns text tracks off and leaves existing overrides in place.
        if (index < 0) {
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
            emitRaw("subtitletrackchange", """{"sessionId":$sessionId,"index":-1,"enabled":false}""")
            return
        }
        val ref = textRegistry.getOrNull(index) ?: run {
            Log.w(TAG, "text index $index fora do registry"); return
        }
        // Text is re-enabled here, since an earlier -1 or enableSubtitles=false may have disabled
        // the track type.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(ref.group.mediaTrackGroup, ref.trackIndexInGroup))
            .build()
        emitRaw("subtitletrackchange", """{"sessionId":$sessionId,"index":$index,"enabled":true,"track":${trackJson(ref, C.TRACK_TYPE_TEXT, index)}}""")
    }

    fun setSubtitleEnabled(enabled: Boolean) {
        val p = exoPlayer ?: return
        // Only the disabled flag changes, so an override set earlier applies again once text is
        // enabled. No event is emitted.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled).build()
    }

    fun setVolume(v: Int) {
        // Example: 150 becomes 100, and 40 gives a player volume of 0.4. While muted, only
        // volumePct changes.
        volumePct = v.coerceIn(0, 100)
        if (!muted) exoPlayer?.volume = volumePct / 100f
        refreshSnapshot()
    }

    fun setMuted(m: Boolean) {
        muted = m
        // volumePct is kept, so unmuting restores the earlier level.
        exoPlayer?.volume = if (m) 0f else volumePct / 100f
        refreshSnapshot()
    }

    /**
     * Posiciona o vídeo no retângulo pedido, em coordenadas do viewport.
     *
     * Caso especial: rect de tela inteira (origem 0,0 cobrindo o viewport)
     * volta a view pai ao layout cheio.
     */
    fun setDisplayRect(req: DisplayRectRequest) {
        // Example: 0,0 with 1920x1080 in a 1920x1080 viewport counts as fullscreen. Clearing
        // previewRect keeps open() from applying it again.
        val isFullscreen = req.x == 0f && req.y == 0f
                && req.width >= req.viewportWidth && req.height >= req.viewportHeight
        if (isFullscreen) {
            previewRect = null
            (videoFrame.parent as? android.view.View)?.layoutParams =
                android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                )
            return
        }
        previewRect = req
        applyDisplayRect(req)
    }

    private fun applyDisplayRect(req: DisplayRectRequest) {
        // Os LayoutParams vão na view pai do videoFrame.
        val parentView = videoFrame.parent as? android.view.View ?: return
        // Escala viewport→container usando o tamanho do avô quando existir,
        // senão o da própria view pai. Viewport sem tamanho mantém escala 1.
        val outerView = parentView.parent as? android.view.View
        // Example: a 1920x1080 viewport in a 1280x720 container scales by 2/3 on both axes, so
        // rect 960,540 at 480x270 becomes margins 640,360 and size 320x180. A container not yet
        // measured reports 0 and yields a size of 0.
        val containerW = (outerView?.width ?: parentView.width).toFloat()
        val containerH = (outerView?.height ?: parentView.height).toFloat()
        val scaleX = if (req.viewportWidth > 0f) containerW / req.viewportWidth else 1f
        val scaleY = if (req.viewportHeight > 0f) containerH / req.viewportHeight else 1f

        val lp = android.widget.FrameLayout.LayoutParams(
            (req.width * scaleX).roundToInt(),
            (req.height * scaleY).roundToInt()
        )
        lp.leftMargin = (req.x * scaleX).roundToInt()
        lp.topMargin = (req.y * scaleY).roundToInt()
        parentView.layoutParams = lp
    }

    fun setResizeMode(mode: String) {
        // fixedAspectOverride só vale nos modes fixed_*.
        fixedAspectOverride = when (mode) {
            "fixed_16_9" -> 16f / 9f
            "fixed_4_3" -> 4f / 3f
            else -> null
        }

        // Unknown modes fall back to FIT, and fixedAspectOverride was set to null above.
        videoFrame.resizeMode = when (mode) {
            "fixed_width" -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            "fixed_height" -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            "zoom" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else /* "fit", "fixed_16_9", "fixed_4_3" */ -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }

        // Aplica o aspect fixo, ou o último aspect conhecido do vídeo.
        val aspect = fixedAspectOverride ?: lastVideoAspect
        // Applied immediately when a size or fixed aspect is known; otherwise onVideoSizeChanged
        // applies it later.
        if (aspect > 0) contentFrame.setAspectRatio(aspect)
    }

    // ── Suspend / resume ──────────────────────────────────────────────────────

    /**
     * Guarda se o player estava tocando (ou em buffering) antes de uma
     * pausa, para uso em suspendPlayback.
     */
    fun captureWasPlayingBeforePause() {
        val p = exoPlayer ?: return
        // Must run before pause(), because afterwards isPlaying is false. BUFFERING counts as
        // playing.
        wasPlayingBeforePause = p.isPlaying || p.playbackState == Player.STATE_BUFFERING
    }

    /**
     * Pausa o playback guardando URL, posição e se estava tocando, para
     * restorePlayback. Usa o valor de captureWasPlayingBeforePause quando
     * existir; senão consulta o player agora.
     */
    fun suspendPlayback() {
        val p = exoPlayer ?: return
        // A captured value takes precedence and is then cleared, so it cannot carry over into a
        // later suspend.
        val wasPlaying = wasPlayingBeforePause ?: (p.isPlaying || p.playbackState == Player.STATE_BUFFERING)
        wasPlayingBeforePause = null
        suspended = SuspendState(
            valid = true,
            wasPlaying = wasPlaying,
            isLive = optsIsLive,
            positionMs = p.currentPosition,
            url = currentUrl
        )
        // The ticker is stopped here, because pausing while READY causes no state change and so
        // would not stop it.
        stopTicker()
        p.pause()
    }

    /**
     * Retoma o que suspendPlayback guardou. Se não estava tocando, não faz
     * nada. Live ou player em IDLE: recarrega a mídia (live no live edge,
     * VOD na posição salva) e toca. Caso contrário só chama play().
     */
    fun restorePlayback() {
        val s = suspended
        if (!s.valid) return
        // Cleared before the wasPlaying check, so each suspend is restored at most once.
        suspended = SuspendState()
        if (!s.wasPlaying) return
        val p = exoPlayer ?: return
        // Live media always reloads from C.TIME_UNSET, the window's default position. An IDLE
        // player has no prepared media and needs the item set and prepared again.
        if (s.isLive || p.playbackState == Player.STATE_IDLE) {
            val builder = MediaItem.Builder().setUri(s.url)
            if (s.url.lowercase().contains(".m3u8")) {
                builder.setMimeType(MimeTypes.APPLICATION_M3U8)
            }
            p.setMediaItem(builder.build(), if (s.isLive) C.TIME_UNSET else s.positionMs)
            p.prepare()
            p.play()
        } else {
            p.play()
        }
    }

    // ── Internas ──────────────────────────────────────────────────────────────

    private fun rebuildPlayer(isLive: Boolean) {
        exoPlayer?.run { removeListener(playerListener); clearVideoTextureView(textureView); release() }
        val builder = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(sessionDataSourceFactory))
        // Buffer sizes become part of the built player, so changing them needs a new instance.
        builder.setLoadControl(loadControlFor(isLive))
        val p = builder.build()
        p.addListener(playerListener)
        // Carries the current volume and mute state into the new instance.
        p.volume = if (muted) 0f else volumePct / 100f
        p.setVideoTextureView(textureView)
        exoPlayer = p
        currentIsLive = isLive
    }

    /**
     * The four values are the minimum buffer, the maximum buffer, the buffer before playback
     * starts and the buffer after a rebuffer, in ms: 30 s, 60 s, 1.5 s and 5 s for live, and 40 s,
     * 80 s, 1 s and 3 s for VOD.
     */
    private fun loadControlFor(isLive: Boolean): DefaultLoadControl =
        // Durações de buffer separadas para live e VOD.
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                if (isLive) 30_000 else 40_000,
                if (isLive) 60_000 else 80_000,
                if (isLive) 1_500 else 1_000,
                if (isLive) 5_000 else 3_000
            )
            .build()

    private fun listFor(tracks: Tracks, type: Int): List<TrackRef> =
        tracks.groups.filter { it.type == type }.flatMap { group ->
            (0 until group.length).map { i -> TrackRef(group, i) }
        }

    private fun rebuildRegistries(tracks: Tracks) {
        audioRegistry = listFor(tracks, C.TRACK_TYPE_AUDIO)
        textRegistry = listFor(tracks, C.TRACK_TYPE_TEXT)
        videoRegistry = listFor(tracks, C.TRACK_TYPE_VIDEO)
    }

    private fun trackJson(ref: TrackRef, type: Int, index: Int): String {
        val f = ref.group.getTrackFormat(ref.trackIndexInGroup)
        // A missing language becomes "und", which parseLanguageCode names. So the "Audio N" or
        // "Legenda N" fallback is reached only for a code that parseLanguageCode does not know.
        val language = f.language ?: "und"
        val o = JSONObject().apply {
            put("index", index)
            put("language", language)
            // isDefault reports whether the track is currently selected.
            put("isDefault", ref.group.isTrackSelected(ref.trackIndexInGroup))
            if (f.codecs != null) put("codec", f.codecs)
            when (type) {
                C.TRACK_TYPE_AUDIO -> {
                    // Prioriza Format.label, depois o nome do idioma e por
                    // último "Audio N".
                    val title = f.label
                        ?: parseLanguageCode(language)
                        ?: "Audio ${index + 1}"
                    put("label", title)
                    if (f.channelCount != Format.NO_VALUE) put("channels", f.channelCount)
                }
                C.TRACK_TYPE_TEXT -> {
                    val title = f.label
                        ?: parseLanguageCode(language)
                        ?: "Legenda ${index + 1}"
                    put("label", title)
                    put("isForced", (f.selectionFlags and C.SELECTION_FLAG_FORCED) != 0)
                }
                else -> {
                    if (f.width != Format.NO_VALUE) put("width", f.width)
                    if (f.height != Format.NO_VALUE) put("height", f.height)
                    if (f.averageBitrate != Format.NO_VALUE) put("bitrate", f.averageBitrate)
                }
            }
        }
        return o.toString()
    }

    private fun tracksArray(list: List<TrackRef>, type: Int): JSONArray {
        val arr = JSONArray()
        // The index is the position in the registry, and each track string is parsed back into an
        // object so it nests in the array.
        list.forEachIndexed { idx, ref -> arr.put(JSONObject(trackJson(ref, type, idx))) }
        return arr
    }

    private fun tracksJson(): String = JSONObject().apply {
        put("sessionId", sessionId)
        put("audio", tracksArray(audioRegistry, C.TRACK_TYPE_AUDIO))
        put("subtitle", tracksArray(textRegistry, C.TRACK_TYPE_TEXT))
        put("video", tracksArray(videoRegistry, C.TRACK_TYPE_VIDEO))
    }.toString()

    private fun maybeEmitDuration() {
        val p = exoPlayer ?: return
        val d = p.duration
        // Unset, zero and repeated durations are skipped, so a live stream with an unknown
        // duration emits nothing.
        if (d != C.TIME_UNSET && d > 0 && d != lastEmittedDurationMs) {
            lastEmittedDurationMs = d
            emitRaw("durationchange", """{"sessionId":$sessionId,"duration":$d}""")
        }
    }

    private fun errorJson(e: PlaybackException): String {
        // Codes are grouped by thousands: 2001 gives NETWORK_ERROR, and any code outside the four
        // ranges gives PLAYBACK_ERROR.
        val code = when (e.errorCode) {
            in 2000..2999 -> "NETWORK_ERROR"
            in 3000..3999 -> "MEDIA_NOT_SUPPORTED"
            in 4000..4999 -> "DECODE_ERROR"
            in 6000..6999 -> "DRM_ERROR"
            else -> "PLAYBACK_ERROR"
        }
        // httpStatus is present only when the direct cause is a bad HTTP response code.
        val httpStatus = (e.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        return JSONObject().apply {
            put("sessionId", sessionId)
            put("code", code)
            put("message", e.message ?: e.errorCodeName)
            put("details", JSONObject().apply {
                put("errorCode", e.errorCode)
                put("errorCodeName", e.errorCodeName)
                if (httpStatus != null) put("httpStatus", httpStatus)
            })
        }.toString()
    }

    private fun refreshSnapshot() {
        val p = exoPlayer
        statusSnapshot = JSONObject().apply {
            put("sessionId", sessionId)
            put("state", currentNativeState)
            put("currentTime", p?.currentPosition ?: 0L)
            // An unset duration and a missing player both give 0.
            put("duration", if (p != null && p.duration != C.TIME_UNSET) p.duration else 0L)
            put("bufferedTime", p?.bufferedPosition ?: 0L)
            put("isPlaying", p?.isPlaying ?: false)
            put("volume", volumePct)
            put("muted", muted)
        }.toString()
    }
}

/**
 * Returns a display name for an ISO 639 language code, or null if the code is not known.
 */
internal fun parseLanguageCode(code: String): String? = when (code.lowercase()) {
    "por", "pt" -> "Portugues"
    "pt-br" -> "Portugues (BR)"
    "eng", "en" -> "English"
    "spa", "es" -> "Espanol"
    "fra", "fr" -> "Francais"
    "deu", "de" -> "Deutsch"
    "ita", "it" -> "Italiano"
    "jpn", "ja" -> "Japones"
    "und" -> "Indefinido"
    else -> null
}
