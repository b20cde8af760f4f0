package com.belritra.datacapture.core.common.geometry

/**
 * The point of a shape that a position refers to.
 */
enum class Anchor
