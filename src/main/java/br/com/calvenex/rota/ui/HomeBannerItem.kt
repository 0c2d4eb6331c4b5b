package br.com.calvenex.rota.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HomeBannerItem(private val busy: MutableState<String>) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
      // Reading busy.value during composition makes the banner update whenever it changes.
      Banner(busy.value, PC.primary)
   }
}
