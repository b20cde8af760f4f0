package com.belritra.datacapture.core.internal.sdk.extensions

import android.view.Surface

/**
 * Degrees of a display rotation given as Surface.ROTATION_0, _90, _180 or _270.
 */
fun Int.toAngle(): Int = when (this) {
    // Any other value throws, so pass only Surface.ROTATION_* constants.
    Surface.ROTATION_0 -> 0
    Surface.ROTATION_90 -> 90
    Surface.ROTATION_180 -> 180
    Surface.ROTATION_270 -> 270
    else -> throw IllegalArgumentException("Not a Surface rotation: $this")
}
