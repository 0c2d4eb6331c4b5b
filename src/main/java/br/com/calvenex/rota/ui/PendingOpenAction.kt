/*
 * Wraps a stop as a no-argument callback that opens it by its cpvnid.
 */
package br.com.calvenex.rota.ui

import br.com.calvenex.rota.data.Parada

internal class PendingOpenAction(
    private val onOpen: (Long) -> Unit,
    private val parada: Parada,
) : () -> Unit {
override fun invoke() = onOpen(parada.cpvnid)

}
