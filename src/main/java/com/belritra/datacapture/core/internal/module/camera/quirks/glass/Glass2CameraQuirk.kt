/*
 * For models matching glass 2, disables both autofocus flags in settings, then applies autofocus
 * as if the camera were not ready, a focus distance and a landscape preview size, leaving the
 * frame rate untouched.
 */
package com.belritra.datacapture.core.internal.module.camera.quirks.glass

import android.hardware.Camera
import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraQuirk
import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraSettings
import kotlin.math.max
import kotlin.math.min

internal object Glass2CameraQuirk : CameraQuirk() {
    override val modelPattern: String = "glass 2"

    override val settings: CameraSettings =
        super.settings.copy(supportsAutofocus = false, hasSlowAutofocus = false)

    override fun applyParameters(camParams: Camera.Parameters, initialFocus: Float, maxFps: Float) {
        applyAutoFocus(camParams, initialFocus, isCameraInReady = false)
        applyFocusDistance(camParams, max(settings.exposureCompensation, maxFps))

        val width = camParams.previewSize.width
        val height = camParams.previewSize.height
        // The longer side becomes the width, so 720x1280 is set as 1280x720, and an already
        // landscape size stays the same.
        camParams.setPreviewSize(max(width, height), min(width, height))
    }
}
