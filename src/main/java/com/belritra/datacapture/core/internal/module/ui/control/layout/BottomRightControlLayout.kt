/*
 * Builds a ControlLayout whose placement comes from BottomRightLayoutParams.
 */
package com.belritra.datacapture.core.internal.module.ui.control.layout

import android.content.Context

internal class BottomRightControlLayout(context: Context) : ControlLayout(context, BottomRightLayoutParams())
