/*
 * For models matching glass1, disables both autofocus flags in settings and, in applyParameters,
 * pins the frame rate, sets a focus distance and forces a landscape preview size.
 */
package com.belritra.datacapture.core.internal.module.camera.quirks.glass

import android.hardware.Camera
import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraQuirk
import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraSettings
import kotlin.math.max
import kotlin.math.min

internal object Glass1CameraQuirk : CameraQuirk() {
    override val modelPattern: String = "glass1"

    override val settings: CameraSettings =
        super.settings.copy(supportsAutofocus = false, hasSlowAutofocus = false)

    override fun applyParameters(camParams: Camera.Parameters, initialFocus: Float, maxFps: Float) {
        // Ranges are given in fps times 1000, so this locks the preview at exactly 30 fps.
        camParams.setPreviewFpsRange(30000, 30000)
        applyFocusDistance(camParams, max(settings.exposureCompensation, maxFps))

        val width = camParams.previewSize.width
        val height = camParams.previewSize.height
        // Puts the longer side first, so a 480x640 preview becomes 640x480.
        camParams.setPreviewSize(max(width, height), min(width, height))
    }
}
