package com.belritra.datacapture.core.internal.module.ui.control.layout

import android.content.Context
import android.widget.LinearLayout
import android.widget.RelativeLayout

/**
 * A row of controls for one corner of a RelativeLayout: the row places itself with
 * [Params.relativeParams], and each control added without layout params gets
 * [Params.linearParams].
 */
internal abstract class ControlLayout(context: Context, private val params: Params) : LinearLayout(context) {

    interface Params {
        val linearParams: LinearLayout.LayoutParams
        val relativeParams: RelativeLayout.LayoutParams
    }

    init {
        orientation = HORIZONTAL
        // The row places itself in its RelativeLayout parent using the corner params.
        layoutParams = params.relativeParams
    }

    /**
     * addView uses this for children that come without layout params.
     */
    override fun generateDefaultLayoutParams(): LinearLayout.LayoutParams = params.linearParams

    companion object {
        /**
         * Wrap-content in both directions; each call gives a new LayoutParams.
         */
        fun createLinearParams() = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }
}
