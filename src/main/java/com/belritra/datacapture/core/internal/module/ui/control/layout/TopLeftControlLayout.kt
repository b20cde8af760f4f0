/*
 * Builds a ControlLayout whose placement comes from TopLeftLayoutParams.
 */
package com.belritra.datacapture.core.internal.module.ui.control.layout

import android.content.Context

internal class TopLeftControlLayout(context: Context) : ControlLayout(context, TopLeftLayoutParams())
