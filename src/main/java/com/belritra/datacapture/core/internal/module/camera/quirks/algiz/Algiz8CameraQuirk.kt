/*
 * Ties the model pattern algiz_rt8 to the CAMERA2 native camera API, overriding only these two
 * members of CameraQuirk.
 */
package com.belritra.datacapture.core.internal.module.camera.quirks.algiz

import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraQuirk
import com.belritra.datacapture.core.internal.module.source.NativeCameraApi

internal object Algiz8CameraQuirk : CameraQuirk() {
    override val modelPattern: String = "algiz_rt8"

    override val cameraApi: NativeCameraApi
        get() = NativeCameraApi.CAMERA2

}
