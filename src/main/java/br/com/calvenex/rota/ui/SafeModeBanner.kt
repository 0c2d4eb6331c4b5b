/*
 * List item saying route tracking was paused after repeated crashes. Its single button calls
 * onSafeModeRetry.
 */
package br.com.calvenex.rota.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.safeModeBanner(onSafeModeRetry: () -> Unit) {
    // The caller's onSafeModeRetry decides how route tracking resumes.
    Banner(
        "O app fechou com erro algumas vezes. O acompanhamento da rota foi pausado.",
        PC.error, "Tentar de novo", onSafeModeRetry
    )
}
