package com.belritra.datacapture.barcode.tracking.data

/**
 * A barcode followed from frame to frame.
 */
class TrackedBarcode
