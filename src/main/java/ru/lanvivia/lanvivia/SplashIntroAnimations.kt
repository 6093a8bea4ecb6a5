/*
 * Starts the splash alpha and scale animations at the same time in the caller's scope and returns
 * only the scale job, so joining it does not wait for the fade.
 */
package ru.lanvivia.lanvivia

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.splashIntroAnimations(
    alpha: Animatable<Float, AnimationVector1D>,
    scale: Animatable<Float, AnimationVector1D>,
): Job {
    launch { alpha.fadeInAlpha() }
    return launch { scale.scaleInSplash() }
}
