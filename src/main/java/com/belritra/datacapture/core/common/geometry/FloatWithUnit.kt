package com.belritra.datacapture.core.common.geometry

/**
 * A value with the unit it is measured in.
 */
data class FloatWithUnit(val value: Float, val unit: MeasureUnit?)
