/*
 * Renders a lazy-list footer item: a full-width outlined button that calls the onBack callback
 * given at construction, then 24 dp of bottom space so the button clears the list's end.
 */
package br.com.calvenex.rota.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PendingBackButtonItem(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OutlineBigButton("Voltar ao início", Modifier.fillMaxWidth(), onClick = onBack)
        Spacer(Modifier.height(24.dp))
    }

}
