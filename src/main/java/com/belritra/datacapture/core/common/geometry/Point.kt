package com.belritra.datacapture.core.common.geometry

/**
 * A point in view coordinates: x to the right, y downwards.
 */
data class Point(val x: Float, val y: Float)
