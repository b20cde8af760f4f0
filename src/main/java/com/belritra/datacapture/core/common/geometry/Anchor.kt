package com.belritra.datacapture.core.common.geometry

/**
 * The point of a shape that a position refers to.
 */
enum class Anchor {
    /**
     * Nine anchors in three rows, top to bottom, each running left to right.
     */
    TOP_LEFT, TOP_CENTER, TOP_RIGHT,
    CENTER_LEFT, CENTER, CENTER_RIGHT,
    BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
}
