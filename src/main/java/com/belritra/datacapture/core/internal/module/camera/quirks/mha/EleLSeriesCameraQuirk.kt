/*
 * Matches models named ele-l followed by exactly two digits, such as ele-l29, and adds nothing
 * else.
 */
package com.belritra.datacapture.core.internal.module.camera.quirks.mha

import com.belritra.datacapture.core.internal.module.camera.device.quirks.base.PatternCameraQuirk

internal object EleLSeriesCameraQuirk : PatternCameraQuirk() {
    override val modelPattern: String = "ele-l[0-9]{2}"
}
