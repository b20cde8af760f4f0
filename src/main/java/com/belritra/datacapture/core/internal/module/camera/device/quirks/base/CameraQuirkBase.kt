package com.belritra.datacapture.core.internal.module.camera.device.quirks.base

import android.hardware.Camera
import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraQuirk

/**
 * A quirk that also tells whether the model's lens has a fixed focus; such a camera is set to
 * FOCUS_MODE_FIXED.
 */
internal abstract class CameraQuirkBase : CameraQuirk() {
    open val isFocusFixed: Boolean
        get() = false

    /**
     * Only fixed-focus models get a change here; every other model's parameters stay as they are.
     */
    override fun applyParameters(camParams: Camera.Parameters, initialFocus: Float, maxFps: Float) {
        if (isFocusFixed) {
            camParams.focusMode = Camera.Parameters.FOCUS_MODE_FIXED
        }
    }
}
