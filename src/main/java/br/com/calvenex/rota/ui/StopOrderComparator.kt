/*
 * Sorts Parada stops by ascending ordem using compareValues.
 */
package br.com.calvenex.rota.ui

import br.com.calvenex.rota.data.Parada

internal class StopOrderComparator : Comparator<Parada> {
    override fun compare(a: Parada, b: Parada): Int = compareValues(a.ordem, b.ordem)
}
