/*
 * Stand-in for the route app's backend, which can't be had here: a small HTTP/JSON server on a free
 * loopback port, written from what net.Api sends and in FakeServer's JSON shapes. Its state lives
 * in memory; accounts, routes, the minimum version and the announced version come from
 * stubs/backend.json (or whatever a run sets). Every answer is computed from what it was sent and
 * what it holds: logins check plate and password, routes are dated today, sync stores events and
 * points and hands out the commands queued for the device, media is kept per event, and the
 * minimum version is enforced with 426 on the calls that carry app_codigo.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class Backend(config: JSONObject = JSONObject(File("stubs/backend.json").readText())) : AutoCloseable {

    class Media(val eventoId: String, val mime: String, val bytes: ByteArray)

    val senhas = HashMap<String, String>()
    val veiculos = HashMap<String, JSONObject>()
    val rotas = HashMap<String, JSONObject>()
    @Volatile var minimo = config.optInt("minimo", 0)
    @Volatile var versao: JSONObject? = config.optJSONObject("versao")
    @Volatile var apk = ByteArray(0)

    val eventos = LinkedHashMap<String, JSONObject>()
    val pontos = CopyOnWriteArrayList<JSONObject>()
    val midias = CopyOnWriteArrayList<Media>()
    val requests = CopyOnWriteArrayList<String>()
    private val tokens = HashMap<String, Pair<String, String>>() // token -> (placa, aparelho)
    private val comandos = HashMap<String, MutableList<JSONObject>>() // aparelho -> não confirmados
    private var nextComando = 1L

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/api/app/v1"

    init {
        val contas = config.getJSONArray("contas")
        for (i in 0 until contas.length()) {
            val c = contas.getJSONObject(i)
            senhas[c.getString("placa")] = c.getString("senha")
            veiculos[c.getString("placa")] = c.getJSONObject("veiculo")
        }
        val r = config.getJSONObject("rotas")
        r.keys().forEach { rotas[it] = r.getJSONObject(it) }
        server.createContext("/api/app/v1") { ex -> runCatching { handle(ex) }.onFailure { it.printStackTrace(); reply(ex, 500, err("Erro interno.")) } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** Queues a remote command for a device; it is handed out on each sync until comando_ok. */
    @Synchronized
    fun comando(aparelho: String, comando: String): Long {
        val id = nextComando++
        comandos.getOrPut(aparelho) { mutableListOf() }.add(JSONObject().put("id", id).put("comando", comando))
        return id
    }

    /** Announces [codigo] and serves [bytes] at its download path. */
    fun anunciar(codigo: Int, nome: String, bytes: ByteArray) {
        apk = bytes
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        versao = JSONObject().put("codigo", codigo).put("nome", nome).put("url", "$url/download")
            .put("sha256", sha).put("notas", "")
    }

    fun tokenValido(token: String) = synchronized(this) { token in tokens }

    private fun err(msg: String) = JSONObject().put("ok", false).put("msg", msg)

    private fun placa(raw: String): String? {
        val p = raw.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }
        return p.takeIf { Regex("[A-Z]{3}[0-9][A-Z0-9][0-9]{2}").matches(it) }
    }

    private fun versaoJson() = JSONObject((versao ?: JSONObject().put("codigo", 0)).toString())

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/app/v1")
        requests += "${ex.requestMethod} $path"
        val body = ex.requestBody.readBytes()
        val json = { runCatching { JSONObject(String(body)) }.getOrDefault(JSONObject()) }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val sessao = tokens[token]
        when (path) {
            "/login" -> {
                val b = json()
                val p = placa(b.optString("placa")) ?: return reply(ex, 400, err("Placa inválida."))
                if (gate(ex, b.optJSONObject("aparelho"))) return
                if (senhas[p] == null) return reply(ex, 401, err("Placa não cadastrada."))
                if (senhas[p] != b.optString("senha")) return reply(ex, 401, err("Senha incorreta."))
                val t = UUID.randomUUID().toString()
                tokens[t] = p to b.optJSONObject("aparelho")?.optString("id").orEmpty()
                reply(ex, 200, JSONObject().put("ok", true).put("token", t)
                    .put("expira_em", Instant.now().plusSeconds(12 * 3600).toString())
                    .put("veiculo", JSONObject(veiculos[p].toString()).put("placa", p)))
            }
            "/versao" -> reply(ex, 200, versaoJson().put("ok", true)
                .put("obrigatoria", minimo > 0 && versaoJson().optInt("codigo") >= minimo))
            "/download" -> {
                ex.sendResponseHeaders(200, apk.size.toLong())
                ex.responseBody.use { it.write(apk) }
            }
            else -> {
                sessao ?: return reply(ex, 401, err("Sessão inválida. Entre de novo."))
                when (path) {
                    "/roteiro" -> reply(ex, 200, JSONObject(rotas[sessao.first]?.toString() ?: "{\"roteiros\":[]}")
                        .put("ok", true).put("data", LocalDate.now(ZoneId.of("America/Sao_Paulo")).toString())
                        .put("veiculo", JSONObject().put("id", veiculos[sessao.first]?.opt("id")).put("placa", sessao.first)))
                    "/sync" -> sync(ex, json(), sessao.second)
                    "/midia" -> {
                        val id = ex.requestURI.query.orEmpty().substringAfter("evento_id=")
                        if (id !in eventos) return reply(ex, 404, err("Evento $id não recebido."))
                        midias += Media(id, ex.requestHeaders.getFirst("Content-Type").orEmpty(), body)
                        reply(ex, 200, JSONObject().put("ok", true))
                    }
                    "/logout" -> { tokens.remove(token); reply(ex, 200, JSONObject().put("ok", true)) }
                    else -> reply(ex, 404, err("Caminho desconhecido."))
                }
            }
        }
    }

    private fun sync(ex: HttpExchange, b: JSONObject, aparelho: String) {
        if (gate(ex, b.optJSONObject("estado"))) return
        val aceitos = JSONArray(); val repetidos = JSONArray(); val recusados = JSONArray()
        val lista = b.optJSONArray("eventos") ?: JSONArray()
        for (i in 0 until lista.length()) {
            val e = lista.getJSONObject(i)
            val id = e.optString("id")
            when {
                id.isBlank() || e.optString("tipo").isBlank() ->
                    recusados.put(JSONObject().put("id", id).put("motivo", if (id.isBlank()) "sem id" else "sem tipo"))
                id in eventos -> repetidos.put(id)
                else -> {
                    eventos[id] = e
                    aceitos.put(id)
                    if (e.optString("tipo") == "comando_ok") {
                        comandos[aparelho]?.removeAll { it.opt("id").toString() == e.opt("comando_id").toString() }
                    }
                }
            }
        }
        val ps = b.optJSONArray("pontos") ?: JSONArray()
        for (i in 0 until ps.length()) pontos += ps.getJSONObject(i)
        val r = JSONObject().put("ok", true).put("aceitos", aceitos).put("repetidos", repetidos)
            .put("recusados", recusados).put("comandos", JSONArray(comandos[aparelho].orEmpty()))
        versao?.let { r.put("versao", versaoJson()) }
        reply(ex, 200, r)
    }

    /** 426 when the configured minimum is above the app_codigo the app sent. */
    private fun gate(ex: HttpExchange, info: JSONObject?): Boolean {
        val codigo = info?.optInt("app_codigo", 0) ?: 0
        if (minimo <= codigo) return false
        reply(ex, 426, JSONObject().put("ok", false).put("atualizar", true).put("minimo", minimo)
            .put("versao", versaoJson()).put("msg", "Atualize o app para a versão $minimo ou mais nova."))
        return true
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
