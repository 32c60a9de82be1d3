/*
 * Holds a requested video rectangle together with the viewport size that its coordinates are
 * measured in.
 */
package com.dranedex.tv.player

data class DisplayRectRequest(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val viewportWidth: Float,
    val viewportHeight: Float,
)
