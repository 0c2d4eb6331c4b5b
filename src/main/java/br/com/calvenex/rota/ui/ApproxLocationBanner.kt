/*
 * List-item banner warning that only approximate location is granted; its button navigates to
 * Scr.Perms through the nav callback.
 */
package br.com.calvenex.rota.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.fineLocationHint(nav: (Scr) -> Unit) {
  Banner(
    text = "Localização APROXIMADA: o app não marca a chegada certa. Ligue \"Localização precisa\" (Usar local exato).",
    color = PC.warning,
    cta = "Ligar localização precisa",
    onClick = { nav(Scr.Perms) }
  )
}
