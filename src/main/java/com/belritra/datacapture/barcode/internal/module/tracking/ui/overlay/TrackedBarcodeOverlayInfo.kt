package com.belritra.datacapture.barcode.internal.module.tracking.ui.overlay

import android.view.ViewGroup
import com.belritra.datacapture.barcode.tracking.data.TrackedBarcode
import com.belritra.datacapture.core.common.geometry.Anchor
import com.belritra.datacapture.core.common.geometry.FloatWithUnit
import com.belritra.datacapture.core.common.geometry.MeasureUnit
import com.belritra.datacapture.core.common.geometry.PointWithUnit

/**
 * Container class which keeps the needed information about a tracked barcode
 * shown in the overlay.
 */
internal class TrackedBarcodeOverlayInfo internal constructor(
    trackedBarcode: TrackedBarcode,
    container: ViewGroup?,
    offset: PointWithUnit,
    anchor: Anchor
) {

    companion object {

        /**
         * Converts to pixels by unit. FRACTION is relative to viewWidth, so 0.5 in a 1080 px wide
         * view gives 540. DIP multiplies by density, so 10 at density 2.5 gives 25.
         */
        internal fun FloatWithUnit.toPixels(
            viewWidth: Float,
            density: Float
        ): Float {
            // A null unit throws IllegalStateException rather than defaulting to some unit.
            return when (unit ?: error("Unit of a FloatWithUnit has to be non-null")) {
                MeasureUnit.FRACTION -> this.value * viewWidth
                MeasureUnit.PIXEL -> this.value
                MeasureUnit.DIP -> this.value * density
            }
        }
    }

    /**
     * A tracked barcode that is currently detected and tracked
     */
    var trackedBarcode: TrackedBarcode = trackedBarcode

    /**
     * A view group that should contain the currently tracked barcode.
     */
    private var container = container

    /**
     * A base offset of the [container].
     */
    var offset = offset

    /**
     * A base anchor of the [container]
     */
    var anchor = anchor

    fun getContainer() = container

    fun clearContainer(container: ViewGroup?) {
        this.container = null
    }
}
