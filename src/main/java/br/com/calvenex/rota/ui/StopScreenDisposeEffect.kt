package br.com.calvenex.rota.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned from a DisposableEffect block, which must end with a dispose result.
 */
class StopScreenDisposeEffect : DisposableEffectResult {
    // Nothing to release when the stop screen leaves composition.
    override fun dispose() {
    }

}
