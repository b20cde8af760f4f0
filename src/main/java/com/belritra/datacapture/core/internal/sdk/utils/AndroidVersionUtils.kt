package com.belritra.datacapture.core.internal.sdk.utils

import android.os.Build

/**
 * Check if the current Android version is at least the given version.
 */
fun isAtLeastAndroidVersion(version: Int) = Build.VERSION.SDK_INT >= version
