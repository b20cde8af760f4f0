/*
 * For models matching scanpal eda50, disables both autofocus flags in settings and, after setting
 * the focus distance, applies focus through applyFocusMode on API 23 (M) and later, or through
 * applyAutoFocus on older releases.
 */
package com.belritra.datacapture.core.internal.module.camera.quirks.scanpal

import android.hardware.Camera
import android.os.Build
import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraQuirk
import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraSettings
import kotlin.math.max

internal object ScanpalEda50CameraQuirk : CameraQuirk() {
    override val modelPattern: String = "scanpal eda50"

    override val settings: CameraSettings =
        super.settings.copy(supportsAutofocus = false, hasSlowAutofocus = false)

    override fun applyParameters(camParams: Camera.Parameters, initialFocus: Float, maxFps: Float) {
        applyFocusDistance(camParams, max(settings.exposureCompensation, maxFps))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Returns here so the pre-23 autofocus path below never also runs on newer releases.
            applyFocusMode(camParams, initialFocus)
            return
        }

        // Below API 23 the auto focus is applied as if the camera were not running yet.
        applyAutoFocus(camParams, initialFocus, isCameraInReady = false)
    }
}
