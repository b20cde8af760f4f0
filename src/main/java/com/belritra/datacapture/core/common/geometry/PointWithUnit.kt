package com.belritra.datacapture.core.common.geometry

/**
 * A point whose coordinates each carry their own unit.
 */
class PointWithUnit
