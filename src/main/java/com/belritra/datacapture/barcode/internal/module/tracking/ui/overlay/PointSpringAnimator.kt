/*
 * Moves a view toward target points using two independent spring animations, one on horizontal and
 * one on vertical translation, both starting from the given point.
 */
package com.belritra.datacapture.barcode.internal.module.tracking.ui.overlay

import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import com.belritra.datacapture.core.common.geometry.Point

internal class PointSpringAnimator(view: View, start: Point) {

    private val xAnimation = SpringAnimation(
        view,
        DynamicAnimation.TRANSLATION_X
    ).apply {
        setStartValue(start.x)
    }

    private val yAnimation = SpringAnimation(
        view,
        DynamicAnimation.TRANSLATION_Y
    ).apply {
        setStartValue(start.y)
    }

    /**
     * If a spring is already running, it is retargeted rather than restarted, so the motion
     * continues smoothly toward the new point.
     */
    fun animateTo(final: Point) {
        xAnimation.animateToFinalPosition(final.x)
        yAnimation.animateToFinalPosition(final.y)
    }
}
