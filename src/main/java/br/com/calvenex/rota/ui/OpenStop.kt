/*
 * Opens a stop by passing Scr.Stop with its cpvnid to nav.
 */
package br.com.calvenex.rota.ui

import br.com.calvenex.rota.data.Parada

private fun openStop(nav: (Scr) -> Unit, p: Parada) { nav(Scr.Stop(p.cpvnid)) }
