/*
 * Holds one order line and converts it to and from JSON.
 */
package br.com.calvenex.rota.data

import org.json.JSONObject

/** Item de um pedido. */
data class Item(val pronid: Long, val produto: String, val quantidade: Double) {
    /**
     * qtd lets a caller write a quantity other than the stored one.
     */
    fun toJson(qtd: Double = quantidade) =
        JSONObject().put("pronid", pronid).put("produto", produto).put("quantidade", qtd)

    /**
     * Missing fields become 0 or an empty name, and a NaN quantity becomes 0.0.
     */
    companion object { fun from(o: JSONObject) = Item(o.optLong("pronid"), o.optString("produto", ""), o.optDouble("quantidade", 0.0).let { if (it.isNaN()) 0.0 else it }) }
}
