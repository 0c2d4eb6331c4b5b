/*
 * List-item banner that reports missing permissions and navigates to Scr.Perms when its button is
 * tapped.
 */
package br.com.calvenex.rota.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.permissionsWarning(nav: (Scr) -> Unit) {
  Banner(
    text = "Faltam permissões para acompanhar a rota.",
    color = PC.warning,
    cta = "Ver permissões",
    onClick = { nav(Scr.Perms) }
  )
}
