package com.belritra.datacapture.core.internal.sdk.utils

import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * Pixels for this many density-independent pixels at the display's density.
 */
fun Int.pxFromDp(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()
