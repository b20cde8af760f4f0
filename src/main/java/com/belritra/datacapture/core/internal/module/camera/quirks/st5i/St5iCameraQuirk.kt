/*
 * Supplies only the model pattern st-5i; everything else comes from CameraQuirk unchanged.
 */
package com.belritra.datacapture.core.internal.module.camera.quirks.st5i

import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraQuirk

internal object St5iCameraQuirk : CameraQuirk() {
    override val modelPattern: String = "st-5i"
}
