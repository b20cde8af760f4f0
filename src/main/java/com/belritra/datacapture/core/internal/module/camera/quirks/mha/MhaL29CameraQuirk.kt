/*
 * For models matching mha-l29, reports the focus as fixed through a getter and sets
 * hasValidAutoFocusFrameRate to true in a copy of the inherited settings.
 */
package com.belritra.datacapture.core.internal.module.camera.quirks.mha

import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraSettings
import com.belritra.datacapture.core.internal.module.camera.device.quirks.base.CameraQuirkBase

internal object MhaL29CameraQuirk : CameraQuirkBase() {
    override val modelPattern: String = "mha-l29"

    override val isFocusFixed: Boolean
        get() = true

    override val settings: CameraSettings =
        super.settings.copy(hasValidAutoFocusFrameRate = true)
}
