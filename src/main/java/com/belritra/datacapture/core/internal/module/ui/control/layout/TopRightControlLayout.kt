/*
 * Builds a ControlLayout whose placement comes from TopRightLayoutParams.
 */
package com.belritra.datacapture.core.internal.module.ui.control.layout

import android.content.Context

internal class TopRightControlLayout(context: Context) : ControlLayout(context, TopRightLayoutParams())
