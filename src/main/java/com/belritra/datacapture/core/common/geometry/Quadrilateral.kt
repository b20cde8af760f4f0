package com.belritra.datacapture.core.common.geometry

/**
 * Four corners, e.g. the location of a barcode, given clockwise from the top left.
 */
data class Quadrilateral(
    val topLeft: Point,
    val topRight: Point,
    val bottomRight: Point,
    val bottomLeft: Point
)
