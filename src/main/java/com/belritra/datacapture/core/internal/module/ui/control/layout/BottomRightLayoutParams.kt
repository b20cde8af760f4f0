/*
 * Holds one fixed pair of layout params for a control. The linear params copy
 * ControlLayout.createLinearParams() and add a start margin. The relative params wrap content and
 * anchor the view to the parent's bottom end.
 */
package com.belritra.datacapture.core.internal.module.ui.control.layout

import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.belritra.datacapture.core.internal.sdk.utils.pxFromDp

internal class BottomRightLayoutParams : ControlLayout.Params {
    /**
     * Created once per instance, so every read of linearParams returns this same object.
     */
    private val LINEAR_PARAMS = run {
        LinearLayout.LayoutParams(ControlLayout.createLinearParams()).apply { setMarginStart(16.pxFromDp()) }
    }

    private val RELATIVE_PARAMS = run {
        RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.ALIGN_PARENT_END)
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            // The larger bottom offset here lifts the view above the parent's bottom edge.
            bottomMargin = 54.pxFromDp()
            rightMargin = 16.pxFromDp()
        }
    }

    /**
     * Callers receive the shared object, so any change they make is seen by later reads.
     */
    override val linearParams: LinearLayout.LayoutParams
        get() = LINEAR_PARAMS

    override val relativeParams: RelativeLayout.LayoutParams
        get() = RELATIVE_PARAMS
}
