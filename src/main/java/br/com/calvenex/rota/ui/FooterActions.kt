/*
 * Ends a lazy list with a full-width outlined "Ajuda" button that passes Scr.Help to nav, spaced 4
 * dp above and 24 dp below.
 */
package br.com.calvenex.rota.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.footerActions(nav: (Scr) -> Unit) {
    Spacer(Modifier.height(4.dp))
    OutlineBigButton("Ajuda", Modifier.fillMaxWidth(), onClick = { nav(Scr.Help) })
    Spacer(Modifier.height(24.dp))
}
