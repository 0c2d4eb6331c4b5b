/*
 * Builds fixed responses shaped like the real API, so the demo mode can run without a network.
 * login accepts any plate that normalizes and any password that isn't blank. roteiro returns one
 * route of four stops, sync echoes every event id back as accepted, and versao reports the
 * installed build's own code and name. No state is kept between calls, so results don't depend on
 * call order; only the date in roteiro comes from Prefs.hojeSp().
 */
package br.com.calvenex.rota.net

import br.com.calvenex.rota.BuildConfig
import br.com.calvenex.rota.core.Placa
import br.com.calvenex.rota.data.Prefs
import org.json.JSONArray
import org.json.JSONObject

// Servidor simulado do modo demonstração, com respostas fixas no formato da API.
object FakeServer {

    /**
     * A plate that Placa.normalize rejects yields 400 before the password is checked. After that,
     * any non-blank password succeeds, and the normalized plate, not the raw input, is echoed in
     * veiculo.
     */
    fun login(placa: String, senha: String): ApiResult {
        val limpa = Placa.normalize(placa)
            ?: return ApiResult.Fail(400, "Placa inválida.", null)
        if (senha.isBlank())
            return ApiResult.Fail(401, "Senha incorreta.", null)
        return ApiResult.Ok(JSONObject()
            .put("ok", true)
            .put("token", "demo-token-0000000000000000000000")
            .put("expira_em", "2099-01-01T00:00:00Z")
            .put("veiculo", JSONObject()
                .put("id", 0).put("placa", limpa)
                .put("descricao", "Veículo de demonstração")
                .put("motorista", "Motorista Demo")))
    }

    /**
     * One product line of a stop, with the keys the route parser reads per item.
     */
    private fun item(pronid: Int, nome: String, q: Int) =
        JSONObject().put("pronid", pronid).put("produto", nome).put("quantidade", q)

    /**
     * Several fields derive from cpvnid: cpvnid 3 gives pedido 5003 and cliente_id 803. Every stop
     * starts as pendente, with an empty justification and no photo required, and the items keep
     * the order they were passed in.
     */
    private fun parada(cpvnid: Int, ordem: Int, cliente: String, end: String,
                       lat: Double, lng: Double, vararg itens: JSONObject) =
        JSONObject()
            .put("cpvnid", cpvnid)
            .put("pedido", cpvnid + 5000)
            .put("ordem", ordem)
            .put("cliente_id", 800 + cpvnid)
            .put("cliente", cliente)
            .put("endereco", end)
            .put("complemento", "")
            .put("lat", lat).put("lng", lng)
            .put("itens", JSONArray().apply { itens.forEach { put(it) } })
            .put("status", "pendente")
            .put("justificativa", "")
            .put("precisa_foto", false)

    /**
     * The stops are put in ordem 1 to 4, each ordem matching its cpvnid, with fixed coordinates
     * and items.
     */
    fun roteiro(): ApiResult {
        val paradas = JSONArray()
            .put(parada(1, 1, "Padaria Demonstração 1",
                "Rua das Flores, 100, Centro, Santo André - SP", -23.6545, -46.5320,
                item(12, "PAO FRANCES 12H", 10), item(31, "BISNAGUINHA 300G", 6)))
            .put(parada(2, 2, "Mercado Demonstração 2",
                "Av. Industrial, 500, Jardim, Santo André - SP", -23.6600, -46.5250,
                item(12, "PAO FRANCES 12H", 20)))
            .put(parada(3, 3, "Lanchonete Demonstração 3",
                "Rua Coronel Oliveira, 45, Vila Assunção, Santo André - SP", -23.6680, -46.5350,
                item(44, "PAO DE FORMA 500G", 4), item(51, "BOLO DE FUBA", 2)))
            .put(parada(4, 4, "Empório Demonstração 4",
                "Rua Catequese, 900, Jardim, Santo André - SP", -23.6620, -46.5420,
                item(12, "PAO FRANCES 12H", 15)))

        // The vehicle plate here is fixed and does not follow the plate given to login. The config
        // block carries the thresholds the tracking code reads, such as a 250 m arrival radius and
        // a 30 s GPS interval.
        return ApiResult.Ok(JSONObject()
            .put("ok", true)
            .put("data", Prefs.hojeSp())
            .put("veiculo", JSONObject().put("id", 0).put("placa", "DEM0A00"))
            .put("roteiros", JSONArray().put(JSONObject()
                .put("retnid", 1)
                .put("titulo", "DEMONSTRAÇÃO - ROTA 1")
                .put("paradas", paradas)))
            .put("base", JSONObject().put("lat", -23.6500).put("lng", -46.5300))
            .put("config", JSONObject()
                .put("raio_chegada_m", 250)
                .put("permanencia_min_s", 90)
                .put("desvio_rota_km", 5)
                .put("intervalo_gps_s", 30)
                .put("telefone_escritorio", "")))
    }

    /**
     * Each event's id goes into aceitos in the order received, while repetidos, recusados and
     * comandos are always empty. A body without eventos yields an empty aceitos.
     */
    fun sync(body: JSONObject): ApiResult {
        val ids = JSONArray()
        body.optJSONArray("eventos")?.let { lista ->
            for (i in 0 until lista.length())
                ids.put(lista.optJSONObject(i)?.optString("id"))
        }
        return ApiResult.Ok(JSONObject()
            .put("ok", true)
            .put("aceitos", ids)
            .put("repetidos", JSONArray())
            .put("recusados", JSONArray())
            .put("comandos", JSONArray()))
    }

    /**
     * Taking the code and name from BuildConfig makes the reported version always equal the
     * installed one, with an empty url and obrigatoria false.
     */
    fun versao(): ApiResult = ApiResult.Ok(JSONObject()
        .put("ok", true)
        .put("codigo", BuildConfig.VERSION_CODE)
        .put("nome", BuildConfig.VERSION_NAME)
        .put("url", "")
        .put("sha256", "")
        .put("obrigatoria", false)
        .put("notas", ""))
}
