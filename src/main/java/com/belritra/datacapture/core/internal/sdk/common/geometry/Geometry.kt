package com.belritra.datacapture.core.internal.sdk.common.geometry

import android.util.SizeF
import com.belritra.datacapture.core.common.geometry.Point
import com.belritra.datacapture.core.common.geometry.Quadrilateral
import kotlin.math.cos
import kotlin.math.sin

val POINT_ZERO = Point(0f, 0f)

/**
 * Half the width and half the height, e.g. (50, 30) for a 100 by 60 size.
 */
fun SizeF.getCenter(): Point = Point(width / 2, height / 2)

/**
 * Rotates every corner about [pivot]. With y pointing down, positive degrees turn clockwise on
 * screen, as android.graphics.Matrix.postRotate does.
 */
fun Quadrilateral.rotatedDegrees(pivot: Point, degrees: Int): Quadrilateral {
    val radians = Math.toRadians(degrees.toDouble())
    val cos = cos(radians).toFloat()
    val sin = sin(radians).toFloat()
    return map {
        val dx = it.x - pivot.x
        val dy = it.y - pivot.y
        // For example, 90 degrees about (0, 0) moves (1, 0) to about (0, 1), which is below it on
        // screen. Float cos and sin leave tiny non-zero errors, so results are near, not exactly,
        // whole.
        Point(pivot.x + dx * cos - dy * sin, pivot.y + dx * sin + dy * cos)
    }
}

/**
 * Multiplies every coordinate by [scale], i.e. scales about the origin.
 */
fun Quadrilateral.scaled(scale: Float): Quadrilateral = map { Point(it.x * scale, it.y * scale) }

private fun Quadrilateral.map(transform: (Point) -> Point) =
    Quadrilateral(transform(topLeft), transform(topRight), transform(bottomRight), transform(bottomLeft))
