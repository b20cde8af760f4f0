/*
 * Keeps the CameraQuirkBase behaviour for models matching htc one x, changing only
 * needsOrientationFlip to true in a copy of the inherited settings.
 */
package com.belritra.datacapture.core.internal.module.camera.quirks.htc

import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraSettings
import com.belritra.datacapture.core.internal.module.camera.device.quirks.base.CameraQuirkBase

internal object HtcOneXCameraQuirk : CameraQuirkBase() {
    override val modelPattern: String = "htc one x"

    override val settings: CameraSettings =
        super.settings.copy(needsOrientationFlip = true)
}
