package com.belritra.datacapture.core.internal.module.camera.device.quirks

import android.hardware.Camera
import com.belritra.datacapture.core.internal.module.source.NativeCameraApi

/**
 * Settings and Camera.Parameters changes for the device models that [modelPattern], a regular
 * expression over the model name, matches.
 */
internal abstract class CameraQuirk {
    /**
     * This is a regular expression, not a literal model name, so one quirk may cover several
     * models.
     */
    abstract val modelPattern: String

    open val cameraApi: NativeCameraApi
        get() = NativeCameraApi.DEFAULT

    /**
     * By default autofocus is supported but slow, there is no orientation flip and exposure
     * compensation is 0.
     */
    open val settings: CameraSettings = CameraSettings()

    /**
     * Changes [camParams] for this model before they go to the camera; by default none.
     */
    open fun applyParameters(camParams: Camera.Parameters, initialFocus: Float, maxFps: Float) {
    }

    /**
     * Camera.Parameters has no setter for the focus distance, so it goes under the driver's key.
     */
    protected fun applyFocusDistance(camParams: Camera.Parameters, distance: Float) {
        // Camera.Parameters holds strings, so the float goes in as its toString form, e.g. 0.5f as
        // "0.5".
        camParams.set(KEY_FOCUS_DISTANCE, distance.toString())
    }

    /**
     * Auto focus where the camera offers it. A camera that is not running yet also gets
     * [initialFocus] as the distance its auto focus starts from.
     */
    protected fun applyAutoFocus(camParams: Camera.Parameters, initialFocus: Float, isCameraInReady: Boolean) {
        setFocusModeIfSupported(camParams, Camera.Parameters.FOCUS_MODE_AUTO)
        // A running camera keeps the focus distance it already has.
        if (!isCameraInReady) {
            applyFocusDistance(camParams, initialFocus)
        }
    }

    /**
     * Continuous focus where the camera offers it; otherwise the lens is set to [initialFocus].
     */
    protected fun applyFocusMode(camParams: Camera.Parameters, initialFocus: Float) {
        if (!setFocusModeIfSupported(camParams, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            applyFocusDistance(camParams, initialFocus)
        }
    }

    private fun setFocusModeIfSupported(camParams: Camera.Parameters, mode: String): Boolean {
        // A null list of focus modes counts as unsupported, so the mode is left unchanged.
        val supported = camParams.supportedFocusModes?.contains(mode) == true
        if (supported) {
            camParams.focusMode = mode
        }
        return supported
    }

    companion object {
        const val KEY_FOCUS_DISTANCE = "focus-distance"
    }
}
