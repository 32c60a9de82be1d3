/*
 * Saved playback for restorePlayback; the default instance, with valid set to false, means there
 * is nothing to restore.
 */
package com.dranedex.tv.player

internal data class SuspendState(
    val valid: Boolean = false,
    val wasPlaying: Boolean = false,
    val isLive: Boolean = false,
    val positionMs: Long = 0,
    val url: String = "",
)
