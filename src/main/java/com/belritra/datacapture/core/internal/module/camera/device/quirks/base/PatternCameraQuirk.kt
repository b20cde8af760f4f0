package com.belritra.datacapture.core.internal.module.camera.device.quirks.base

import com.belritra.datacapture.core.internal.module.camera.device.quirks.CameraQuirk

/**
 * A quirk for a family of models: its modelPattern covers a series (e.g. by a digit range)
 * rather than naming one model.
 */
internal abstract class PatternCameraQuirk : CameraQuirk()
