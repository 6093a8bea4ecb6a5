/*
 * Suspending animation that takes a float Animatable up to 1 with easing.
 */
package ru.lanvivia.lanvivia

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun Animatable<Float, AnimationVector1D>.scaleInSplash() {
    // Runs for 280 ms from the current value and returns only after the animation ends.
    animateTo(1f, tween(280, easing = FastOutSlowInEasing))
}
