/*
 * Ties the model pattern 901kc to the CAMERA2 native camera API, overriding only these two
 * CameraQuirk members.
 */
package com.belritra.datacapture.core.internal.module.camera.quirks.kc901

import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraQuirk
import com.belritra.datacapture.core.internal.module.source.NativeCameraApi

internal object Kc901CameraQuirk : CameraQuirk() {
    override val modelPattern: String = "901kc"

    override val cameraApi: NativeCameraApi
        get() = NativeCameraApi.CAMERA2
}
