package com.belritra.datacapture.core.common.geometry

/**
 * FRACTION is relative to a reference length, PIXEL is in pixels, DIP in density-independent
 * pixels.
 */
enum class MeasureUnit {
    /**
     * A FRACTION value is a share of the reference length, e.g. 0.5 for half.
     */
    FRACTION,
    PIXEL,
    DIP
}
