package br.com.calvenex.rota.net

import org.json.JSONObject

// Resultado de uma chamada à API: sucesso, falha com código HTTP ou erro de rede.
sealed class ApiResult {
    data class Ok(val body: JSONObject) : ApiResult()
    data class Fail(val code: Int, val msg: String, val body: JSONObject?) : ApiResult()
    data class NetError(val msg: String) : ApiResult()
    /**
     * Only a Fail with code 401 counts; Ok and NetError never do.
     */
    val isUnauthorized get() = this is Fail && code == 401
}
