package br.com.calvenex.rota.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import br.com.calvenex.rota.data.Parada

/** Linha de uma parada na lista da tela inicial; o clique é lembrado por nav e parada. */
@Composable
internal fun LazyItemScope.HomeStopItem(
    items: List<Parada>,
    i: Int,
    paradas: List<Parada>,
    next: Parada?,
    nav: (Parada) -> Unit,
    stopStatus: (Parada) -> String,
) {
    val p = items[i]
    // indexOf gives -1 when p is not in paradas, so idx is 0 then; otherwise it is the 1-based
    // position.
    val idx = paradas.indexOf(p) + 1
    val st = stopStatus(p)
    // Compares by cpvnid, not equality; a null next marks no row as next.
    val isNext = next?.cpvnid == p.cpvnid
    // Keyed on nav and p so the lambda stays the same across recompositions.
    val onClick: () -> Unit = remember(nav, p) { { nav(p) } }
    StopRow(idx, p, st, isNext, onClick)
}
