/*
 * Runs the splash fade-out: alpha drops to 0 while scale grows to 1.06, both over 300 ms with
 * FastOutSlowIn easing in parallel coroutines.
 */
package ru.lanvivia.lanvivia

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.splashIntroFades(
    alpha: Animatable<Float, AnimationVector1D>,
    scale: Animatable<Float, AnimationVector1D>,
): Job {
    launch {
        alpha.animateTo(
            0f,
            tween(durationMillis = 300, easing = FastOutSlowInEasing),
        )
    }
    // Only the scale job is returned; both animations start together and last 300 ms, so joining
    // it ends about when the fade does.
    return launch {
        scale.animateTo(
            1.06f,
            tween(durationMillis = 300, easing = FastOutSlowInEasing),
        )
    }
}
