package com.belritra.datacapture.barcode.internal.module.tracking.ui.overlay

import android.util.SizeF

/**
 * The size of a data capture view and its display rotation (a Surface.ROTATION_* value).
 */
internal data class DataCaptureViewSize(val size: SizeF, val rotation: Int)
