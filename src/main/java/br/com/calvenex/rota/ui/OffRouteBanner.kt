/*
 * List-item banner showing how far off the route the user is.
 */
package br.com.calvenex.rota.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.offRouteBanner(nav: (Scr) -> Unit, offKm: Double) {
  // %.1f rounds to one decimal (2.46 becomes 2.5), formatted with the default locale.
  Banner(
    text = "Você está a %.1f km da rota.".format(offKm),
    color = PC.warning,
    cta = "Ver pendentes",
    onClick = { nav(Scr.Pending) }
  )
}
