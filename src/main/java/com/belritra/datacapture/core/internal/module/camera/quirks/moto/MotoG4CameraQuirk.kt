/*
 * For moto g (4) or motog3 models, replaces five settings flags and, in applyParameters, zeroes
 * sharpness, sets a focus distance, then applies autofocus as if the camera were not ready.
 */
package com.belritra.datacapture.core.internal.module.camera.quirks.moto

import android.hardware.Camera
import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraQuirk
import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraSettings
import kotlin.math.max

internal object MotoG4CameraQuirk : CameraQuirk() {
    override val modelPattern: String = "moto g \\(4\\)|motog3"

    override val settings: CameraSettings = super.settings.copy(
        needsOrientationFlip = false,
        supportsAutofocus = false,
        hasSlowAutofocus = true,
        exposureCompensation = 0.0f,
        hasValidAutoFocusFrameRate = false
    )

    override fun applyParameters(camParams: Camera.Parameters, initialFocus: Float, maxFps: Float) {
        camParams.set("sharpness", "0")
        // With exposureCompensation at 0.0f, this passes maxFps whenever maxFps is at least zero.
        applyFocusDistance(camParams, max(settings.exposureCompensation, maxFps))
        applyAutoFocus(camParams, initialFocus, isCameraInReady = false)
    }
}
