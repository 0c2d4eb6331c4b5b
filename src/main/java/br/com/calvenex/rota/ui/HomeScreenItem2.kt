package br.com.calvenex.rota.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
@Composable
private fun LazyItemScope.HomeScreenItem2(msgDelegate: MutableState<String>) {
    // Reading .value here makes the banner recompose whenever the message changes.
    Banner(msgDelegate.value, PC.primary)
}
