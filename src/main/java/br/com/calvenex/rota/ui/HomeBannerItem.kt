/*
 * Renders a lazy-list item as a banner that shows the busy text in the primary colour.
 */
package br.com.calvenex.rota.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeBannerItem(private val busy: String) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
      Banner(busy, PC.primary)
   }
}
