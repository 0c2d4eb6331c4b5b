/*
 * Shows an error message as a list item: a primary-coloured Banner without a button.
 */
package br.com.calvenex.rota.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.errorBanner(msg: String) {
    Banner(msg, PC.primary)
}
