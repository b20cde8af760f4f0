/*
 * Follows the same steps as the glass 2 quirk, but uses a fixed focus distance of -1.5f instead of
 * one derived from settings and maxFps.
 */
package com.belritra.datacapture.core.internal.module.camera.quirks.glass

import android.hardware.Camera
import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraQuirk
import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraSettings
import kotlin.math.max
import kotlin.math.min

internal object Glass2OemCameraQuirk : CameraQuirk() {
    /**
     * Backslashes escape the parentheses in the regular expression, so they match the literal text
     * glass 2 (oem).
     */
    override val modelPattern: String = "glass 2 \\(oem\\)"

    override val settings: CameraSettings =
        super.settings.copy(supportsAutofocus = false, hasSlowAutofocus = false)

    override fun applyParameters(camParams: Camera.Parameters, initialFocus: Float, maxFps: Float) {
        applyAutoFocus(camParams, initialFocus, isCameraInReady = false)
        applyFocusDistance(camParams, -1.5f)

        val width = camParams.previewSize.width
        val height = camParams.previewSize.height
        // The width gets the longer side.
        camParams.setPreviewSize(max(width, height), min(width, height))
    }
}
