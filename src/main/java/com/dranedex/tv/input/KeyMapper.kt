/*
 * Translates a fixed set of Android TV remote keys (back, media transport and the four color keys)
 * into DOM key, code and keyCode values; any other key code maps to null.
 */
package com.dranedex.tv.input

import android.view.KeyEvent

/**
 * Maps Android TV KeyEvent codes to DOM KeyboardEvent key/code strings.
 * Keys not listed here map to null.
 */
object KeyMapper {

    /**
     * key and code carry the same string in every entry here, and keyCode is passed through
     * exactly as listed.
     */
    data class DomKey(val key: String, val code: String, val keyCode: Int)

    private val INTERCEPT: Map<Int, DomKey> = mapOf(
        KeyEvent.KEYCODE_BACK to DomKey("Escape", "Escape", 27),
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to DomKey("MediaPlayPause", "MediaPlayPause", 0x280C),
        KeyEvent.KEYCODE_MEDIA_PLAY to DomKey("MediaPlay", "MediaPlay", 0x19F),
        KeyEvent.KEYCODE_MEDIA_PAUSE to DomKey("MediaPause", "MediaPause", 0x13),
        KeyEvent.KEYCODE_MEDIA_STOP to DomKey("MediaStop", "MediaStop", 0x19D),
        KeyEvent.KEYCODE_MEDIA_REWIND to DomKey("MediaRewind", "MediaRewind", 0x19C),
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to DomKey("MediaFastForward", "MediaFastForward", 0x1A1),
        KeyEvent.KEYCODE_PROG_RED to DomKey("ColorF0Red", "ColorF0Red", 0x193),
        KeyEvent.KEYCODE_PROG_GREEN to DomKey("ColorF1Green", "ColorF1Green", 0x194),
        KeyEvent.KEYCODE_PROG_YELLOW to DomKey("ColorF2Yellow", "ColorF2Yellow", 0x195),
        KeyEvent.KEYCODE_PROG_BLUE to DomKey("ColorF3Blue", "ColorF3Blue", 0x196),
    )

    /**
     * This is a plain map lookup, so D-pad keys, digits and any other unlisted code return null.
     */
    fun map(androidKeyCode: Int): DomKey? = INTERCEPT[androidKeyCode]
}
