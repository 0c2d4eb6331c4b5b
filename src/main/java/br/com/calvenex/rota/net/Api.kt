/*
 * Sends the app's requests to the server in App.prefs.serverUrl over HttpURLConnection, or answers
 * them from FakeServer or a fixed {"ok":true} when App.prefs.fakeMode is on. Each public call
 * checks fakeMode on every call. On the real path it goes through the private call, which gets a
 * configured connection from open, writes the body, reads the reply and maps it to an ApiResult.
 * The reply code also drives UpdateBlock: a 426 on any path blocks, and a 2xx on /login or /sync
 * clears an active block. download streams a file through the same open and returns a message
 * string instead of an ApiResult.
 */
package br.com.calvenex.rota.net

import br.com.calvenex.rota.App
import br.com.calvenex.rota.update.UpdateBlock
import br.com.calvenex.rota.util.AppLog
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Cliente HTTP/JSON do backend em [App.prefs.serverUrl], com o token da sessão como bearer.
 * No modo demonstração responde pelo [FakeServer] e não toca a rede.
 */
object Api {

    /** Chamadas que levam o app_codigo (aparelho/estado): o servidor as bloqueia com 426. */
    private val GATED = setOf("/login", "/sync")

    /**
     * The user name is sent under the key "placa". Fake mode passes only the user name and
     * password, so aparelho is not used there.
     */
    fun login(usuario: String, senha: String, aparelho: JSONObject): ApiResult =
        if (App.prefs.fakeMode) FakeServer.login(usuario, senha)
        else call("POST", "/login", JSONObject().put("placa", usuario).put("senha", senha).put("aparelho", aparelho))

    fun roteiro(): ApiResult =
        if (App.prefs.fakeMode) FakeServer.roteiro() else call("GET", "/roteiro")

    fun sync(body: JSONObject): ApiResult =
        if (App.prefs.fakeMode) FakeServer.sync(body) else call("POST", "/sync", body)

    fun versao(): ApiResult =
        if (App.prefs.fakeMode) FakeServer.versao() else call("GET", "/versao")

    fun logout(): ApiResult =
        if (App.prefs.fakeMode) ApiResult.Ok(JSONObject().put("ok", true)) else call("POST", "/logout")

    /**
     * The event id is URL-encoded into the query string. The whole file is read into memory and
     * sent as raw bytes with the given mime type, not as JSON.
     */
    fun midia(eventoId: String, file: File, mime: String): ApiResult =
        if (App.prefs.fakeMode) ApiResult.Ok(JSONObject().put("ok", true))
        else call("POST", "/midia?evento_id=" + URLEncoder.encode(eventoId, "UTF-8"), file.readBytes(), mime)

    /**
     * toByteArray() encodes in UTF-8, which matches the charset in the default Content-Type of the
     * other overload.
     */
    private fun call(method: String, path: String, body: JSONObject) =
        call(method, path, body.toString().toByteArray())

    /**
     * With a null body no output stream is opened, so GET calls send nothing. The result is Ok
     * only for a 2xx reply with parseable JSON, Fail for any other reply, and NetError only when
     * an IOException is thrown.
     */
    private fun call(method: String, path: String, body: ByteArray? = null,
                     mime: String = "application/json; charset=utf-8"): ApiResult = try {
        // trimEnd avoids a double slash: a base of "x/" plus "/sync" gives "x/sync".
        val c = open(App.prefs.serverUrl.trimEnd('/') + path, method)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", mime)
            // The body must be written before responseCode is read, because reading the code sends
            // the request.
            c.outputStream.use { it.write(body) }
        }
        val code = c.responseCode
        // HttpURLConnection gives 4xx/5xx bodies only through errorStream, and that stream can be
        // null. The ?. chain with orEmpty turns a missing body into "".
        val text = (if (code < 400) c.inputStream else c.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        c.disconnect()
        // An empty or non-JSON body gives null here instead of throwing.
        val json = runCatching { JSONObject(text) }.getOrNull()
        val gated = path in GATED
        // The 426 check does not look at GATED, and the parsed reply, possibly null, is passed on.
        // The clearing branch runs only when the code is not 426.
        if (code == 426) UpdateBlock.onBlocked(json)
        // O servidor voltou a aceitar esta versão: libera a trava.
        else if (gated && code in 200..299 && UpdateBlock.blocked) UpdateBlock.clear("servidor aceitou a versão")
        when {
            // Examples: 200 with "{}" gives Ok. 200 with "" gives Fail(200, "Resposta inválida…").
            // 500 with {"msg":"x"} gives Fail(500, "x", json). 500 with an HTML page gives "Erro
            // no servidor (500)." and a null json.
            code in 200..299 && json != null -> ApiResult.Ok(json)
            code in 200..299 -> ApiResult.Fail(code, "Resposta inválida do servidor.", null)
            else -> ApiResult.Fail(code, json?.optString("msg").orEmpty().ifBlank { "Erro no servidor ($code)." }, json)
        }
    } catch (e: IOException) {
        // Timeouts and connection failures land here. Only the method, path and exception message
        // are logged.
        AppLog.w("api $method $path: ${e.message}")
        ApiResult.NetError("Sem conexão com o servidor. Tente de novo.")
    }

    /** Baixa [url] para [dest]; devolve null quando terminou, senão o texto para mostrar. */
    fun download(url: String, dest: File, onProgress: (Long, Long) -> Unit): String? = try {
        // The url is used as given, not joined to serverUrl. open still adds the Accept header and
        // the bearer token.
        val c = open(url, "GET")
        // Any status other than exactly 200, including 204 or 206, is returned as a failure text.
        if (c.responseCode != 200) {
            c.disconnect()
            "Falha ao baixar a atualização (${c.responseCode})."
        } else {
            // contentLengthLong is -1 when the server sends no length, and onProgress then
            // receives -1 as the total.
            val total = c.contentLengthLong
            var got = 0L
            c.inputStream.use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    // Reads 64 KiB chunks until read returns -1. After each chunk it calls
                    // onProgress on the calling thread with the running byte count.
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        got += n
                        onProgress(got, total)
                    }
                }
            }
            c.disconnect()
            // Completeness is checked only when the length is known. With total 1000 and got 800
            // it returns the retry text. With total -1 it always returns null.
            if (total > 0 && got != total) "Download incompleto. Tentaremos de novo." else null
        }
    } catch (e: IOException) {
        // A failure partway through leaves whatever was already written in dest.
        AppLog.w("download: ${e.message}")
        "Sem conexão para baixar a atualização."
    }

    /**
     * The timeouts limit the connect and each single read, not the whole request. A null or blank
     * token sends no Authorization header.
     */
    private fun open(url: String, method: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            App.prefs.token?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
}
