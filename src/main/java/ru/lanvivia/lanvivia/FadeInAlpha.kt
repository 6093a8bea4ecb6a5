/*
 * Suspending animation that takes a float Animatable to full value with easing.
 */
package ru.lanvivia.lanvivia

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun Animatable<Float, AnimationVector1D>.fadeInAlpha() {
    // Runs for 280 ms from the current value to 1 and returns only when the animation ends.
    animateTo(1f, tween(280, easing = FastOutSlowInEasing))
}
