package com.belritra.datacapture.core.internal.module.source

/**
 * The Android camera API a camera is driven through. DEFAULT leaves the choice to the SDK;
 * CAMERA2 forces android.hardware.camera2.
 */
enum class NativeCameraApi {
    /**
     * This is what every quirk gets unless it overrides cameraApi.
     */
    DEFAULT,
    CAMERA2
}
