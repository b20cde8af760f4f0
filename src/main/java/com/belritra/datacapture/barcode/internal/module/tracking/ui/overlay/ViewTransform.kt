package com.belritra.datacapture.barcode.internal.module.tracking.ui.overlay

import com.belritra.datacapture.core.common.geometry.Point
import com.belritra.datacapture.core.common.geometry.Quadrilateral
import com.belritra.datacapture.core.internal.sdk.common.geometry.POINT_ZERO
import com.belritra.datacapture.core.internal.sdk.common.geometry.getCenter
import com.belritra.datacapture.core.internal.sdk.common.geometry.rotatedDegrees
import com.belritra.datacapture.core.internal.sdk.common.geometry.scaled
import com.belritra.datacapture.core.internal.sdk.extensions.toAngle
import kotlin.math.max

/**
 * ViewTransform is a rotation and scale applied to a quadrilateral in a single step.
 */
internal class ViewTransform(
    private val scale: Float,
    private val rotationPivot: Point,
    private val rotationDegrees: Int
) {
    companion object {

        private val IDENTITY = ViewTransform(1.0f, POINT_ZERO, 0)

        fun getIdentity(): ViewTransform = IDENTITY

        fun create(
            from: DataCaptureViewSize,
            to: DataCaptureViewSize
        ): ViewTransform {
            // Equal sizes skip the computation and return the shared identity instance.
            if (from == to) {
                return getIdentity()
            }
            val sourceSize = from.size
            val targetSize = to.size
            val xScale = targetSize.width / sourceSize.width
            val yScale = targetSize.height / sourceSize.height
            // The larger of the two ratios is used. For example, 1000x500 to 500x500 gives xScale
            // 0.5 and yScale 1, so scale is 1; 1000x500 to 500x250 gives 0.5.
            val scale = max(xScale, yScale)
            // The pivot is the centre of the source size, so rotation happens in source
            // coordinates.
            val pivot = from.size.getCenter()
            // Rotation is target minus source in degrees, so it turns from-orientation content
            // into to-orientation.
            val rotationDiff =
                to.rotation.toAngle() - from.rotation.toAngle()
            return ViewTransform(
                scale,
                pivot,
                rotationDiff
            )
        }
    }

    /**
     * Apply the transformation to a given [Quadrilateral].
     * Rotation and scaling are skipped when they would have no effect.
     */
    fun apply(quadrilateral: Quadrilateral): Quadrilateral {
        // Rotation runs before scaling because the pivot is expressed in unscaled source
        // coordinates.
        val rotated = if (rotationDegrees != 0) {
            quadrilateral.rotatedDegrees(
                rotationPivot,
                rotationDegrees
            )
        } else {
            quadrilateral
        }
        return if (scale != 1.0f) rotated.scaled(scale) else rotated
    }
}
