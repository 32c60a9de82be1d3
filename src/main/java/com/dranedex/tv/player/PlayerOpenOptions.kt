/*
 * Settings for one PlayerController.open() call. The defaults mean: start at 0, no autoplay, VOD,
 * subtitles off, no extra headers, the default user agent and no bitrate cap.
 */
package com.dranedex.tv.player

data class PlayerOpenOptions(
    val sessionId: Int,
    val url: String,
    val startPositionMs: Long = 0L,
    val autoPlay: Boolean = false,
    val isLive: Boolean = false,
    val preferredAudioLanguage: String? = null,
    val preferredSubtitleLanguage: String? = null,
    val enableSubtitles: Boolean = false,
    val headers: Map<String, String> = emptyMap(),
    val userAgent: String? = null,
    val maxVideoBitrate: Int? = null,
    val forceLowestBitrate: Boolean = false,
)
