package com.belritra.datacapture.core.internal.module.camera.device.quirks

/**
 * What the camera of a model can do and needs, as a quirk reports it.
 */
internal data class CameraSettings(
    val supportsAutofocus: Boolean = true,
    val hasSlowAutofocus: Boolean = true,
    val hasValidAutoFocusFrameRate: Boolean = false,
    val needsOrientationFlip: Boolean = false,
    val exposureCompensation: Float = 0.0f
)
