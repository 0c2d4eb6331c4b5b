package br.com.calvenex.rota.data

import br.com.calvenex.rota.core.LatLng
import org.json.JSONObject

/**
 * Uma parada na rota do entregador (uma nota/pedido a entregar).
 * Coordenadas podem ser NaN quando ausentes no JSON.
 */
data class Parada(
    val cpvnid: Long,
    val pedido: Long,
    val ordem: Int,
    val clienteId: Long,
    val cliente: String,
    val endereco: String,
    val complemento: String,
    val lat: Double,                // NaN se ausente
    val lng: Double,                // NaN se ausente
    val itens: List<Item>,
    val status: String,             // "pendente" quando vazio
    val justificativa: String,
    val precisaFoto: Boolean,
    val retnid: Long,
    // Fonte do endereço exibido; começa com "NF" quando o endereço vem da nota.
    val enderecoFonte: String = "",
) {
    /**
     * A new LatLng is built on every read.
     */
    val pos: LatLng get() = LatLng(lat, lng)
    val hasPos: Boolean get() = pos.isValid()

    /** true quando o endereço exibido é da nota. */
    val enderecoDaNota: Boolean get() = enderecoFonte.trim().uppercase().startsWith("NF")

    companion object {
        /** Constrói do JSON, associando o id da rota (retnid). */
        fun from(o: JSONObject, retnid: Long): Parada {
            val itens = mutableListOf<Item>()
            // A missing "itens" array gives an empty list, and entries that are not objects are
            // skipped, so list positions may not match JSON indices.
            o.optJSONArray("itens")?.let { arr ->
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { itens += Item.from(it) }
            }
            // The opt* reads never throw. Missing ids and ordem become 0, a blank cliente becomes
            // "Cliente", a blank or missing status becomes "pendente", and absent lat/lng stay
            // NaN, which hasPos then sees.
            return Parada(
                cpvnid = o.optLong("cpvnid"),
                pedido = o.optLong("pedido"),
                ordem = o.optInt("ordem"),
                clienteId = o.optLong("cliente_id"),
                cliente = o.optString("cliente", "").ifBlank { "Cliente" },
                endereco = o.optString("endereco", ""),
                complemento = o.optString("complemento", ""),
                lat = o.optDouble("lat", Double.NaN),
                lng = o.optDouble("lng", Double.NaN),
                itens = itens,
                status = o.optString("status", Status.PENDENTE).ifBlank { Status.PENDENTE },
                justificativa = o.optString("justificativa", ""),
                precisaFoto = o.optBoolean("precisa_foto", false),
                retnid = retnid,
                enderecoFonte = o.optString("endereco_fonte", "").trim(),
            )
        }
    }
}
