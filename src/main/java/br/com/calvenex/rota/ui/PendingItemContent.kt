/*
 * Renders one stop row from items by index, deriving its route number, its Repo status and whether
 * it is the next pending stop.
 */
package br.com.calvenex.rota.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import br.com.calvenex.rota.data.Parada
import br.com.calvenex.rota.sync.Repo

class PendingItemContent(
    private val items: List<Parada>,
    private val all: List<Parada>,
    private val pend: List<Parada>,
    private val onOpen: (Parada) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val parada = items[index]
        // The number is 1-based, and a stop absent from all gets 0.
        val num = all.indexOf(parada) + 1
        val status = Repo.status(parada)
        // Requires pend to be non-empty, since first() throws otherwise.
        val proxima = parada == pend.first()
        val onClick = remember(onOpen, parada) { { onOpen(parada) } }
        StopRow(num, parada, status, proxima, onClick)
    }

}
