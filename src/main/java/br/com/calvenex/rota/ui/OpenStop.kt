package br.com.calvenex.rota.ui

import br.com.calvenex.rota.data.Parada

/**
 * Opens the stop screen by the stop's cpvnid, not by its position in the list.
 */
@Suppress("FunctionName")
private fun HomeScreenItem13Stop(nav: (Scr) -> Unit, p: Parada) { nav(Scr.Stop(p.cpvnid)) }
