package com.belritra.datacapture.barcode.tracking.data

import com.belritra.datacapture.core.common.geometry.Quadrilateral

/**
 * A barcode followed from frame to frame: its tracking identifier and where it is now.
 */
class TrackedBarcode(val identifier: Int, val location: Quadrilateral)
