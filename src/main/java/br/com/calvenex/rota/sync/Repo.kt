package br.com.calvenex.rota.sync

import br.com.calvenex.rota.App
import br.com.calvenex.rota.data.DiaRota
import br.com.calvenex.rota.data.Parada
import br.com.calvenex.rota.data.Prefs
import br.com.calvenex.rota.data.Status

object Repo {

    /**
     * Status efetivo de uma parada: se o status vindo do servidor já está
     * resolvido, ele vale; senão prevalece o status marcado localmente neste
     * aparelho, quando houver.
     */
    fun status(p: Parada): String {
        if (Status.resolved(p.status)) return p.status
        // The local mark is looked up by `cpvnid` and only counts while the server status is still
        // unresolved.
        return App.prefs.localStatus().get(p.cpvnid) ?: p.status
    }

    fun dia(): DiaRota? = App.prefs.loadDia()

    fun hasPendingToday(): Boolean {
        val d = dia() ?: return false
        // A blank date counts as today. A route dated any other day than `Prefs.hojeSp()` never
        // reports anything pending.
        if (d.data.isNotBlank() && d.data != Prefs.hojeSp()) return false
        return d.paradas.any { !Status.resolved(status(it)) }
    }
}
