/*
 * For nexus 5 or nexus 6p models, turns off hasSlowAutofocus and, after setting the focus
 * distance, picks a preview fps range that ends at 30 fps, preferring exactly 7 to 30 fps.
 */
package com.belritra.datacapture.core.internal.module.camera.quirks.glass

import android.hardware.Camera
import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraQuirk
import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraSettings
import kotlin.math.max

internal object Nexus5CameraQuirk : CameraQuirk() {
    override val modelPattern: String = "nexus 5|nexus 6p"

    override val settings: CameraSettings =
        super.settings.copy(hasSlowAutofocus = false)

    override fun applyParameters(camParams: Camera.Parameters, initialFocus: Float, maxFps: Float) {
        applyFocusDistance(camParams, max(settings.exposureCompensation, maxFps))

        // Entries are [min, max] pairs in fps times 1000.
        val hasMinFps = camParams.supportedPreviewFpsRange.any { it[0] == 7000 && it[1] == 30000 }
        if (hasMinFps) {
            camParams.setPreviewFpsRange(7000, 30000)
            return
        }

        // Try to find a range that ends at 30000 and starts as low as possible.
        val range = camParams.supportedPreviewFpsRange
            .filter { it[0] < 30000 && it[1] == 30000 }
            .minByOrNull { it[0] } ?: run {
            // Runs only when no range ends at 30000 with a lower start, for example when only
            // [30000, 30000] exists; autofocus is applied and the fps range stays unchanged.
            applyAutoFocus(camParams, initialFocus, isCameraInReady = false)
            return
        }

        camParams.setPreviewFpsRange(range[0], range[1])
    }
}
