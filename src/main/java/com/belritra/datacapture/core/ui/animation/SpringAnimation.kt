package com.belritra.datacapture.core.ui.animation

import androidx.dynamicanimation.animation.FloatPropertyCompat

/**
 * The spring animations of androidx.dynamicanimation. SpringAnimation is a function because
 * Kotlin does not infer the type parameter of its generic constructor through a typealias.
 */
typealias DynamicAnimation<T> = androidx.dynamicanimation.animation.DynamicAnimation<T>

fun <K> SpringAnimation(target: K, property: FloatPropertyCompat<K>) =
    androidx.dynamicanimation.animation.SpringAnimation(target, property)
