/*
 * Keeps the CameraQuirkBase behaviour for models matching nexus 4, changing only
 * hasValidAutoFocusFrameRate to true in its copy of the settings.
 */
package com.belritra.datacapture.core.internal.module.camera.quirks.glass

import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraSettings
import com.belritra.datacapture.core.internal.module.camera.device.quirks.base.CameraQuirkBase

internal object Nexus4CameraQuirk : CameraQuirkBase() {
    override val modelPattern: String = "nexus 4"

    override val settings: CameraSettings =
        super.settings.copy(hasValidAutoFocusFrameRate = true)
}
